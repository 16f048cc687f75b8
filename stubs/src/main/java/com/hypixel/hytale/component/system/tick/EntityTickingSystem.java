// Stand-in for the game server's API: runs once a tick for each entity whose archetype it takes.
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.ISystem;

public abstract class EntityTickingSystem<ECS_TYPE> implements ISystem<ECS_TYPE> {
    public abstract Query<ECS_TYPE> getQuery();

    public boolean isExplicitQuery() {
        return false;
    }

    public boolean test(ComponentRegistry<ECS_TYPE> componentRegistry, Archetype<ECS_TYPE> archetype) {
        return getQuery().test(archetype);
    }

    public abstract void tick(float deltaSeconds, int entityIndex, ArchetypeChunk<ECS_TYPE> chunk, Store<ECS_TYPE> store,
            CommandBuffer<ECS_TYPE> commandBuffer);
}
