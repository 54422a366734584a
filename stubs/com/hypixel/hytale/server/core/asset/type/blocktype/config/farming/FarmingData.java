// Stand-in for the game server's API: a crop's growth stages, by stage set name.
package com.hypixel.hytale.server.core.asset.type.blocktype.config.farming;

import java.util.Map;

public class FarmingData {
    private final Map<String, FarmingStageData[]> stages;
    private final String startingStageSet;
    private final String stageSetAfterHarvest;

    public FarmingData(Map<String, FarmingStageData[]> stages, String startingStageSet, String stageSetAfterHarvest) {
        this.stages = stages;
        this.startingStageSet = startingStageSet;
        this.stageSetAfterHarvest = stageSetAfterHarvest;
    }

    public Map<String, FarmingStageData[]> getStages() {
        return stages;
    }

    public String getStartingStageSet() {
        return startingStageSet;
    }

    public String getStageSetAfterHarvest() {
        return stageSetAfterHarvest;
    }
}
