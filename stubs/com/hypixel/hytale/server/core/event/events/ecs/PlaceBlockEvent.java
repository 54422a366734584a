// Stand-in for the game server's API: fired at the placing entity before a block is placed.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import org.joml.Vector3i;

public class PlaceBlockEvent {
    private final ItemStack itemInHand;
    private final Vector3i targetBlock;
    private final RotationTuple rotation;

    public PlaceBlockEvent(ItemStack itemInHand, Vector3i targetBlock, RotationTuple rotation) {
        this.itemInHand = itemInHand;
        this.targetBlock = targetBlock;
        this.rotation = rotation;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }

    public Vector3i getTargetBlock() {
        return targetBlock;
    }

    public RotationTuple getRotation() {
        return rotation;
    }
}
