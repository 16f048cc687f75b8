// Stand-in for the game server's API: how an interaction was started.
package com.hypixel.hytale.protocol;

public enum InteractionType {
    Primary,
    Secondary,
    Use
}
