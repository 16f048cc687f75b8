// Stand-in for the game server's API: anything a component registry runs for its store.
package com.hypixel.hytale.component.system;

public interface ISystem<ECS_TYPE> {
}
