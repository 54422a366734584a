// Stand-in for the game server's API: an item or drop list a block gives (harvested, fallen apart or soft-broken).
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public class HarvestingDropType {
    private final String itemId;
    private final String dropListId;

    public HarvestingDropType(String itemId, String dropListId) {
        this.itemId = itemId;
        this.dropListId = dropListId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getDropListId() {
        return dropListId;
    }
}
