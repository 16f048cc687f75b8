// Stand-in for the game server's API: the entry point an item or entity binds, listing the interactions it runs.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;

public final class RootInteraction {
    private static final AssetStore<String, RootInteraction> STORE = new AssetStore<>(RootInteraction::getId);

    private final String id;
    private final String[] interactionIds;
    private Interaction[] interactions;

    public RootInteraction(String id, String[] interactionIds) {
        this.id = id;
        this.interactionIds = interactionIds.clone();
    }

    public static IndexedLookupTableAssetMap<String, RootInteraction> getAssetMap() {
        return STORE.getAssetMap();
    }

    public static AssetStore<String, RootInteraction> getAssetStore() {
        return STORE;
    }

    public String getId() {
        return id;
    }

    /** Resolves the interaction ids; an id with no loaded interaction is an error. */
    public void build() {
        Interaction[] resolved = new Interaction[interactionIds.length];
        for (int i = 0; i < resolved.length; i++) {
            resolved[i] = Interaction.getAssetMap().getAsset(interactionIds[i]);
            if (resolved[i] == null) {
                throw new IllegalStateException("Root " + id + " names unknown interaction " + interactionIds[i]);
            }
        }
        interactions = resolved;
    }

    public Interaction[] getInteractions() {
        if (interactions == null) {
            throw new IllegalStateException("Root " + id + " was not built");
        }
        return interactions.clone();
    }
}
