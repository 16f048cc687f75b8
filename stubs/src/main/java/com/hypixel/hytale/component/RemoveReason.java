// Stand-in for the game server's API: why an entity leaves a store.
package com.hypixel.hytale.component;

public enum RemoveReason {
    REMOVE
}
