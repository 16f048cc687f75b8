// Stand-in for the game server's API: the element events a page can bind.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType {
    Activating,
    ValueChanged
}
