// Stand-in for the game server's API: fired at the breaking entity before a block is broken; cancellable.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import org.joml.Vector3i;

public class BreakBlockEvent extends CancellableBlockEvent {
    public BreakBlockEvent(Vector3i targetBlock, BlockType blockType) {
        super(targetBlock, blockType);
    }
}
