// Stand-in for the game server's API: what a block drops when mined, and the tool kind (gather type) and quality it needs.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public class BlockBreakingDropType {
    private final String gatherType;
    private final int quality;
    private final int quantity;
    private final String itemId;
    private final String dropListId;

    public BlockBreakingDropType(String gatherType, int quality, int quantity, String itemId, String dropListId) {
        this.gatherType = gatherType;
        this.quality = quality;
        this.quantity = quantity;
        this.itemId = itemId;
        this.dropListId = dropListId;
    }

    public String getGatherType() {
        return gatherType;
    }

    public int getQuality() {
        return quality;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getItemId() {
        return itemId;
    }

    public String getDropListId() {
        return dropListId;
    }
}
