// Stand-in for the game server's API: the result of adding a stack to a container.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public record ItemStackTransaction(boolean succeeded, ItemStack remainder) {
    /** What was not added; null when nothing is left over. */
    public ItemStack getRemainder() {
        return remainder;
    }
}
