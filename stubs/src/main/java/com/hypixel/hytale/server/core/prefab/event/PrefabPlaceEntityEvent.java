// Stand-in for the game server's API: a prefab is about to place the entity in this holder.
package com.hypixel.hytale.server.core.prefab.event;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class PrefabPlaceEntityEvent {
    private final Holder<EntityStore> holder;

    public PrefabPlaceEntityEvent(Holder<EntityStore> holder) {
        this.holder = holder;
    }

    public Holder<EntityStore> getHolder() {
        return holder;
    }
}
