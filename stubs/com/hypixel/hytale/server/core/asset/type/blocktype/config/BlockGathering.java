// Stand-in for the game server's API: how a block is gathered and what it drops (each part may be null).
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import java.util.Map;

public class BlockGathering {
    private final HarvestingDropType physics;
    private final BlockBreakingDropType breaking;
    private final HarvestingDropType soft;
    private final HarvestingDropType harvest;
    private final Map<String, Object> toolData;

    public BlockGathering(HarvestingDropType physics, BlockBreakingDropType breaking, HarvestingDropType soft,
                          HarvestingDropType harvest, Map<String, Object> toolData) {
        this.physics = physics;
        this.breaking = breaking;
        this.soft = soft;
        this.harvest = harvest;
        this.toolData = toolData;
    }

    public HarvestingDropType getPhysics() {
        return physics;
    }

    public BlockBreakingDropType getBreaking() {
        return breaking;
    }

    public HarvestingDropType getSoft() {
        return soft;
    }

    public HarvestingDropType getHarvest() {
        return harvest;
    }

    public boolean isSoft() {
        return soft != null;
    }

    /** Keys name the tools that gather this block (e.g. "Pickaxe"). */
    public Map<String, Object> getToolData() {
        return toolData;
    }
}
