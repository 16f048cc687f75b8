// Stand-in for the game server's API: an entity's box, local to its position.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import com.hypixel.hytale.math.shape.Box;

import org.joml.Vector3d;

public final class BoundingBox implements Component<EntityStore> {
    private static final ComponentType<EntityStore, BoundingBox> TYPE = new ComponentType<>(BoundingBox.class, "BoundingBox", null);

    public static ComponentType<EntityStore, BoundingBox> getComponentType() {
        return TYPE;
    }

    private Box box;

    public BoundingBox(Box box) {
        this.box = box;
    }

    public Box getBoundingBox() {
        return box;
    }

    /** Turns the box and keeps the axis-aligned box around the turned corners. */
    public void applyRotation(float pitch, float yaw, float roll) {
        org.joml.Quaterniond rotation = new org.joml.Quaterniond().rotationYXZ(yaw, pitch, roll);
        Vector3d min = new Vector3d(Double.POSITIVE_INFINITY);
        Vector3d max = new Vector3d(Double.NEGATIVE_INFINITY);
        for (int corner = 0; corner < 8; corner++) {
            Vector3d point = new Vector3d((corner & 1) == 0 ? box.min.x : box.max.x, (corner & 2) == 0 ? box.min.y : box.max.y,
                    (corner & 4) == 0 ? box.min.z : box.max.z);
            rotation.transform(point);
            min.min(point);
            max.max(point);
        }
        box = new Box(min, max);
    }

    @Override
    public BoundingBox clone() {
        return new BoundingBox(new Box(box.min, box.max));
    }
}
