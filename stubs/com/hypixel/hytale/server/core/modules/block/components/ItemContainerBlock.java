// Stand-in for the game server's API: the item container of a container block's block entity.
package com.hypixel.hytale.server.core.modules.block.components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Map;
import java.util.UUID;

public class ItemContainerBlock implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, ItemContainerBlock> TYPE = new ComponentType<>();

    private final SimpleItemContainer itemContainer;

    public ItemContainerBlock(int capacity) {
        this.itemContainer = new SimpleItemContainer((short) capacity);
    }

    public static ComponentType<ChunkStore, ItemContainerBlock> getComponentType() {
        return TYPE;
    }

    public SimpleItemContainer getItemContainer() {
        return itemContainer;
    }

    /** Open windows by player; nobody opens one in the stand-in, so it stays empty. */
    public Map<UUID, Object> getWindows() {
        return Map.of();
    }

    /** A container of the same size with the same stacks. */
    @Override
    public ItemContainerBlock clone() {
        ItemContainerBlock copy = new ItemContainerBlock(itemContainer.getCapacity());
        for (short i = 0; i < itemContainer.getCapacity(); i++) {
            ItemStack stack = itemContainer.getItemStack(i);
            if (stack != null) copy.itemContainer.setItemStackForSlot(i, stack);
        }
        return copy;
    }
}
