// Stand-in for the game server's API: a sound event id from the stand-in data file (no audio).
package com.hypixel.hytale.server.core.asset.type.soundevent.config;

import com.hypixel.hytale.assetstore.map.AssetMap;
import standin.Assets;

public class SoundEvent {
    private final String id;

    public SoundEvent(String id) {
        this.id = id;
    }

    public static AssetMap<SoundEvent> getAssetMap() {
        return Assets.sounds();
    }

    public String getId() {
        return id;
    }
}
