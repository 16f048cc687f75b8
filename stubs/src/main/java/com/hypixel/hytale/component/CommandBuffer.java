// Stand-in for the game server's API: changes held back until the tick, event or walk that handed it out returns.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CommandBuffer<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    private final Map<Ref<ECS_TYPE>, Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>>> pending = new HashMap<>();
    private final List<Runnable> operations = new ArrayList<>();

    CommandBuffer(Store<ECS_TYPE> store) {
        this.store = store;
    }

    @SuppressWarnings("unchecked")
    public <T extends Component<ECS_TYPE>> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> puts = pending.get(ref);
        T component = puts == null ? null : (T) puts.get(type);
        return component != null ? component : store.getComponent(ref, type);
    }

    public <T extends Component<ECS_TYPE>> void putComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        pending.computeIfAbsent(ref, r -> new HashMap<>()).put(type, component);
        operations.add(() -> {
            if (ref.isValid()) {
                store.putComponent(ref, type, component);
            }
        });
    }

    public <T extends Component<ECS_TYPE>> void tryRemoveComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> puts = pending.get(ref);
        if (puts != null) {
            puts.remove(type);
        }
        operations.add(() -> store.tryRemoveComponent(ref, type));
    }

    public <T extends Component<ECS_TYPE>> T ensureAndGetComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        T component = getComponent(ref, type);
        if (component == null) {
            component = type.newInstance();
        }
        putComponent(ref, type, component);
        return component;
    }

    public void tryRemoveEntity(Ref<ECS_TYPE> ref, RemoveReason reason) {
        operations.add(() -> {
            if (ref.isValid()) {
                store.removeEntity(ref, reason);
            }
        });
    }

    void apply() {
        for (Runnable operation : operations) {
            operation.run();
        }
        operations.clear();
        pending.clear();
    }
}
