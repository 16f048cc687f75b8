// Stand-in for the game server's API: the set of component types one entity holds.
package com.hypixel.hytale.component;

import java.util.Set;

public final class Archetype<ECS_TYPE> {
    private final Set<ComponentType<ECS_TYPE, ?>> types;

    public Archetype(Set<ComponentType<ECS_TYPE, ?>> types) {
        this.types = Set.copyOf(types);
    }

    public boolean contains(ComponentType<ECS_TYPE, ?> type) {
        return types.contains(type);
    }
}
