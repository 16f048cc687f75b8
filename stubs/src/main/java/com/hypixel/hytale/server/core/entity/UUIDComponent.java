// Stand-in for the game server's API: an entity's lasting UUID.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public final class UUIDComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, UUIDComponent> TYPE = new ComponentType<>(UUIDComponent.class, "UUIDComponent", null);

    public static ComponentType<EntityStore, UUIDComponent> getComponentType() {
        return TYPE;
    }

    private final UUID uuid;

    public UUIDComponent(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public UUIDComponent clone() {
        return new UUIDComponent(uuid);
    }
}
