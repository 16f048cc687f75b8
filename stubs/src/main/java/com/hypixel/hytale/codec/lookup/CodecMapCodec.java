// Stand-in for the game server's API: picks the registered codec by the document's "Type" key.
package com.hypixel.hytale.codec.lookup;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.CodecException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

public final class CodecMapCodec<T> implements Codec<T> {
    private final Map<String, Codec<? extends T>> codecs = new ConcurrentHashMap<>();
    private final Map<Class<?>, String> ids = new ConcurrentHashMap<>();

    public <C extends T> CodecMapCodec<T> register(String id, Class<C> type, Codec<C> codec) {
        codecs.put(id, codec);
        ids.put(type, id);
        return this;
    }

    public boolean isRegistered(String id) {
        return codecs.containsKey(id);
    }

    @Override
    public T decode(BsonValue value) {
        if (!value.isDocument() || !value.asDocument().containsKey("Type")) {
            throw new CodecException("Missing Type");
        }
        String id = Codec.STRING.decode(value.asDocument().get("Type"));
        Codec<? extends T> codec = codecs.get(id);
        if (codec == null) {
            throw new CodecException("Unknown Type: " + id);
        }
        return codec.decode(value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public BsonValue encode(T value) {
        String id = ids.get(value.getClass());
        BsonDocument document = ((Codec<T>) codecs.get(id)).encode(value).asDocument();
        document.put("Type", new BsonString(id));
        return document;
    }
}
