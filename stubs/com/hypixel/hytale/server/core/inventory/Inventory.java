// Stand-in for the game server's API: a player's hotbar (9 slots) and storage (36 slots).
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;

public class Inventory {
    private final ItemContainer hotbar = new SimpleItemContainer((short) 9);
    private final ItemContainer storage = new SimpleItemContainer((short) 36);
    /** Stand-in extra: the hotbar slot in hand. */
    public int activeSlot;

    public ItemContainer getHotbar() {
        return hotbar;
    }

    public ItemContainer getStorage() {
        return storage;
    }

    public ItemStack getActiveHotbarItem() {
        return hotbar.getItemStack((short) activeSlot);
    }
}
