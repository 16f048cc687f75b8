// Stand-in for the game server's API: collision of an entity's hitbox, by a collision config.
package com.hypixel.hytale.server.core.modules.entity.hitboxcollision;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class HitboxCollision implements Component<EntityStore> {
    private static final ComponentType<EntityStore, HitboxCollision> TYPE = new ComponentType<>(HitboxCollision.class, "HitboxCollision", null);

    public static ComponentType<EntityStore, HitboxCollision> getComponentType() {
        return TYPE;
    }

    private final HitboxCollisionConfig config;

    public HitboxCollision(HitboxCollisionConfig config) {
        this.config = config;
    }

    @Override
    public HitboxCollision clone() {
        return this;
    }
}
