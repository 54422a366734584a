// Stand-in for the game server's API: named lists of interactions; the stand-in defines none (the map is empty).
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.assetstore.map.AssetMap;

public class RootInteraction {
    private static final AssetMap<RootInteraction> ASSETS = new AssetMap<>();

    public static AssetMap<RootInteraction> getAssetMap() {
        return ASSETS;
    }

    public String[] getInteractionIds() {
        return new String[0];
    }
}
