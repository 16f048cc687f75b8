// Stand-in for the game server's API: an interaction that does its work in its first run.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;

public abstract class SimpleInstantInteraction extends Interaction {
    public static final BuilderCodec<SimpleInstantInteraction> CODEC = BuilderCodec.builder(SimpleInstantInteraction.class, null).build();

    protected SimpleInstantInteraction(String id) {
        super(id);
    }

    protected abstract void firstRun(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler);

    @Override
    public void run(InteractionType type, InteractionContext context) {
        firstRun(type, context, new CooldownHandler());
    }
}
