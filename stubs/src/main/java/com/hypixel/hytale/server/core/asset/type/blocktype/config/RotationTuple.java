// Stand-in for the game server's API: the 24 block rotations, quarter turns of yaw, pitch and a half turn of roll.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.math.vector.Rotation3f;

public final class RotationTuple {
    private static final RotationTuple[] ROTATIONS = new RotationTuple[24];

    static {
        for (int i = 0; i < ROTATIONS.length; i++) {
            float quarter = (float) (Math.PI / 2.0);
            ROTATIONS[i] = new RotationTuple(((i / 4) % 3) * quarter, (i % 4) * quarter, (i / 12) * 2 * quarter);
        }
    }

    private final float pitch;
    private final float yaw;
    private final float roll;

    private RotationTuple(float pitch, float yaw, float roll) {
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
    }

    public static RotationTuple get(int index) {
        return index >= 0 && index < ROTATIONS.length ? ROTATIONS[index] : null;
    }

    public Rotation3f applyRotationTo(Rotation3f rotation) {
        return rotation.set(rotation.pitch() + pitch, rotation.yaw() + yaw, rotation.roll() + roll);
    }
}
