// Stand-in for the game server's API: item slots with add, remove, move and per-slot add filters.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.filter.FilterActionType;
import com.hypixel.hytale.server.core.inventory.container.filter.SlotFilter;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.MoveTransaction;
import java.util.Arrays;

public abstract class ItemContainer {
    private final ItemStack[] slots;
    private final SlotFilter[] addFilters;

    protected ItemContainer(short capacity) {
        slots = new ItemStack[capacity];
        addFilters = new SlotFilter[capacity];
    }

    public short getCapacity() {
        return (short) slots.length;
    }

    /** The stack in the slot, or null when it is empty. */
    public ItemStack getItemStack(short slot) {
        return slots[slot];
    }

    public void setItemStackForSlot(short slot, ItemStack stack) {
        slots[slot] = ItemStack.isEmpty(stack) ? null : stack;
    }

    public void removeItemStackFromSlot(short slot) {
        slots[slot] = null;
    }

    public ItemStackSlotTransaction removeItemStackFromSlot(short slot, int quantity, boolean allOrNothing, boolean filter) {
        ItemStack cur = slots[slot];
        if (cur == null || quantity <= 0) return new ItemStackSlotTransaction(cur == null ? null : cur.withQuantity(quantity));
        int n = Math.min(quantity, cur.getQuantity());
        if (allOrNothing && n < quantity) return new ItemStackSlotTransaction(cur.withQuantity(quantity));
        slots[slot] = n == cur.getQuantity() ? null : cur.withQuantity(cur.getQuantity() - n);
        return new ItemStackSlotTransaction(n < quantity ? cur.withQuantity(quantity - n) : null);
    }

    /** Adds all of the stack or nothing: stackable slots first, then empty ones; slot filters apply. */
    public ItemStackTransaction addItemStack(ItemStack stack) {
        if (ItemStack.isEmpty(stack) || fill(stack, true) != null) return new ItemStackTransaction(false, stack);
        fill(stack, false);
        return new ItemStackTransaction(true, null);
    }

    public ItemStackSlotTransaction addItemStackToSlot(short slot, ItemStack stack, boolean allOrNothing, boolean filter) {
        int n = fits(slot, stack, filter);
        if (n == 0 || (allOrNothing && n < stack.getQuantity())) return new ItemStackSlotTransaction(stack);
        put(slot, stack, n);
        return new ItemStackSlotTransaction(n < stack.getQuantity() ? stack.withQuantity(stack.getQuantity() - n) : null);
    }

    public boolean canAddItemStackToSlot(short slot, ItemStack stack, boolean allOrNothing, boolean filter) {
        int n = fits(slot, stack, filter);
        return n > 0 && (!allOrNothing || n == stack.getQuantity());
    }

    /** Moves up to quantity from the slot into the other container (its filters apply); what does not fit stays. */
    public MoveTransaction<ItemStackTransaction> moveItemStackFromSlot(short slot, int quantity, ItemContainer to) {
        ItemStack cur = slots[slot];
        if (cur == null) return new MoveTransaction<>(false);
        int n = Math.min(quantity, cur.getQuantity());
        ItemStack left = to.fill(cur.withQuantity(n), false);
        int moved = n - (left == null ? 0 : left.getQuantity());
        if (moved > 0) slots[slot] = moved == cur.getQuantity() ? null : cur.withQuantity(cur.getQuantity() - moved);
        return new MoveTransaction<>(moved > 0);
    }

    /** ADD is the only filter type. */
    public void setSlotFilter(FilterActionType type, short slot, SlotFilter filter) {
        addFilters[slot] = filter;
    }

    public void clear() {
        Arrays.fill(slots, null);
    }

    private boolean allows(short slot, ItemStack stack) {
        return addFilters[slot] == null || addFilters[slot].test(FilterActionType.ADD, this, slot, stack);
    }

    private static int maxStack(ItemStack stack) {
        Item item = stack.getItem();
        return item == null ? 1 : Math.max(1, item.getMaxStack());
    }

    /** How many of the stack the slot can take now. */
    private int fits(short slot, ItemStack stack, boolean filter) {
        if (ItemStack.isEmpty(stack) || (filter && !allows(slot, stack))) return 0;
        ItemStack cur = slots[slot];
        if (cur != null && !cur.isStackableWith(stack)) return 0;
        int room = maxStack(stack) - (cur == null ? 0 : cur.getQuantity());
        return Math.max(0, Math.min(room, stack.getQuantity()));
    }

    private void put(short slot, ItemStack stack, int n) {
        ItemStack cur = slots[slot];
        slots[slot] = cur == null ? stack.withQuantity(n) : cur.withQuantity(cur.getQuantity() + n);
    }

    /** Adds what fits (slot filters apply), stackable slots first, then empty ones; returns the rest, or null. A dry run changes nothing. */
    private ItemStack fill(ItemStack stack, boolean dryRun) {
        int left = stack.getQuantity();
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (short s = 0; s < slots.length && left > 0; s++) {
                if ((slots[s] == null) != (pass == 1)) continue;
                int n = fits(s, stack.withQuantity(left), true);
                if (n == 0) continue;
                if (!dryRun) put(s, stack, n);
                left -= n;
            }
        }
        return left > 0 ? stack.withQuantity(left) : null;
    }
}
