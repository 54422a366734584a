// Stand-in for the game server's API: walks the cells a rotated hitbox covers.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.server.core.asset.type.blockhitbox.BlockBoundingBoxes;

public final class FillerBlockUtil {
    private FillerBlockUtil() {
    }

    public static void forEachFillerBlock(BlockBoundingBoxes.Rotated box, CellConsumer consumer) {
        for (int[] c : box.getCells()) consumer.accept(c[0], c[1], c[2]);
    }

    @FunctionalInterface
    public interface CellConsumer {
        void accept(int x, int y, int z);
    }
}
