// Stand-in for the game server's API: decodes values from and encodes them to the JSON value model.
package com.hypixel.hytale.codec;

import java.util.UUID;

import org.bson.BsonBoolean;
import org.bson.BsonDouble;
import org.bson.BsonString;
import org.bson.BsonValue;

public interface Codec<T> {
    Codec<String> STRING = of(v -> v.asString().getValue(), BsonString::new);
    Codec<Float> FLOAT = of(v -> (float) v.asNumber().doubleValue(), f -> new BsonDouble(f));
    Codec<Boolean> BOOLEAN = of(v -> v.asBoolean().getValue(), BsonBoolean::new);
    Codec<UUID> UUID_STRING = of(v -> UUID.fromString(v.asString().getValue()), u -> new BsonString(u.toString()));

    T decode(BsonValue value);

    BsonValue encode(T value);

    static <T> Codec<T> of(java.util.function.Function<BsonValue, T> decoder, java.util.function.Function<T, BsonValue> encoder) {
        return new Codec<>() {
            public T decode(BsonValue value) {
                try {
                    return decoder.apply(value);
                } catch (RuntimeException e) {
                    throw new CodecException("Cannot decode " + value + ": " + e.getMessage());
                }
            }

            public BsonValue encode(T value) {
                return encoder.apply(value);
            }
        };
    }
}
