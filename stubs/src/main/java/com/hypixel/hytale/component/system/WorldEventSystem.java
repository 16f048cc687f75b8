// Stand-in for the game server's API: handles one class of event that the host invokes on a store.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;

public abstract class WorldEventSystem<ECS_TYPE, EVENT> implements ISystem<ECS_TYPE> {
    private final Class<EVENT> eventType;

    protected WorldEventSystem(Class<EVENT> eventType) {
        this.eventType = eventType;
    }

    public Class<EVENT> getEventType() {
        return eventType;
    }

    public abstract void handle(Store<ECS_TYPE> store, CommandBuffer<ECS_TYPE> commandBuffer, EVENT event);
}
