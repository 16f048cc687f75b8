// Stand-in for the game server's API: a codec bound to one key of a document, required unless told otherwise.
package com.hypixel.hytale.codec;

public final class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;
    private final boolean required;

    public KeyedCodec(String key, Codec<T> codec) {
        this(key, codec, true);
    }

    public KeyedCodec(String key, Codec<T> codec, boolean required) {
        this.key = key;
        this.codec = codec;
        this.required = required;
    }

    public String getKey() {
        return key;
    }

    public Codec<T> getCodec() {
        return codec;
    }

    public boolean isRequired() {
        return required;
    }
}
