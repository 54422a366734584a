// Stand-in for the game server's API: what a tool gathers (gather type), how well (quality) and how fast (power).
// The asset map holds the bare-hand spec of each gather type, keyed by the gather type.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.map.AssetMap;
import standin.Assets;

public class ItemToolSpec {
    private final String gatherType;
    private final int quality;
    private final float power;

    public ItemToolSpec(String gatherType, int quality, float power) {
        this.gatherType = gatherType;
        this.quality = quality;
        this.power = power;
    }

    public static AssetMap<ItemToolSpec> getAssetMap() {
        return Assets.toolSpecs();
    }

    public String getGatherType() {
        return gatherType;
    }

    public int getQuality() {
        return quality;
    }

    public float getPower() {
        return power;
    }
}
