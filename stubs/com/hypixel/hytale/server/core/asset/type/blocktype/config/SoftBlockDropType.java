// Stand-in for the game server's API: what a soft block (plant, crop) drops when broken by hand.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public class SoftBlockDropType {
    private final String itemId;
    private final String dropListId;

    public SoftBlockDropType(String itemId, String dropListId) {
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
