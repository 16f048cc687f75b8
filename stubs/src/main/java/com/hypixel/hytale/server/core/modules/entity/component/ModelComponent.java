// Stand-in for the game server's API: the model an entity is drawn with.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class ModelComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, ModelComponent> TYPE = new ComponentType<>(ModelComponent.class, "ModelComponent", null);

    public static ComponentType<EntityStore, ModelComponent> getComponentType() {
        return TYPE;
    }

    private final String model;

    public ModelComponent(String model) {
        this.model = model;
    }

    @Override
    public ModelComponent clone() {
        return this;
    }
}
