// Stand-in for the game server's API: the result of adding a stack to a container.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public class ItemStackTransaction {
    private final boolean succeeded;
    private final ItemStack remainder;

    public ItemStackTransaction(boolean succeeded, ItemStack remainder) {
        this.succeeded = succeeded;
        this.remainder = remainder;
    }

    public boolean succeeded() {
        return succeeded;
    }

    /** What was not added (or not removed); null when nothing is left over. */
    public ItemStack getRemainder() {
        return remainder;
    }
}
