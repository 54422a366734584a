// Stand-in for the game server's API: the blocks of one 32-high section of a chunk, read from the World.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import org.joml.Vector3i;

import java.time.Instant;

public class BlockSection implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, BlockSection> TYPE = new ComponentType<>();

    private final World world;
    private final int cx;
    private final int cz;
    private final int sy;

    public BlockSection(World world, int cx, int cz, int sy) {
        this.world = world;
        this.cx = cx;
        this.cz = cz;
        this.sy = sy;
    }

    public static ComponentType<ChunkStore, BlockSection> getComponentType() {
        return TYPE;
    }

    /** The block asset index at a ChunkUtil.indexBlock index of this section (0 for an unknown index). */
    public int get(int blockIndex) {
        Vector3i p = new Vector3i();
        return fillWorldPos(blockIndex, p) ? world.getBlock(p.x, p.y, p.z) : 0;
    }

    public void scheduleTick(int blockIndex, Instant at) {
    }

    public ChunkLightData getGlobalLight() {
        return new ChunkLightData(world, cx, cz, sy);
    }

    /** Sets out to the world position of a ChunkUtil.indexBlock index (y, z, x bits) of this section. */
    public boolean fillWorldPos(int blockIndex, Vector3i out) {
        if (blockIndex < 0 || blockIndex >= 32 * 32 * 32) return false;
        out.set(cx * 32 + (blockIndex & 31), sy * 32 + (blockIndex >> 10), cz * 32 + ((blockIndex >> 5) & 31));
        return true;
    }
}
