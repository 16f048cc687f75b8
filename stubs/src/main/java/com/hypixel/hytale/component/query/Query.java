// Stand-in for the game server's API: which archetypes a walk or a system takes.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Archetype;

public interface Query<ECS_TYPE> {
    boolean test(Archetype<ECS_TYPE> archetype);

    @SafeVarargs
    static <ECS_TYPE> Query<ECS_TYPE> and(Query<ECS_TYPE>... queries) {
        return archetype -> {
            for (Query<ECS_TYPE> query : queries) {
                if (!query.test(archetype)) {
                    return false;
                }
            }
            return true;
        };
    }
}
