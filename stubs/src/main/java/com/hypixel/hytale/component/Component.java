// Stand-in for the game server's API: data attached to an entity.
package com.hypixel.hytale.component;

public interface Component<ECS_TYPE> extends Cloneable {
    Component<ECS_TYPE> clone();
}
