// Stand-in for the game server's API: shows or updates a trigger-volume display by id.
package com.hypixel.hytale.protocol.packets.player;

import com.hypixel.hytale.protocol.Packet;

public record AddOrUpdateTriggerVolumeDisplay(String id, TriggerVolumeDisplayEntry entry) implements Packet {
}
