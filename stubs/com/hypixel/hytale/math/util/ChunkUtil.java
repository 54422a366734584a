// Stand-in for the game server's API: chunk keys for 32-block chunks and block indices within a 32-cube section.
package com.hypixel.hytale.math.util;

public final class ChunkUtil {
    private ChunkUtil() {
    }

    /** The key of the chunk holding block x, z: chunk x in the high 16 bits, chunk z in the low 16 bits. */
    public static int indexChunkFromBlock(int x, int z) {
        return (int) indexChunk(x >> 5, z >> 5);
    }

    /** The same key as indexChunkFromBlock, from chunk coordinates, widened to long. */
    public static long indexChunk(int cx, int cz) {
        return (cx << 16) | (cz & 0xFFFF);
    }

    /** Index of a block within its 32x32x32 section: y, then z, then x. */
    public static int indexBlock(int x, int y, int z) {
        return ((y & 31) << 10) | ((z & 31) << 5) | (x & 31);
    }
}
