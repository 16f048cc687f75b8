// Stand-in for the game server's API: a chat message.
package com.hypixel.hytale.server.core;

public final class Message {
    private final String text;

    private Message(String text) {
        this.text = text;
    }

    public static Message raw(String text) {
        return new Message(text);
    }

    public String getRawText() {
        return text;
    }
}
