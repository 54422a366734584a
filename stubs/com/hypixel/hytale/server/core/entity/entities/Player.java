// Stand-in for the game server's API: the player component with inventory, custom pages and known recipes.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.player.PlayerConfigData;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Player implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>();

    private final Inventory inventory = new Inventory();
    private final PageManager pageManager = new PageManager();
    private final PlayerConfigData playerConfigData = new PlayerConfigData();

    public Player(PlayerRef playerRef) {
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    /** Puts the stack into the player's inventory: onto matching stacks first, then into empty slots, hotbar before storage. */
    public static ItemStackTransaction giveItem(ItemStack stack, Ref<EntityStore> ref, Store<EntityStore> store) {
        Player player = store.getComponent(ref, TYPE);
        if (player == null || ItemStack.isEmpty(stack)) return new ItemStackTransaction(false, stack);
        ItemContainer[] containers = {player.inventory.getHotbar(), player.inventory.getStorage()};
        ItemStack left = stack;
        for (int pass = 0; pass < 2 && left != null; pass++) {
            for (ItemContainer c : containers) {
                for (short s = 0; s < c.getCapacity() && left != null; s++) {
                    if ((c.getItemStack(s) == null) != (pass == 1)) continue;
                    left = c.addItemStackToSlot(s, left, false, true).getRemainder();
                }
            }
        }
        return new ItemStackTransaction(left == null, left);
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public PlayerConfigData getPlayerConfigData() {
        return playerConfigData;
    }
}
