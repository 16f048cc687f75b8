// Stand-in for the game server's API: packs block coordinates into one long (26 bits x, 12 bits y, 26 bits z).
package com.hypixel.hytale.math.block;

public final class BlockUtil {
    private BlockUtil() {
    }

    public static long pack(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (y & 0xFFF) << 26) | (z & 0x3FFFFFF);
    }
}
