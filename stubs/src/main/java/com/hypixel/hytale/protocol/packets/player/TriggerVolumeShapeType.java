// Stand-in for the game server's API: the shape of a trigger-volume display.
package com.hypixel.hytale.protocol.packets.player;

public enum TriggerVolumeShapeType {
    Sphere
}
