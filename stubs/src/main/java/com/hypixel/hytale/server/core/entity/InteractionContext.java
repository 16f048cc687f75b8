// Stand-in for the game server's API: who runs an interaction, on what, and the buffer for its changes.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class InteractionContext {
    private final Ref<EntityStore> owningEntity;
    private final Ref<EntityStore> targetEntity;
    private final CommandBuffer<EntityStore> commandBuffer;

    public InteractionContext(Ref<EntityStore> owningEntity, Ref<EntityStore> targetEntity, CommandBuffer<EntityStore> commandBuffer) {
        this.owningEntity = owningEntity;
        this.targetEntity = targetEntity;
        this.commandBuffer = commandBuffer;
    }

    public Ref<EntityStore> getOwningEntity() {
        return owningEntity;
    }

    public Ref<EntityStore> getTargetEntity() {
        return targetEntity;
    }

    public CommandBuffer<EntityStore> getCommandBuffer() {
        return commandBuffer;
    }
}
