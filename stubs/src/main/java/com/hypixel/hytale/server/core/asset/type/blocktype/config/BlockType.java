// Stand-in for the game server's API: a block type asset; index 0 is Empty.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;

import java.util.List;

public final class BlockType {
    private static final AssetStore<String, BlockType> STORE = new AssetStore<>(BlockType::getId);
    public static final BlockType EMPTY = new BlockType("Empty", false);
    public static final BlockType UNKNOWN = new BlockType("Unknown", true);

    static {
        STORE.loadAssets("core", List.of(EMPTY, UNKNOWN));
    }

    private final String id;
    private final boolean unknown;

    public BlockType(String id) {
        this(id, false);
    }

    private BlockType(String id, boolean unknown) {
        this.id = id;
        this.unknown = unknown;
    }

    public static IndexedLookupTableAssetMap<String, BlockType> getAssetMap() {
        return STORE.getAssetMap();
    }

    public static AssetStore<String, BlockType> getAssetStore() {
        return STORE;
    }

    public String getId() {
        return id;
    }

    public boolean isUnknown() {
        return unknown;
    }
}
