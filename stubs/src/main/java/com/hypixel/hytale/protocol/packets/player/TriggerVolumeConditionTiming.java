// Stand-in for the game server's API: when a trigger volume's conditions are checked.
package com.hypixel.hytale.protocol.packets.player;

public enum TriggerVolumeConditionTiming {
    BeforeVolumeDelay
}
