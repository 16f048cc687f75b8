// Stand-in for the game server's API: an entity's velocity.
package com.hypixel.hytale.server.core.modules.physics.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public final class Velocity implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Velocity> TYPE = new ComponentType<>(Velocity.class, "Velocity", null);

    public static ComponentType<EntityStore, Velocity> getComponentType() {
        return TYPE;
    }

    private final Vector3d velocity = new Vector3d();

    @Override
    public Velocity clone() {
        Velocity copy = new Velocity();
        copy.velocity.set(velocity);
        return copy;
    }
}
