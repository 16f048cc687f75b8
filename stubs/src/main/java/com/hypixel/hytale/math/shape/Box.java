// Stand-in for the game server's API: an axis-aligned box relative to a position.
package com.hypixel.hytale.math.shape;

import org.joml.Vector3d;

public final class Box {
    public final Vector3d min;
    public final Vector3d max;

    public Box(Vector3d min, Vector3d max) {
        this.min = new Vector3d(min);
        this.max = new Vector3d(max);
    }

    public boolean contains(Vector3d position, Vector3d point) {
        double x = point.x - position.x;
        double y = point.y - position.y;
        double z = point.z - position.z;
        return x >= min.x && x <= max.x && y >= min.y && y <= max.y && z >= min.z && z <= max.z;
    }
}
