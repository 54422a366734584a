// Stand-in for the game server's API: a farming stage shown as its own block type.
package com.hypixel.hytale.builtin.adventure.farming.config.stages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.farming.FarmingStageData;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class BlockTypeFarmingStageData extends FarmingStageData {
    private final String block;

    public BlockTypeFarmingStageData(String block) {
        this.block = block;
    }

    public String getBlock() {
        return block;
    }

    /** Replaces the crop at x, y, z with this stage's block. */
    public void apply(Store<ChunkStore> store, Ref<ChunkStore> sectionRef, Ref<ChunkStore> blockRef, int x, int y, int z,
                      FarmingStageData previous) {
        store.getExternalData().getWorld().setBlock(x, y, z, block, 0);
    }
}
