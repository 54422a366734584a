// Stand-in for the game server's API: playing a sound prints its id, volume, pitch and position.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SoundUtil {
    /** Stand-in extra: the sounds played, oldest first, as "ID vol=VOLUME". */
    public static final List<String> PLAYED = new CopyOnWriteArrayList<>();

    public static void playSoundEvent3d(int soundIndex, SoundCategory category, double x, double y, double z,
                                        float volume, float pitch, Store<EntityStore> store) {
        SoundEvent sound = SoundEvent.getAssetMap().getAsset(soundIndex);
        String id = sound != null ? sound.getId() : "#" + soundIndex;
        PLAYED.add(id + " vol=" + volume);
        System.out.println("[sound] " + id + " vol=" + volume + " pitch=" + pitch + " at " + x + " " + y + " " + z);
    }
}
