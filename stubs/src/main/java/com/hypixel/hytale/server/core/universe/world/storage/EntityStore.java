// Stand-in for the game server's API: a world's entity store, with an index of entities by UUID.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class EntityStore implements Store.Listener<EntityStore> {
    public static final ComponentRegistry<EntityStore> REGISTRY = new ComponentRegistry<>();

    private final World world;
    private final Store<EntityStore> store;
    private final Map<UUID, Ref<EntityStore>> refsByUuid = new ConcurrentHashMap<>();

    public EntityStore(World world, ComponentRegistry<EntityStore> registry) {
        this.world = world;
        this.store = new Store<>(registry, this);
        this.store.addListener(this);
    }

    public World getWorld() {
        return world;
    }

    public Store<EntityStore> getStore() {
        return store;
    }

    public Ref<EntityStore> getRefFromUUID(UUID uuid) {
        return refsByUuid.get(uuid);
    }

    @Override
    public void onAdded(Ref<EntityStore> ref, Map<ComponentType<EntityStore, ?>, Component<EntityStore>> components) {
        if (components.get(UUIDComponent.getComponentType()) instanceof UUIDComponent uuid) {
            refsByUuid.put(uuid.getUuid(), ref);
        }
    }

    @Override
    public void onRemoved(Ref<EntityStore> ref, Map<ComponentType<EntityStore, ?>, Component<EntityStore>> components) {
        if (components.get(UUIDComponent.getComponentType()) instanceof UUIDComponent uuid) {
            refsByUuid.remove(uuid.getUuid(), ref);
        }
    }
}
