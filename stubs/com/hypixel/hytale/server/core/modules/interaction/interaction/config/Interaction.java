// Stand-in for the game server's API: item interactions; the stand-in defines none (the map is empty).
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.assetstore.map.AssetMap;

public class Interaction {
    private static final AssetMap<Interaction> ASSETS = new AssetMap<>();

    public static AssetMap<Interaction> getAssetMap() {
        return ASSETS;
    }
}
