// Stand-in for the game server's API: one world with its stores; tasks given to execute run on the world's thread.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class World {
    private final UUID uuid = UUID.randomUUID();
    private final EntityStore entityStore;
    private final ChunkStore chunkStore = new ChunkStore();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public World(ComponentRegistry<EntityStore> registry) {
        this.entityStore = new EntityStore(this, registry);
    }

    public UUID getUuid() {
        return uuid;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    public ChunkStore getChunkStore() {
        return chunkStore;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Called on the world's thread: runs the tasks given so far; false when there were none. */
    public boolean runTasks() {
        boolean ran = false;
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
            ran = true;
        }
        return ran;
    }
}
