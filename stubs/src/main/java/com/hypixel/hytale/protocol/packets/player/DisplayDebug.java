// Stand-in for the game server's API: draws one debug shape for a while.
package com.hypixel.hytale.protocol.packets.player;

import com.hypixel.hytale.protocol.DebugShape;
import com.hypixel.hytale.protocol.Packet;

import org.joml.Vector3f;

public record DisplayDebug(DebugShape shape, float[] matrix, Vector3f color, float seconds, byte flags, float[] extra, float opacity)
        implements Packet {
}
