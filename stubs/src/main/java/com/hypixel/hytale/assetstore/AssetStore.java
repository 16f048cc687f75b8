// Stand-in for the game server's API: loads assets of one kind into their map under their ids.
package com.hypixel.hytale.assetstore;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;

import java.util.List;
import java.util.function.Function;

public final class AssetStore<K, V> {
    private final Function<V, K> idOf;
    private final IndexedLookupTableAssetMap<K, V> assetMap = new IndexedLookupTableAssetMap<>();

    public AssetStore(Function<V, K> idOf) {
        this.idOf = idOf;
    }

    public IndexedLookupTableAssetMap<K, V> getAssetMap() {
        return assetMap;
    }

    public void loadAssets(String pack, List<? extends V> assets) {
        for (V asset : assets) {
            assetMap.put(idOf.apply(asset), asset);
        }
    }
}
