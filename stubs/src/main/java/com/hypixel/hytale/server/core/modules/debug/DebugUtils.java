// Stand-in for the game server's API: the transform of a debug shape of one size at one place.
package com.hypixel.hytale.server.core.modules.debug;

import org.joml.Matrix4d;
import org.joml.Vector3d;

public final class DebugUtils {
    private DebugUtils() {
    }

    public static Matrix4d makeMatrix(Vector3d position, double size) {
        return new Matrix4d().translation(position).scale(size);
    }
}
