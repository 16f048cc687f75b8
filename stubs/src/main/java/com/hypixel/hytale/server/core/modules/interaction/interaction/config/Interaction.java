// Stand-in for the game server's API: an interaction asset, decoded by its "Type".
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;

public abstract class Interaction {
    public static final CodecMapCodec<Interaction> CODEC = new CodecMapCodec<>();
    private static final AssetStore<String, Interaction> STORE = new AssetStore<>(Interaction::getId);

    protected String id;

    protected Interaction(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static IndexedLookupTableAssetMap<String, Interaction> getAssetMap() {
        return STORE.getAssetMap();
    }

    public static AssetStore<String, Interaction> getAssetStore() {
        return STORE;
    }

    /** Runs the interaction once for the context. */
    public abstract void run(InteractionType type, InteractionContext context);
}
