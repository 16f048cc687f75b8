// Stand-in for the game server's API: a world's block sections of 32 cubed blocks, addressed by world coordinates.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.block.BlockUtil;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;

import java.util.HashMap;
import java.util.Map;

public final class ChunkStore {
    private final Store<ChunkStore> store = new Store<>(new ComponentRegistry<>(), this);
    private final Map<Long, Ref<ChunkStore>> sections = new HashMap<>();

    public Store<ChunkStore> getStore() {
        return store;
    }

    /** The loaded section holding the block, or null. */
    public Ref<ChunkStore> getChunkSectionReferenceAtBlock(int x, int y, int z) {
        return sections.get(sectionKey(x, y, z));
    }

    /** Loads an empty section for the block when none is loaded. */
    public Ref<ChunkStore> loadSectionAtBlock(int x, int y, int z) {
        return sections.computeIfAbsent(sectionKey(x, y, z), key -> {
            Holder<ChunkStore> holder = new Holder<>();
            holder.addComponent(BlockSection.getComponentType(), new BlockSection());
            return store.addEntity(holder, AddReason.LOAD);
        });
    }

    private static long sectionKey(int x, int y, int z) {
        return BlockUtil.pack(x >> 5, y >> 5, z >> 5);
    }
}
