// Stand-in for the game server's API: whether a door can swing into an open state (the cells its hitbox takes in
// that state, outside the door's own column, must hold nothing solid).
package com.hypixel.hytale.server.core.modules.interaction;

import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.server.core.asset.type.blockhitbox.BlockBoundingBoxes;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import org.joml.Vector3i;

public final class DoorBlockUtils {
    private DoorBlockUtils() {
    }

    public static boolean canOpenDoor(ChunkStore chunkStore, Vector3i base, String stateKey) {
        World world = chunkStore.getWorld();
        BlockType door = world.getBlockType(base.x, base.y, base.z);
        BlockType open = door == null ? null : door.getBlockForState(stateKey);
        if (open == null) return false;
        BlockBoundingBoxes boxes = BlockBoundingBoxes.getAssetMap().getAsset(open.getHitboxTypeIndex());
        if (boxes == null) return true;
        int rotation = world.getRotationIndex(base.x, base.y, base.z);
        for (int[] c : boxes.get(rotation).getCells()) {
            if (c[0] == 0 && c[2] == 0) continue;
            BlockType cell = world.getBlockType(base.x + c[0], base.y + c[1], base.z + c[2]);
            if (cell == null || cell.getMaterial() != BlockMaterial.Empty) return false;
        }
        return true;
    }
}
