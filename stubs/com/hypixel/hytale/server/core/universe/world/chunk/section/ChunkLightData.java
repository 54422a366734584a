// Stand-in for the game server's API: section light; sky light 15 above the column's top opaque cell, else 0.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.server.core.universe.world.World;

public class ChunkLightData {
    private final World world;
    private final int cx;
    private final int cz;
    private final int sy;

    public ChunkLightData(World world, int cx, int cz, int sy) {
        this.world = world;
        this.cx = cx;
        this.cz = cz;
        this.sy = sy;
    }

    /** Four 4-bit channels; coordinates are taken within this chunk and section. */
    public short getLightRaw(int x, int y, int z) {
        int sky = world.getSkyLight(cx * 32 + (x & 31), sy * 32 + (y & 31), cz * 32 + (z & 31));
        return (short) (sky << 12);
    }

    public static byte getLightValue(short packed, int channel) {
        return (byte) ((packed >> (channel * 4)) & 0xF);
    }
}
