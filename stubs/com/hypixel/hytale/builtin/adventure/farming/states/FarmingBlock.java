// Stand-in for the game server's API: a crop's growth state; the stand-in grows nothing, it only holds the values.
package com.hypixel.hytale.builtin.adventure.farming.states;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import java.time.Instant;

public class FarmingBlock implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, FarmingBlock> TYPE = new ComponentType<>();

    private Instant lastTickGameTime;
    private String currentStageSet;
    private float growthProgress;
    private int executions;
    private int generation;

    public FarmingBlock() {
    }

    public static ComponentType<ChunkStore, FarmingBlock> getComponentType() {
        return TYPE;
    }

    public void setLastTickGameTime(Instant lastTickGameTime) {
        this.lastTickGameTime = lastTickGameTime;
    }

    public void setCurrentStageSet(String currentStageSet) {
        this.currentStageSet = currentStageSet;
    }

    public void setGrowthProgress(float growthProgress) {
        this.growthProgress = growthProgress;
    }

    public void setExecutions(int executions) {
        this.executions = executions;
    }

    public int getGeneration() {
        return generation;
    }

    public void setGeneration(int generation) {
        this.generation = generation;
    }

    @Override
    public Component<ChunkStore> clone() {
        FarmingBlock copy = new FarmingBlock();
        copy.lastTickGameTime = lastTickGameTime;
        copy.currentStageSet = currentStageSet;
        copy.growthProgress = growthProgress;
        copy.executions = executions;
        copy.generation = generation;
        return copy;
    }
}
