// Stand-in for the game server's API: whether the bounding box turns with the model.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class ModelRotateBoundingBoxComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, ModelRotateBoundingBoxComponent> TYPE = new ComponentType<>(ModelRotateBoundingBoxComponent.class, "ModelRotateBoundingBoxComponent", null);

    public static ComponentType<EntityStore, ModelRotateBoundingBoxComponent> getComponentType() {
        return TYPE;
    }

    private final boolean rotate;

    public ModelRotateBoundingBoxComponent(boolean rotate) {
        this.rotate = rotate;
    }

    @Override
    public ModelRotateBoundingBoxComponent clone() {
        return this;
    }
}
