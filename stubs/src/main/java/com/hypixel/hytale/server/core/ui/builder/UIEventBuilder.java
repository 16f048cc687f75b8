// Stand-in for the game server's API: which element events a page wants back, with what data.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.ArrayList;
import java.util.List;

public final class UIEventBuilder {
    public record Binding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) {
    }

    private final List<Binding> bindings = new ArrayList<>();

    public UIEventBuilder addEventBinding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) {
        bindings.add(new Binding(type, selector, data, locksInterface));
        return this;
    }

    public List<Binding> getBindings() {
        return List.copyOf(bindings);
    }
}
