// Stand-in for the game server's API: block ids, rotations and fillers of one 32-cubed section.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public final class BlockSection implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, BlockSection> TYPE = new ComponentType<>(BlockSection.class, "BlockSection", null);

    private final int[] blocks = new int[32 * 32 * 32];
    private final int[] rotations = new int[32 * 32 * 32];
    private final int[] fillers = new int[32 * 32 * 32];

    public static ComponentType<ChunkStore, BlockSection> getComponentType() {
        return TYPE;
    }

    public int get(int x, int y, int z) {
        return blocks[index(x, y, z)];
    }

    public int getFiller(int x, int y, int z) {
        return fillers[index(x, y, z)];
    }

    public int getRotationIndex(int x, int y, int z) {
        return rotations[index(x, y, z)];
    }

    public void set(int x, int y, int z, int blockId, int rotation, int filler) {
        int index = index(x, y, z);
        blocks[index] = blockId;
        rotations[index] = rotation;
        fillers[index] = filler;
    }

    private static int index(int x, int y, int z) {
        return ((x & 31) << 10) | ((y & 31) << 5) | (z & 31);
    }

    @Override
    public BlockSection clone() {
        BlockSection copy = new BlockSection();
        System.arraycopy(blocks, 0, copy.blocks, 0, blocks.length);
        System.arraycopy(rotations, 0, copy.rotations, 0, rotations.length);
        System.arraycopy(fillers, 0, copy.fillers, 0, fillers.length);
        return copy;
    }
}
