// Stand-in for the game server's API: looks up the crafting recipes of a bench.
package com.hypixel.hytale.builtin.crafting;

import com.hypixel.hytale.protocol.BenchRequirement;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.bench.Bench;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import java.util.ArrayList;
import java.util.List;

public class CraftingPlugin {
    /** Every recipe with a bench requirement naming this bench's id, in asset map order. */
    public static List<CraftingRecipe> getBenchRecipes(Bench bench) {
        List<CraftingRecipe> out = new ArrayList<>();
        for (CraftingRecipe r : CraftingRecipe.getAssetMap().getAssetMap().values()) {
            for (BenchRequirement br : r.getBenchRequirement()) {
                if (bench.getId().equals(br.id)) {
                    out.add(r);
                    break;
                }
            }
        }
        return out;
    }
}
