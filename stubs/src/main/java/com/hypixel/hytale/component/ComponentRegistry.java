// Stand-in for the game server's API: the component types and systems of one kind of store.
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.system.ISystem;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ComponentRegistry<ECS_TYPE> {
    private final Map<String, ComponentType<ECS_TYPE, ?>> types = new ConcurrentHashMap<>();
    private final List<ISystem<ECS_TYPE>> systems = new CopyOnWriteArrayList<>();

    public Holder<ECS_TYPE> newHolder() {
        return new Holder<>();
    }

    public <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> registerComponent(Class<T> type, String id, Codec<T> codec) {
        ComponentType<ECS_TYPE, T> componentType = new ComponentType<>(type, id, codec);
        types.put(id, componentType);
        return componentType;
    }

    public void registerSystem(ISystem<ECS_TYPE> system) {
        systems.add(system);
    }

    public ComponentType<ECS_TYPE, ?> getComponentType(String id) {
        return types.get(id);
    }

    public List<ISystem<ECS_TYPE>> getSystems() {
        return systems;
    }
}
