// Stand-in for the game server's API: a farming stage shown as a state of the crop block.
package com.hypixel.hytale.builtin.adventure.farming.config.stages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.farming.FarmingStageData;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import org.joml.Vector3i;

public class BlockStateFarmingStageData extends FarmingStageData {
    private final String state;

    public BlockStateFarmingStageData(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    /** Switches the crop block at x, y, z to this stage's state. */
    public void apply(Store<ChunkStore> store, Ref<ChunkStore> sectionRef, Ref<ChunkStore> blockRef, int x, int y, int z,
                      FarmingStageData previous) {
        World world = store.getExternalData().getWorld();
        world.setBlockInteractionState(new Vector3i(x, y, z), world.getBlockType(x, y, z), state);
    }
}
