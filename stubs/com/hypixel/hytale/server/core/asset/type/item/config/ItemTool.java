// Stand-in for the game server's API: a tool's gathering specs and its durability loss per block.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import java.util.Arrays;

public class ItemTool {
    private final ItemToolSpec[] specs;
    private final DurabilityLossBlockTypes[] durabilityLossBlockTypes;

    public ItemTool(ItemToolSpec[] specs, DurabilityLossBlockTypes[] durabilityLossBlockTypes) {
        this.specs = specs;
        this.durabilityLossBlockTypes = durabilityLossBlockTypes;
    }

    public ItemToolSpec[] getSpecs() {
        return specs;
    }

    public DurabilityLossBlockTypes[] getDurabilityLossBlockTypes() {
        return durabilityLossBlockTypes;
    }

    /** The durability a hit on one of the listed blocks costs. */
    public static class DurabilityLossBlockTypes {
        private final String[] blockTypes;
        private final double durabilityLossOnHit;

        public DurabilityLossBlockTypes(String[] blockTypes, double durabilityLossOnHit) {
            this.blockTypes = blockTypes;
            this.durabilityLossOnHit = durabilityLossOnHit;
        }

        public String[] getBlockTypes() {
            return blockTypes;
        }

        /** Asset indices of the listed blocks that exist. */
        public int[] getBlockTypeIndexes() {
            return Arrays.stream(blockTypes).mapToInt(BlockType.getAssetMap()::getIndex)
                    .filter(i -> i != Integer.MIN_VALUE).toArray();
        }

        /** The stand-in has no block sets. */
        public int[] getBlockSetIndexes() {
            return new int[0];
        }

        public double getDurabilityLossOnHit() {
            return durabilityLossOnHit;
        }
    }
}
