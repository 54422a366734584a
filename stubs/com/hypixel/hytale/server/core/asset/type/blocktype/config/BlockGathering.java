// Stand-in for the game server's API: how a block is gathered and what it drops (each part may be null).
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import java.util.Map;

public class BlockGathering {
    private final PhysicsDropType physics;
    private final BlockBreakingDropType breaking;
    private final SoftBlockDropType soft;
    private final HarvestingDropType harvest;
    private final Map<String, Object> toolData;

    public BlockGathering(PhysicsDropType physics, BlockBreakingDropType breaking, SoftBlockDropType soft,
                          HarvestingDropType harvest, Map<String, Object> toolData) {
        this.physics = physics;
        this.breaking = breaking;
        this.soft = soft;
        this.harvest = harvest;
        this.toolData = toolData;
    }

    public PhysicsDropType getPhysics() {
        return physics;
    }

    public BlockBreakingDropType getBreaking() {
        return breaking;
    }

    public SoftBlockDropType getSoft() {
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
