// Stand-in for the game server's API: the components of an entity that is not (or no longer) in a store.
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Holder<ECS_TYPE> {
    final Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components = new LinkedHashMap<>();

    public <T extends Component<ECS_TYPE>> void addComponent(ComponentType<ECS_TYPE, T> type, T component) {
        if (components.putIfAbsent(type, component) != null) {
            throw new IllegalStateException("Holder already has " + type);
        }
    }

    public <T extends Component<ECS_TYPE>> void putComponent(ComponentType<ECS_TYPE, T> type, T component) {
        components.put(type, component);
    }

    @SuppressWarnings("unchecked")
    public <T extends Component<ECS_TYPE>> T ensureComponent(ComponentType<ECS_TYPE, T> type) {
        return (T) components.computeIfAbsent(type, t -> type.newInstance());
    }

    @SuppressWarnings("unchecked")
    public <T extends Component<ECS_TYPE>> T getComponent(ComponentType<ECS_TYPE, T> type) {
        return (T) components.get(type);
    }
}
