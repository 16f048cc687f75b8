// Stand-in for the game server's API: a value that a codec cannot decode.
package com.hypixel.hytale.codec;

public class CodecException extends RuntimeException {
    public CodecException(String message) {
        super(message);
    }
}
