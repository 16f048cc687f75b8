// Stand-in for the game server's API: what a trigger-volume display shows.
package com.hypixel.hytale.protocol.packets.player;

import org.joml.Vector3f;

public final class TriggerVolumeDisplayEntry {
    public String volumeId;
    public TriggerVolumeShapeType shapeType;
    public Vector3f position;
    public Vector3f dimensions;
    public Vector3f color;
    public float opacity;
    public String name;
    public TriggerVolumeConditionTiming conditionTiming;
    public Vector3f rotation;
}
