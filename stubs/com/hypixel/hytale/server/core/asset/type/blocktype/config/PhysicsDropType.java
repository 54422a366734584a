// Stand-in for the game server's API: what a block drops when it falls apart (e.g. loses its support).
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public class PhysicsDropType {
    private final String itemId;
    private final String dropListId;

    public PhysicsDropType(String itemId, String dropListId) {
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
