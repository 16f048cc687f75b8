// Stand-in for the game server's API: per-player builder-tools state and the queue of selection tasks.
package com.hypixel.hytale.builtin.buildertools;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.prefab.selection.standard.BlockSelection;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BuilderToolsPlugin {
    private static final Map<UUID, BuilderState> STATES = new ConcurrentHashMap<>();

    private BuilderToolsPlugin() {
    }

    @FunctionalInterface
    public interface QueuedTask {
        void execute(Ref<EntityStore> ref, BuilderState state, ComponentAccessor<EntityStore> accessor);
    }

    public static final class BuilderState {
        private volatile BlockSelection selection;

        public BlockSelection getSelection() {
            return selection;
        }

        public void setSelection(BlockSelection selection) {
            this.selection = selection;
        }
    }

    public static BuilderState getState(UUID playerUuid) {
        return STATES.computeIfAbsent(playerUuid, uuid -> new BuilderState());
    }

    /** Runs the task on the player's world thread, with the world's entity store as accessor. */
    public static void addToQueue(Player player, PlayerRef playerRef, QueuedTask task) {
        Ref<EntityStore> ref = playerRef.getReference();
        Universe.get().getWorld(playerRef.getWorldUuid())
                .execute(() -> task.execute(ref, getState(playerRef.getUuid()), ref.getStore()));
    }
}
