// Stand-in for the game server's API: assets by id and by index; an unknown id has index Integer.MIN_VALUE.
package com.hypixel.hytale.assetstore.map;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IndexedLookupTableAssetMap<K, V> {
    private final Map<K, Integer> indexes = new ConcurrentHashMap<>();
    private final List<V> assets = new ArrayList<>();

    public synchronized void put(K id, V asset) {
        Integer index = indexes.get(id);
        if (index == null) {
            indexes.put(id, assets.size());
            assets.add(asset);
        } else {
            assets.set(index, asset);
        }
    }

    public int getIndex(K id) {
        return indexes.getOrDefault(id, Integer.MIN_VALUE);
    }

    public synchronized V getAsset(int index) {
        return index >= 0 && index < assets.size() ? assets.get(index) : null;
    }

    public V getAsset(K id) {
        return getAsset(getIndex(id));
    }
}
