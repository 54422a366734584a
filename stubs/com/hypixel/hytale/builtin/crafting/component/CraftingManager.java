// Stand-in for the game server's API: recipe outputs and matching a stack against a recipe material.
package com.hypixel.hytale.builtin.crafting.component;

import com.hypixel.hytale.protocol.ItemResourceType;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import java.util.ArrayList;
import java.util.List;

public class CraftingManager {
    /** The recipe's primary output as a stack (the only output the stand-in's recipes have). */
    public static List<ItemStack> getOutputItemStacks(CraftingRecipe recipe) {
        List<ItemStack> out = new ArrayList<>();
        MaterialQuantity primary = recipe.getPrimaryOutput();
        if (primary != null && primary.getItemId() != null) out.add(new ItemStack(primary.getItemId(), primary.getQuantity()));
        return out;
    }

    /** True when the stack is the material's item, or an item of the material's resource type. Quantity is not checked. */
    public static boolean matches(MaterialQuantity material, ItemStack stack) {
        if (material == null || ItemStack.isEmpty(stack)) return false;
        if (material.getItemId() != null) return material.getItemId().equals(stack.getItemId());
        if (material.getResourceTypeId() == null) return false;
        Item item = stack.getItem();
        if (item == null || item.getResourceTypes() == null) return false;
        for (ItemResourceType t : item.getResourceTypes()) {
            if (material.getResourceTypeId().equals(t.id)) return true;
        }
        return false;
    }
}
