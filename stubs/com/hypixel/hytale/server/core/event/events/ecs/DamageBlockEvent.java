// Stand-in for the game server's API: fired at the hitting entity before a block takes damage; cancellable.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import org.joml.Vector3i;

public class DamageBlockEvent extends CancellableBlockEvent {
    public DamageBlockEvent(Vector3i targetBlock, BlockType blockType) {
        super(targetBlock, blockType);
    }
}
