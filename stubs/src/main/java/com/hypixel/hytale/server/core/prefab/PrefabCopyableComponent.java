// Stand-in for the game server's API: marks an entity that prefab copies take along.
package com.hypixel.hytale.server.core.prefab;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class PrefabCopyableComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, PrefabCopyableComponent> TYPE = new ComponentType<>(PrefabCopyableComponent.class, "PrefabCopyableComponent", null);

    public static ComponentType<EntityStore, PrefabCopyableComponent> getComponentType() {
        return TYPE;
    }

    private static final PrefabCopyableComponent INSTANCE = new PrefabCopyableComponent();

    public static PrefabCopyableComponent get() {
        return INSTANCE;
    }

    @Override
    public PrefabCopyableComponent clone() {
        return this;
    }
}
