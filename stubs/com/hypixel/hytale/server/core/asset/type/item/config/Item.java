// Stand-in for the game server's API: an item from the stand-in data file (every block has an item with its id).
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.map.AssetMap;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.ItemResourceType;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import standin.Assets;

public class Item {
    private final String id;
    private final String blockId;
    private final int maxStack;
    private final double maxDurability;
    private final double durabilityLossOnHit;
    private final Data data;
    private final ItemResourceType[] resourceTypes;
    private final ItemTool tool;
    private final Map<String, Item> stateItems = new HashMap<>();

    /** Stand-in constructor; blockId is null for an item that places no block, tags and resourceTypes may be null. */
    public Item(String id, String blockId, int maxStack, double maxDurability, double durabilityLossOnHit,
                Map<String, String[]> tags, ItemResourceType[] resourceTypes, ItemTool tool) {
        this.id = id;
        this.blockId = blockId;
        this.maxStack = maxStack;
        this.maxDurability = maxDurability;
        this.durabilityLossOnHit = durabilityLossOnHit;
        this.data = new Data(tags == null ? Collections.emptyMap() : tags);
        this.resourceTypes = resourceTypes;
        this.tool = tool;
    }

    public static AssetMap<Item> getAssetMap() {
        return Assets.items();
    }

    // Stand-in extra (for the loader): defines the item of one of this item's states.
    public void addState(String state, Item item) {
        stateItems.put(state, item);
    }

    public String getId() {
        return id;
    }

    public Data getData() {
        return data;
    }

    public String getBlockId() {
        return blockId;
    }

    public boolean hasBlockType() {
        return blockId != null;
    }

    public ItemTool getTool() {
        return tool;
    }

    /** The stand-in has no weapons. */
    public Object getWeapon() {
        return null;
    }

    /** The stand-in has no builder tools. */
    public Object getBuilderTool() {
        return null;
    }

    // Stand-in extra: the durability a fresh stack of this item has (0: none).
    public double getMaxDurability() {
        return maxDurability;
    }

    public double getDurabilityLossOnHit() {
        return durabilityLossOnHit;
    }

    /** The stand-in's items carry no interaction variables. */
    public Map<String, String> getInteractionVars() {
        return Collections.emptyMap();
    }

    /** The stand-in's items carry no interactions. */
    public Map<InteractionType, String> getInteractions() {
        return Collections.emptyMap();
    }

    /** The item of the named state (e.g. a bucket's "Filled_Water"), or null. */
    public Item getItemForState(String state) {
        return stateItems.get(state);
    }

    /** No translations in the stand-in. */
    public String getTranslationKey() {
        return null;
    }

    public int getMaxStack() {
        return maxStack;
    }

    public ItemResourceType[] getResourceTypes() {
        return resourceTypes;
    }

    public int getQualityIndex() {
        return 0;
    }

    @Override
    public String toString() {
        return id;
    }

    /** The item's extra data: its tags, e.g. "Type" -> ["Wood"]. */
    public static final class Data {
        private final Map<String, String[]> rawTags;

        Data(Map<String, String[]> rawTags) {
            this.rawTags = rawTags;
        }

        public Map<String, String[]> getRawTags() {
            return rawTags;
        }
    }
}
