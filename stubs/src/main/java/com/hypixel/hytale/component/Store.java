// Stand-in for the game server's API: keeps entities as component maps and runs the registry's systems on them.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.HolderSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.WorldEventSystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

public final class Store<ECS_TYPE> implements ComponentAccessor<ECS_TYPE> {
    private final ComponentRegistry<ECS_TYPE> registry;
    private final ECS_TYPE externalData;
    private final Map<Ref<ECS_TYPE>, Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>>> entities = new LinkedHashMap<>();
    private final List<Listener<ECS_TYPE>> listeners = new ArrayList<>();

    public Store(ComponentRegistry<ECS_TYPE> registry, ECS_TYPE externalData) {
        this.registry = registry;
        this.externalData = externalData;
    }

    /** Told of every entity that enters or leaves the store. */
    public interface Listener<ECS_TYPE> {
        void onAdded(Ref<ECS_TYPE> ref, Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components);

        void onRemoved(Ref<ECS_TYPE> ref, Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components);
    }

    public void addListener(Listener<ECS_TYPE> listener) {
        listeners.add(listener);
    }

    @Override
    public ECS_TYPE getExternalData() {
        return externalData;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Component<ECS_TYPE>> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components = entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }

    @Override
    public <T extends Component<ECS_TYPE>> void putComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components = entities.get(ref);
        if (components == null) {
            throw new IllegalStateException("Entity is not in this store");
        }
        components.put(type, component);
    }

    public <T extends Component<ECS_TYPE>> boolean tryRemoveComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components = entities.get(ref);
        return components != null && components.remove(type) != null;
    }

    @Override
    public Ref<ECS_TYPE> addEntity(Holder<ECS_TYPE> holder, AddReason reason) {
        for (HolderSystem<ECS_TYPE> system : holderSystems(new Archetype<>(holder.components.keySet()))) {
            system.onEntityAdd(holder, reason, this);
        }
        Ref<ECS_TYPE> ref = new Ref<>(this);
        entities.put(ref, new LinkedHashMap<>(holder.components));
        for (Listener<ECS_TYPE> listener : listeners) {
            listener.onAdded(ref, entities.get(ref));
        }
        return ref;
    }

    /** Takes the entity out of the store and hands back its components. */
    public Holder<ECS_TYPE> removeEntity(Ref<ECS_TYPE> ref, RemoveReason reason) {
        Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components = entities.get(ref);
        if (components == null) {
            return null;
        }
        Holder<ECS_TYPE> holder = new Holder<>();
        holder.components.putAll(components);
        for (HolderSystem<ECS_TYPE> system : holderSystems(archetypeOf(ref))) {
            system.onEntityRemoved(holder, reason, this);
        }
        entities.remove(ref);
        ref.invalidate();
        for (Listener<ECS_TYPE> listener : listeners) {
            listener.onRemoved(ref, components);
        }
        return holder;
    }

    /** A holder of clones of the entity's components, as a prefab copy takes them. */
    public Holder<ECS_TYPE> copyEntity(Ref<ECS_TYPE> ref) {
        Holder<ECS_TYPE> holder = new Holder<>();
        entities.get(ref).forEach((type, component) -> holder.components.put(type, component.clone()));
        return holder;
    }

    public List<Ref<ECS_TYPE>> getRefs() {
        return new ArrayList<>(entities.keySet());
    }

    private Archetype<ECS_TYPE> archetypeOf(Ref<ECS_TYPE> ref) {
        Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components = entities.get(ref);
        return new Archetype<>(components == null ? java.util.Set.of() : components.keySet());
    }

    public void forEachChunk(Query<ECS_TYPE> query, BiConsumer<ArchetypeChunk<ECS_TYPE>, CommandBuffer<ECS_TYPE>> consumer) {
        forEachChunk(query, (chunk, buffer) -> {
            consumer.accept(chunk, buffer);
            return true;
        });
    }

    public boolean forEachChunk(BiPredicate<ArchetypeChunk<ECS_TYPE>, CommandBuffer<ECS_TYPE>> predicate) {
        return forEachChunk(archetype -> true, predicate);
    }

    /** Hands every matching entity over in one chunk, none when nothing matches; false when the walk was stopped. */
    public boolean forEachChunk(Query<ECS_TYPE> query, BiPredicate<ArchetypeChunk<ECS_TYPE>, CommandBuffer<ECS_TYPE>> predicate) {
        List<Ref<ECS_TYPE>> matching = matching(query);
        if (matching.isEmpty()) {
            return true;
        }
        CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
        boolean completed = predicate.test(new ArchetypeChunk<>(this, matching), buffer);
        buffer.apply();
        return completed;
    }

    /** Runs every ticking system once over the entities it takes. */
    public void tick(float deltaSeconds) {
        for (ISystem<ECS_TYPE> system : registry.getSystems()) {
            if (!(system instanceof EntityTickingSystem<ECS_TYPE> ticking)) {
                continue;
            }
            ArchetypeChunk<ECS_TYPE> chunk = new ArchetypeChunk<>(this, matching(archetype -> ticking.test(registry, archetype)));
            CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
            for (int i = 0; i < chunk.size(); i++) {
                if (chunk.getReferenceTo(i).isValid()) {
                    ticking.tick(deltaSeconds, i, chunk, this, buffer);
                }
            }
            buffer.apply();
        }
    }

    /** Hands the event to each world event system of its class. */
    public <EVENT> void invoke(EVENT event) {
        for (ISystem<ECS_TYPE> system : registry.getSystems()) {
            if (system instanceof WorldEventSystem<ECS_TYPE, ?> eventSystem && eventSystem.getEventType().isInstance(event)) {
                CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
                handle(eventSystem, buffer, event);
                buffer.apply();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <EVENT> void handle(WorldEventSystem<ECS_TYPE, ?> system, CommandBuffer<ECS_TYPE> buffer, Object event) {
        ((WorldEventSystem<ECS_TYPE, EVENT>) system).handle(this, buffer, (EVENT) event);
    }

    private List<HolderSystem<ECS_TYPE>> holderSystems(Archetype<ECS_TYPE> archetype) {
        List<HolderSystem<ECS_TYPE>> matching = new ArrayList<>();
        for (ISystem<ECS_TYPE> system : registry.getSystems()) {
            if (system instanceof HolderSystem<ECS_TYPE> holderSystem && holderSystem.getQuery().test(archetype)) {
                matching.add(holderSystem);
            }
        }
        return matching;
    }

    private List<Ref<ECS_TYPE>> matching(Query<ECS_TYPE> query) {
        List<Ref<ECS_TYPE>> matching = new ArrayList<>();
        for (Ref<ECS_TYPE> ref : entities.keySet()) {
            if (query.test(archetypeOf(ref))) {
                matching.add(ref);
            }
        }
        return matching;
    }
}
