// Stand-in for the game server's API: a builder-tools selection between two corners.
package com.hypixel.hytale.server.core.prefab.selection.standard;

import org.joml.Vector3i;

public final class BlockSelection {
    private final Vector3i min;
    private final Vector3i max;

    public BlockSelection(Vector3i a, Vector3i b) {
        this.min = new Vector3i(a).min(b);
        this.max = new Vector3i(a).max(b);
    }

    public boolean hasSelectionBounds() {
        return min != null && max != null;
    }

    public Vector3i getSelectionMin() {
        return new Vector3i(min);
    }

    public Vector3i getSelectionMax() {
        return new Vector3i(max);
    }
}
