// Stand-in for the game server's API: an enum by its constant name.
package com.hypixel.hytale.codec.codecs;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.CodecException;

import org.bson.BsonString;
import org.bson.BsonValue;

public final class EnumCodec<E extends Enum<E>> implements Codec<E> {
    private final Class<E> type;

    public EnumCodec(Class<E> type) {
        this.type = type;
    }

    @Override
    public E decode(BsonValue value) {
        String name = Codec.STRING.decode(value);
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equals(name)) {
                return constant;
            }
        }
        throw new CodecException("Unknown " + type.getSimpleName() + ": " + name);
    }

    @Override
    public BsonValue encode(E value) {
        return new BsonString(value.name());
    }
}
