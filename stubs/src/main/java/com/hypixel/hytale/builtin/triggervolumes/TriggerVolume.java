// Stand-in for the game server's API: a trigger volume: a box shape at a position.
package com.hypixel.hytale.builtin.triggervolumes;

import com.hypixel.hytale.math.shape.Box;

import org.joml.Vector3d;

public final class TriggerVolume {
    private final Box shape;
    private final Vector3d position;

    public TriggerVolume(Box shape, Vector3d position) {
        this.shape = shape;
        this.position = new Vector3d(position);
    }

    public Box getShape() {
        return shape;
    }

    public Vector3d getPosition() {
        return position;
    }
}
