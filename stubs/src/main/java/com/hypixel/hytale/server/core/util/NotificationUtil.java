// Stand-in for the game server's API: sends a notification packet.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.protocol.packets.interface_.Notification;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.io.PacketHandler;

public final class NotificationUtil {
    private NotificationUtil() {
    }

    public static void sendNotification(PacketHandler handler, String message, NotificationStyle style) {
        handler.write(new Notification(message, style));
    }
}
