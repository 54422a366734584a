// Stand-in for the game server's API: a crafting recipe from the stand-in data file.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.map.AssetMap;
import com.hypixel.hytale.protocol.BenchRequirement;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import standin.Assets;

public class CraftingRecipe {
    private final String id;
    private final MaterialQuantity[] input;
    private final MaterialQuantity primaryOutput;
    private final BenchRequirement[] benchRequirement;
    private final float timeSeconds;
    private final boolean knowledgeRequired;

    public CraftingRecipe(String id, MaterialQuantity[] input, MaterialQuantity primaryOutput,
                          BenchRequirement[] benchRequirement, float timeSeconds, boolean knowledgeRequired) {
        this.id = id;
        this.input = input;
        this.primaryOutput = primaryOutput;
        this.benchRequirement = benchRequirement;
        this.timeSeconds = timeSeconds;
        this.knowledgeRequired = knowledgeRequired;
    }

    public static AssetMap<CraftingRecipe> getAssetMap() {
        return Assets.recipes();
    }

    public String getId() {
        return id;
    }

    public MaterialQuantity[] getInput() {
        return input;
    }

    public MaterialQuantity getPrimaryOutput() {
        return primaryOutput;
    }

    public BenchRequirement[] getBenchRequirement() {
        return benchRequirement;
    }

    /** True when this recipe needs a higher tier of that bench than the given one. */
    public boolean isRestrictedByBenchTierLevel(String benchId, int tierLevel) {
        for (BenchRequirement r : benchRequirement) {
            if (r.id.equals(benchId) && tierLevel < r.requiredTierLevel) return true;
        }
        return false;
    }

    /** The stand-in has no memories. */
    public int getRequiredMemoriesLevel() {
        return 0;
    }

    public boolean isKnowledgeRequired() {
        return knowledgeRequired;
    }

    public float getTimeSeconds() {
        return timeSeconds;
    }
}
