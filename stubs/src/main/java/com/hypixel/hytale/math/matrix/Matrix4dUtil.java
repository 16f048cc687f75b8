// Stand-in for the game server's API: a matrix as 16 floats, column-major.
package com.hypixel.hytale.math.matrix;

import org.joml.Matrix4d;

public final class Matrix4dUtil {
    private Matrix4dUtil() {
    }

    public static float[] asFloatData(Matrix4d matrix) {
        return matrix.get(new float[16]);
    }
}
