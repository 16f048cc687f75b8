// Stand-in for the game server's API: a handle on one entity of a store, invalid once it is removed.
package com.hypixel.hytale.component;

public final class Ref<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    private volatile boolean valid = true;

    Ref(Store<ECS_TYPE> store) {
        this.store = store;
    }

    public Store<ECS_TYPE> getStore() {
        return store;
    }

    public boolean isValid() {
        return valid;
    }

    void invalidate() {
        valid = false;
    }
}
