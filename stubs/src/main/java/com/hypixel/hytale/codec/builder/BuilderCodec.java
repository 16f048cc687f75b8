// Stand-in for the game server's API: decodes a document into a new object field by field, parent keys first.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.CodecException;
import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class BuilderCodec<T> implements Codec<T> {
    private final Class<T> type;
    private final Supplier<T> constructor;
    private final List<Field<? super T, ?>> fields;

    private BuilderCodec(Class<T> type, Supplier<T> constructor, List<Field<? super T, ?>> fields) {
        this.type = type;
        this.constructor = constructor;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> constructor) {
        return new Builder<>(type, constructor, List.of());
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> constructor, BuilderCodec<? super T> parent) {
        return new Builder<>(type, constructor, parent.fields);
    }

    @Override
    public T decode(BsonValue value) {
        if (constructor == null) {
            throw new CodecException(type.getSimpleName() + " is abstract");
        }
        if (!value.isDocument()) {
            throw new CodecException("Expected an object for " + type.getSimpleName());
        }
        T object = constructor.get();
        for (Field<? super T, ?> field : fields) {
            field.decode(object, value.asDocument());
        }
        return object;
    }

    @Override
    public BsonValue encode(T value) {
        BsonDocument document = new BsonDocument();
        for (Field<? super T, ?> field : fields) {
            field.encode(value, document);
        }
        return document;
    }

    public static final class Builder<T> {
        private final Class<T> type;
        private final Supplier<T> constructor;
        private final List<Field<? super T, ?>> fields = new ArrayList<>();

        private Builder(Class<T> type, Supplier<T> constructor, List<? extends Field<? super T, ?>> parentFields) {
            this.type = type;
            this.constructor = constructor;
            this.fields.addAll(parentFields);
        }

        public Builder<T> documentation(String documentation) {
            return this;
        }

        public <V> FieldBuilder<T, V> append(KeyedCodec<V> codec, BiConsumer<T, V> setter, Function<T, V> getter) {
            return new FieldBuilder<>(this, new Field<>(codec, setter, getter));
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(type, constructor, List.copyOf(fields));
        }
    }

    public static final class FieldBuilder<T, V> {
        private final Builder<T> builder;
        private final Field<T, V> field;

        private FieldBuilder(Builder<T> builder, Field<T, V> field) {
            this.builder = builder;
            this.field = field;
        }

        public Builder<T> add() {
            builder.fields.add(field);
            return builder;
        }
    }

    private record Field<T, V>(KeyedCodec<V> codec, BiConsumer<T, V> setter, Function<T, V> getter) {
        void decode(Object object, BsonDocument document) {
            BsonValue value = document.get(codec.getKey());
            if (value == null || value.isNull()) {
                if (codec.isRequired()) {
                    throw new CodecException("Missing required key " + codec.getKey());
                }
                return;
            }
            setter.accept(cast(object), codec.getCodec().decode(value));
        }

        void encode(Object object, BsonDocument document) {
            V value = getter.apply(cast(object));
            if (value != null) {
                document.put(codec.getKey(), codec.getCodec().encode(value));
            }
        }

        @SuppressWarnings("unchecked")
        private T cast(Object object) {
            return (T) object;
        }
    }
}
