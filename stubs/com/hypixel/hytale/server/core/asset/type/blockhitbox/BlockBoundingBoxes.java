// Stand-in for the game server's API: a block hitbox as the cells it covers (offsets from the block at rotation 0).
package com.hypixel.hytale.server.core.asset.type.blockhitbox;

import com.hypixel.hytale.assetstore.map.AssetMap;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import standin.Assets;

public class BlockBoundingBoxes {
    private final int[][] cells;

    /** The id is the asset map's key; the stand-in keeps only the cells. */
    public BlockBoundingBoxes(String id, int[][] cells) {
        this.cells = cells;
    }

    public static AssetMap<BlockBoundingBoxes> getAssetMap() {
        return Assets.hitboxes();
    }

    /** The cells for a block with this rotation index (turned by its yaw). */
    public Rotated get(int rotationIndex) {
        int turns = RotationTuple.get(rotationIndex).yaw().ordinal();
        int cos = turns == 0 ? 1 : turns == 2 ? -1 : 0;
        int sin = turns == 1 ? 1 : turns == 3 ? -1 : 0;
        int[][] out = new int[cells.length][];
        for (int i = 0; i < cells.length; i++) {
            int[] c = cells[i];
            out[i] = new int[] {c[0] * cos + c[2] * sin, c[1], -c[0] * sin + c[2] * cos};
        }
        return new Rotated(out);
    }

    /** A hitbox turned to a rotation. */
    public static final class Rotated {
        private final int[][] cells;

        Rotated(int[][] cells) {
            this.cells = cells;
        }

        public int[][] getCells() {
            return cells;
        }
    }
}
