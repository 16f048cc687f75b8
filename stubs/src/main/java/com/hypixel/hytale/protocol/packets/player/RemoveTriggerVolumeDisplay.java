// Stand-in for the game server's API: removes a trigger-volume display by id.
package com.hypixel.hytale.protocol.packets.player;

import com.hypixel.hytale.protocol.Packet;

public record RemoveTriggerVolumeDisplay(String id) implements Packet {
}
