// Stand-in for the game server's API: a JSON array of values of one codec.
package com.hypixel.hytale.codec.codecs.array;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.CodecException;

import java.util.function.IntFunction;

import org.bson.BsonArray;
import org.bson.BsonValue;

public final class ArrayCodec<T> implements Codec<T[]> {
    private final Codec<T> codec;
    private final IntFunction<T[]> arrayFactory;

    public ArrayCodec(Codec<T> codec, IntFunction<T[]> arrayFactory) {
        this.codec = codec;
        this.arrayFactory = arrayFactory;
    }

    @Override
    public T[] decode(BsonValue value) {
        if (!value.isArray()) {
            throw new CodecException("Expected an array");
        }
        BsonArray array = value.asArray();
        T[] out = arrayFactory.apply(array.size());
        for (int i = 0; i < out.length; i++) {
            out[i] = array.get(i).isNull() ? null : codec.decode(array.get(i));
        }
        return out;
    }

    @Override
    public BsonValue encode(T[] values) {
        BsonArray array = new BsonArray();
        for (T value : values) {
            array.add(value == null ? org.bson.BsonNull.VALUE : codec.encode(value));
        }
        return array;
    }
}
