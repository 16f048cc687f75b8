// Stand-in for the game server's API: whether the player may dismiss a page.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomPageLifetime {
    CanDismiss
}
