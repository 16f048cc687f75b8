// Stand-in for the game server's API: the store a trigger effect runs on and the volume that fired it, if any.
package com.hypixel.hytale.builtin.triggervolumes.effect;

import com.hypixel.hytale.builtin.triggervolumes.TriggerVolume;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class TriggerContext {
    private final Store<EntityStore> store;
    private final TriggerVolume volume;

    public TriggerContext(Store<EntityStore> store, TriggerVolume volume) {
        this.store = store;
        this.volume = volume;
    }

    public Store<EntityStore> getStore() {
        return store;
    }

    public TriggerVolume getVolume() {
        return volume;
    }
}
