// Stand-in for the game server's API: a dropped item stack lying in the world as an entity.
package com.hypixel.hytale.server.core.modules.entity.item;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.util.List;
import org.joml.Vector3d;

public class ItemComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, ItemComponent> TYPE = new ComponentType<>();

    private ItemStack itemStack;

    public ItemComponent(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public static ComponentType<EntityStore, ItemComponent> getComponentType() {
        return TYPE;
    }

    // One entity holder per stack, each at the given position with its own copy of the rotation;
    // the caller adds them to the store.
    @SuppressWarnings("unchecked")
    public static Holder<EntityStore>[] generateItemDrops(Store<EntityStore> store, List<ItemStack> stacks,
                                                          Vector3d position, Rotation3f rotation) {
        Holder<EntityStore>[] holders = new Holder[stacks.size()];
        for (int i = 0; i < holders.length; i++) {
            Holder<EntityStore> holder = new Holder<>();
            holder.addComponent(getComponentType(), new ItemComponent(stacks.get(i)));
            holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(position,
                new Rotation3f(rotation.pitch(), rotation.yaw(), rotation.roll())));
            holders[i] = holder;
        }
        return holders;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public void setItemStack(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public boolean canPickUp() {
        return true;
    }
}
