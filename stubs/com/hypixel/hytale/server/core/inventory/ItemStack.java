// Stand-in for the game server's API: an immutable stack of items; every change returns a copy.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import java.util.Objects;
import org.bson.BsonDocument;

public class ItemStack {
    private final String itemId;
    private final int quantity;
    private final double durability;
    private final double maxDurability;
    private final Integer quality; // null: the item's own quality
    private final BsonDocument metadata;

    public ItemStack(String itemId, int quantity) {
        this(itemId, quantity, null);
    }

    /** A new stack starts at the item's full durability. */
    public ItemStack(String itemId, int quantity, BsonDocument metadata) {
        this(itemId, quantity, maxDurabilityOf(itemId), maxDurabilityOf(itemId), null, metadata);
    }

    private ItemStack(String itemId, int quantity, double durability, double maxDurability, Integer quality,
                      BsonDocument metadata) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.durability = durability;
        this.maxDurability = maxDurability;
        this.quality = quality;
        this.metadata = metadata;
    }

    private static double maxDurabilityOf(String itemId) {
        Item item = Item.getAssetMap().getAsset(itemId);
        return item == null ? 0.0 : item.getMaxDurability();
    }

    public static boolean isEmpty(ItemStack stack) {
        return stack == null || stack.isEmpty();
    }

    public boolean isEmpty() {
        return itemId == null || quantity <= 0 || "Empty".equals(itemId);
    }

    public boolean isValid() {
        return !isEmpty();
    }

    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    public Item getItem() {
        return Item.getAssetMap().getAsset(itemId);
    }

    public boolean isBroken() {
        return maxDurability > 0.0 && durability <= 0.0;
    }

    public boolean isUnbreakable() {
        return maxDurability <= 0.0;
    }

    public double getMaxDurability() {
        return maxDurability;
    }

    public double getDurability() {
        return durability;
    }

    public int getQualityIndex() {
        if (quality != null) return quality;
        Item item = getItem();
        return item == null ? 0 : item.getQualityIndex();
    }

    public BsonDocument getMetadata() {
        return metadata;
    }

    public ItemStack withQuantity(int quantity) {
        return new ItemStack(itemId, quantity, durability, maxDurability, quality, metadata);
    }

    public ItemStack withDurability(double durability) {
        return new ItemStack(itemId, quantity, durability, maxDurability, quality, metadata);
    }

    public ItemStack withMaxDurability(double maxDurability) {
        return new ItemStack(itemId, quantity, durability, maxDurability, quality, metadata);
    }

    public ItemStack withQuality(int quality) {
        return new ItemStack(itemId, quantity, durability, maxDurability, quality, metadata);
    }

    public boolean isStackableWith(ItemStack other) {
        return other != null && Objects.equals(itemId, other.itemId) && durability == other.durability
                && maxDurability == other.maxDurability && getQualityIndex() == other.getQualityIndex()
                && Objects.equals(metadata, other.metadata);
    }

    @Override
    public String toString() {
        return itemId + " x" + quantity;
    }
}
