// Stand-in for the game server's API: a fluid from the stand-in data file (index 0 is "Empty", no fluid).
package com.hypixel.hytale.server.core.asset.type.fluid;

import com.hypixel.hytale.assetstore.map.AssetMap;
import standin.Assets;

public class Fluid {
    private final String id;
    private final int maxFluidLevel;

    public Fluid(String id, int maxFluidLevel) {
        this.id = id;
        this.maxFluidLevel = maxFluidLevel;
    }

    public static AssetMap<Fluid> getAssetMap() {
        return Assets.fluids();
    }

    /** The fluid's index, or Integer.MIN_VALUE when it is unknown (the message is not shown). */
    public static int getFluidIdOrUnknown(String key, String message, Object... args) {
        return getAssetMap().getIndex(key);
    }

    public String getId() {
        return id;
    }

    public int getMaxFluidLevel() {
        return maxFluidLevel;
    }
}
