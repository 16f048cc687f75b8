// Stand-in for the game server's API: the root interaction an entity offers per interaction type, and its hint.
package com.hypixel.hytale.server.core.modules.interaction;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.EnumMap;
import java.util.Map;

public final class Interactions implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Interactions> TYPE = new ComponentType<>(Interactions.class, "Interactions", null);

    private final Map<InteractionType, String> interactionIds = new EnumMap<>(InteractionType.class);
    private String interactionHint;

    public static ComponentType<EntityStore, Interactions> getComponentType() {
        return TYPE;
    }

    public String getInteractionId(InteractionType type) {
        return interactionIds.get(type);
    }

    public void removeInteractionId(InteractionType type) {
        interactionIds.remove(type);
    }

    public boolean isEmpty() {
        return interactionIds.isEmpty();
    }

    public String getInteractionHint() {
        return interactionHint;
    }

    public void setInteractionHint(String interactionHint) {
        this.interactionHint = interactionHint;
    }

    @Override
    public Interactions clone() {
        Interactions copy = new Interactions();
        copy.interactionIds.putAll(interactionIds);
        copy.interactionHint = interactionHint;
        return copy;
    }
}
