// Stand-in for the game server's API: a notification shown to the player.
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.Packet;

public record Notification(String message, NotificationStyle style) implements Packet {
}
