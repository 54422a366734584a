// Stand-in for the game server's API: a recipe material, either an item id or a resource type, with a quantity.
package com.hypixel.hytale.server.core.inventory;

public class MaterialQuantity {
    private final String itemId;
    private final String resourceTypeId;
    private final int quantity;

    public MaterialQuantity(String itemId, String resourceTypeId, int quantity) {
        this.itemId = itemId;
        this.resourceTypeId = resourceTypeId;
        this.quantity = quantity;
    }

    public String getItemId() {
        return itemId;
    }

    public String getResourceTypeId() {
        return resourceTypeId;
    }

    public int getQuantity() {
        return quantity;
    }
}
