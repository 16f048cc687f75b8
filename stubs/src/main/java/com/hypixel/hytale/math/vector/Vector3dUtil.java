// Stand-in for the game server's API: the codec of a double vector as {"X", "Y", "Z"}.
package com.hypixel.hytale.math.vector;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import org.joml.Vector3d;

public final class Vector3dUtil {
    private static final Codec<Double> DOUBLE = Codec.of(v -> v.asNumber().doubleValue(), org.bson.BsonDouble::new);

    public static final BuilderCodec<Vector3d> CODEC = BuilderCodec.builder(Vector3d.class, Vector3d::new)
            .append(new KeyedCodec<>("X", DOUBLE), (v, x) -> v.x = x, v -> v.x).add()
            .append(new KeyedCodec<>("Y", DOUBLE), (v, y) -> v.y = y, v -> v.y).add()
            .append(new KeyedCodec<>("Z", DOUBLE), (v, z) -> v.z = z, v -> v.z).add()
            .build();

    private Vector3dUtil() {
    }
}
