// Stand-in for the game server's API: pitch (x), yaw (y) and roll (z) in radians, turned as a YXZ Euler rotation.
package com.hypixel.hytale.math.vector;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class Rotation3f {
    public static final BuilderCodec<Rotation3f> CODEC = BuilderCodec.builder(Rotation3f.class, Rotation3f::new)
            .append(new KeyedCodec<>("Pitch", Codec.FLOAT), (r, v) -> r.pitch = v, r -> r.pitch).add()
            .append(new KeyedCodec<>("Yaw", Codec.FLOAT), (r, v) -> r.yaw = v, r -> r.yaw).add()
            .append(new KeyedCodec<>("Roll", Codec.FLOAT), (r, v) -> r.roll = v, r -> r.roll).add()
            .build();

    private float pitch;
    private float yaw;
    private float roll;

    public Rotation3f() {
    }

    public Rotation3f(float pitch, float yaw, float roll) {
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
    }

    public Rotation3f(Rotation3f other) {
        this(other.pitch, other.yaw, other.roll);
    }

    public float x() {
        return pitch;
    }

    public float y() {
        return yaw;
    }

    public float z() {
        return roll;
    }

    public float pitch() {
        return pitch;
    }

    public float yaw() {
        return yaw;
    }

    public float roll() {
        return roll;
    }

    public Rotation3f set(float pitch, float yaw, float roll) {
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
        return this;
    }

    public Rotation3f addYaw(float yaw) {
        this.yaw += yaw;
        return this;
    }

    public Quaterniond getQuaternion(Quaterniond dest) {
        return dest.rotationYXZ(yaw, pitch, roll);
    }

    /** Sets this rotation to {@code rotation * this}. */
    public Rotation3f premul(Quaterniond rotation) {
        Quaterniond combined = new Quaterniond(rotation).mul(getQuaternion(new Quaterniond()));
        Vector3d angles = combined.getEulerAnglesYXZ(new Vector3d());
        return set((float) angles.x, (float) angles.y, (float) angles.z);
    }

    public Vector3d transform(Vector3d vector) {
        return getQuaternion(new Quaterniond()).transform(vector);
    }

    /** Each angle takes the shorter way round from a to b. */
    public static Rotation3f lerpAngle(Rotation3f a, Rotation3f b, float t) {
        return new Rotation3f(lerpAngle(a.pitch, b.pitch, t), lerpAngle(a.yaw, b.yaw, t), lerpAngle(a.roll, b.roll, t));
    }

    private static float lerpAngle(float a, float b, float t) {
        double delta = Math.IEEEremainder(b - a, 2.0 * Math.PI);
        return (float) (a + delta * t);
    }
}
