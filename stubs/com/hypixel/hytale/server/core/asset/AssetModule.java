// Stand-in for the game server's API: keeps the registered asset packs by id; their contents are not loaded.
package com.hypixel.hytale.server.core.asset;

import com.hypixel.hytale.assetstore.AssetPack;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AssetModule {
    private static final AssetModule INSTANCE = new AssetModule();

    private final Map<String, AssetPack> packs = new ConcurrentHashMap<>();

    public static AssetModule get() {
        return INSTANCE;
    }

    public AssetPack getAssetPack(String id) {
        return packs.get(id);
    }

    /** The manifest is the plug-in's (not read here). */
    public void registerPack(String id, Path dir, Object manifest, AssetPack.PackSource source) {
        packs.put(id, new AssetPack());
    }

    public void unregisterPack(String id) {
        packs.remove(id);
    }
}
