// Stand-in for the game server's API: the name shown over an entity.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class DisplayNameComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, DisplayNameComponent> TYPE = new ComponentType<>(DisplayNameComponent.class, "DisplayNameComponent", null);

    public static ComponentType<EntityStore, DisplayNameComponent> getComponentType() {
        return TYPE;
    }

    private final String name;

    public DisplayNameComponent(String name) {
        this.name = name;
    }

    @Override
    public DisplayNameComponent clone() {
        return this;
    }
}
