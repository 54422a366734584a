// Stand-in for the game server's API: decides whether an action on one container slot is allowed.
package com.hypixel.hytale.server.core.inventory.container.filter;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

@FunctionalInterface
public interface SlotFilter {
    SlotFilter DENY = (type, container, slot, stack) -> false;

    boolean test(FilterActionType type, ItemContainer container, short slot, ItemStack stack);
}
