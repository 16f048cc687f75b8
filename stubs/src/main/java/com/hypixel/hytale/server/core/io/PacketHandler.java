// Stand-in for the game server's API: a player's connection; written packets reach the stand-in client.
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.Packet;

import java.util.function.Consumer;

public final class PacketHandler {
    private final Consumer<Packet> client;

    public PacketHandler(Consumer<Packet> client) {
        this.client = client;
    }

    public void write(Packet packet) {
        client.accept(packet);
    }
}
