// Stand-in for the game server's API: writes one block into a loaded section.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public final class BlockOperations {
    private BlockOperations() {
    }

    /** True when the block was written. */
    public static boolean setBlock(ChunkStore chunkStore, Ref<ChunkStore> sectionRef, int x, int y, int z, int blockId,
            BlockType blockType, int rotation, int filler, int settings) {
        if (sectionRef == null || !sectionRef.isValid() || sectionRef != chunkStore.getChunkSectionReferenceAtBlock(x, y, z)) {
            return false;
        }
        BlockSection section = chunkStore.getStore().getComponent(sectionRef, BlockSection.getComponentType());
        if (section == null) {
            return false;
        }
        section.set(x, y, z, blockId, rotation, filler);
        return true;
    }
}
