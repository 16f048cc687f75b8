// Stand-in for the game server's API: the rotation of an entity's head.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import com.hypixel.hytale.math.vector.Rotation3f;

public final class HeadRotation implements Component<EntityStore> {
    private static final ComponentType<EntityStore, HeadRotation> TYPE = new ComponentType<>(HeadRotation.class, "HeadRotation", null);

    public static ComponentType<EntityStore, HeadRotation> getComponentType() {
        return TYPE;
    }

    private final Rotation3f rotation = new Rotation3f();

    public void teleportRotation(Rotation3f rotation) {
        this.rotation.set(rotation.pitch(), rotation.yaw(), rotation.roll());
    }

    @Override
    public HeadRotation clone() {
        HeadRotation copy = new HeadRotation();
        copy.teleportRotation(rotation);
        return copy;
    }
}
