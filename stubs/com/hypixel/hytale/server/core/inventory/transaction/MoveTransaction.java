// Stand-in for the game server's API: the result of moving items from a slot into another container.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public class MoveTransaction<T> {
    private final boolean succeeded;
    private final ItemStack remainder;
    private final T addTransaction;

    public MoveTransaction(boolean succeeded, ItemStack remainder, T addTransaction) {
        this.succeeded = succeeded;
        this.remainder = remainder;
        this.addTransaction = addTransaction;
    }

    public boolean succeeded() {
        return succeeded;
    }

    /** What stayed in the source slot of the requested amount; null when all of it moved. */
    public ItemStack getRemainder() {
        return remainder;
    }

    public T getAddTransaction() {
        return addTransaction;
    }
}
