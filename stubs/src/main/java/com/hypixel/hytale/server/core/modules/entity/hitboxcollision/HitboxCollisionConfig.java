// Stand-in for the game server's API: a collision config asset.
package com.hypixel.hytale.server.core.modules.entity.hitboxcollision;

import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;

public final class HitboxCollisionConfig {
    private static final AssetStore<String, HitboxCollisionConfig> STORE = new AssetStore<>(HitboxCollisionConfig::getId);

    private final String id;

    public HitboxCollisionConfig(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static IndexedLookupTableAssetMap<String, HitboxCollisionConfig> getAssetMap() {
        return STORE.getAssetMap();
    }

    public static AssetStore<String, HitboxCollisionConfig> getAssetStore() {
        return STORE;
    }
}
