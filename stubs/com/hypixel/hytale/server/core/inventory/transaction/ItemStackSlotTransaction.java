// Stand-in for the game server's API: the result of adding to or removing from one container slot.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public record ItemStackSlotTransaction(ItemStack remainder) {
    /** What was not added (or not removed); null when nothing is left over. */
    public ItemStack getRemainder() {
        return remainder;
    }
}
