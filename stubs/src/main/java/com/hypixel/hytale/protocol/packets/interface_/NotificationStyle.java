// Stand-in for the game server's API: how a notification is shown.
package com.hypixel.hytale.protocol.packets.interface_;

public enum NotificationStyle {
    Success,
    Warning
}
