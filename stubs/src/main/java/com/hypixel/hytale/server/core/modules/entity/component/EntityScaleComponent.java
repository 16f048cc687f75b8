// Stand-in for the game server's API: an entity's uniform scale.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class EntityScaleComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, EntityScaleComponent> TYPE = new ComponentType<>(EntityScaleComponent.class, "EntityScaleComponent", null);

    public static ComponentType<EntityStore, EntityScaleComponent> getComponentType() {
        return TYPE;
    }

    private float scale;

    public EntityScaleComponent() {
        this(1.0f);
    }

    public EntityScaleComponent(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    public EntityScaleComponent clone() {
        return new EntityScaleComponent(scale);
    }
}
