// Stand-in for the game server's API: an entity's position and rotation.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import com.hypixel.hytale.math.vector.Rotation3f;

import org.joml.Vector3d;

public final class TransformComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, TransformComponent> TYPE = new ComponentType<>(TransformComponent.class, "TransformComponent", null);

    public static ComponentType<EntityStore, TransformComponent> getComponentType() {
        return TYPE;
    }

    private final Vector3d position;
    private final Rotation3f rotation;

    public TransformComponent() {
        this(new Vector3d(), new Rotation3f());
    }

    public TransformComponent(Vector3d position, Rotation3f rotation) {
        this.position = new Vector3d(position);
        this.rotation = new Rotation3f(rotation);
    }

    public Vector3d getPosition() {
        return position;
    }

    public Rotation3f getRotation() {
        return rotation;
    }

    public void teleportPosition(Vector3d position) {
        this.position.set(position);
    }

    public void teleportRotation(Rotation3f rotation) {
        this.rotation.set(rotation.pitch(), rotation.yaw(), rotation.roll());
    }

    @Override
    public TransformComponent clone() {
        return new TransformComponent(position, rotation);
    }
}
