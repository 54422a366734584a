// Stand-in for the game server's API: the blocks of one 32-high section of a chunk, read from the World.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import org.joml.Vector3i;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public class BlockSection implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, BlockSection> TYPE = new ComponentType<>();
    private static Map<Integer, Integer> localByIndex;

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

    /** Sets out to the world position of a ChunkUtil.indexBlock index of this section. */
    public boolean fillWorldPos(int blockIndex, Vector3i out) {
        Integer local = local(blockIndex);
        if (local == null) return false;
        out.set(cx * 32 + (local & 31), sy * 32 + ((local >> 5) & 31), cz * 32 + ((local >> 10) & 31));
        return true;
    }

    private static synchronized Integer local(int blockIndex) {
        if (localByIndex == null) {
            localByIndex = new HashMap<>();
            for (int y = 0; y < 32; y++) {
                for (int z = 0; z < 32; z++) {
                    for (int x = 0; x < 32; x++) localByIndex.put(ChunkUtil.indexBlock(x, y, z), x | y << 5 | z << 10);
                }
            }
        }
        return localByIndex.get(blockIndex);
    }
}
