// Stand-in for the game server's API: the common part of the cancellable block events fired at an entity.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import org.joml.Vector3i;

public abstract class CancellableBlockEvent {
    private final Vector3i targetBlock;
    private final BlockType blockType;
    private boolean cancelled;

    protected CancellableBlockEvent(Vector3i targetBlock, BlockType blockType) {
        this.targetBlock = targetBlock;
        this.blockType = blockType;
    }

    public Vector3i getTargetBlock() {
        return targetBlock;
    }

    public BlockType getBlockType() {
        return blockType;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
