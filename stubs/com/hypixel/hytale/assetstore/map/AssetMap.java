// Stand-in for the game server's API: the assets of one kind by id and by index, filled from the stand-in data file.
package com.hypixel.hytale.assetstore.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AssetMap<T> {
    private final List<T> byIndex = new ArrayList<>();
    private final Map<String, T> byId = new LinkedHashMap<>();
    private final Map<String, Integer> indexById = new HashMap<>();

    // Stand-in extra: adds an asset under the next index and returns that index.
    public int add(String id, T asset) {
        int index = byIndex.size();
        byIndex.add(asset);
        byId.put(id, asset);
        indexById.put(id, index);
        return index;
    }

    public T getAsset(String id) {
        return byId.get(id);
    }

    public T getAsset(int index) {
        return index >= 0 && index < byIndex.size() ? byIndex.get(index) : null;
    }

    /** The asset's index, or Integer.MIN_VALUE for an unknown id. */
    public int getIndex(String id) {
        return indexById.getOrDefault(id, Integer.MIN_VALUE);
    }

    public Map<String, T> getAssetMap() {
        return Collections.unmodifiableMap(byId);
    }
}
