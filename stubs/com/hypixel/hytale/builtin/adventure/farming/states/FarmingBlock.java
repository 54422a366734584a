// Stand-in for the game server's API: a crop's growth state; the stand-in grows nothing and keeps only the generation.
package com.hypixel.hytale.builtin.adventure.farming.states;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import java.time.Instant;

public class FarmingBlock implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, FarmingBlock> TYPE = new ComponentType<>();

    private int generation;

    public static ComponentType<ChunkStore, FarmingBlock> getComponentType() {
        return TYPE;
    }

    public void setLastTickGameTime(Instant lastTickGameTime) {
    }

    public void setCurrentStageSet(String currentStageSet) {
    }

    public void setGrowthProgress(float growthProgress) {
    }

    public void setExecutions(int executions) {
    }

    public int getGeneration() {
        return generation;
    }

    public void setGeneration(int generation) {
        this.generation = generation;
    }
}
