// Stand-in for the game server's API: fired before (Pre, cancellable) and after (Post) a block's own use.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import org.joml.Vector3i;

public abstract class UseBlockEvent {
    private final Vector3i targetBlock;
    private final BlockType blockType;

    protected UseBlockEvent(Vector3i targetBlock, BlockType blockType) {
        this.targetBlock = targetBlock;
        this.blockType = blockType;
    }

    public Vector3i getTargetBlock() {
        return targetBlock;
    }

    public BlockType getBlockType() {
        return blockType;
    }

    public static class Pre extends UseBlockEvent {
        private boolean cancelled;

        public Pre(Vector3i targetBlock, BlockType blockType) {
            super(targetBlock, blockType);
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }

    public static class Post extends UseBlockEvent {

        public Post(Vector3i targetBlock, BlockType blockType) {
            super(targetBlock, blockType);
        }
    }
}
