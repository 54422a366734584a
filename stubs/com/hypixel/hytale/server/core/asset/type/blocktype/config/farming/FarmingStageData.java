// Stand-in for the game server's API: one growth stage of a crop; the kinds of stage override apply.
package com.hypixel.hytale.server.core.asset.type.blocktype.config.farming;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public abstract class FarmingStageData {

    /** Puts the crop at x, y, z into this stage; the base stage changes nothing. */
    public void apply(Store<ChunkStore> store, Ref<ChunkStore> sectionRef, Ref<ChunkStore> blockRef, int x, int y, int z,
                      FarmingStageData previous) {
    }
}
