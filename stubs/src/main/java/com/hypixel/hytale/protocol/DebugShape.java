// Stand-in for the game server's API: the debug shapes a client draws.
package com.hypixel.hytale.protocol;

public enum DebugShape {
    Cube,
    Cylinder,
    Cone
}
