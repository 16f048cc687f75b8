// Stand-in for the game server's API: anything sent to a client.
package com.hypixel.hytale.protocol;

public interface Packet {
}
