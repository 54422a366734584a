// Stand-in for the game server's API: a loaded 32x32 chunk column (the cells live in its World).
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class WorldChunk implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, WorldChunk> TYPE = new ComponentType<>();

    private final World world;
    private final int x;
    private final int z;

    public WorldChunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public static ComponentType<ChunkStore, WorldChunk> getComponentType() {
        return TYPE;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public World getWorld() {
        return world;
    }

    public Ref<ChunkStore> getReference() {
        return world.getChunkReference(ChunkUtil.indexChunk(x, z));
    }

    /**
     * Empty in this stub, so nothing is flagged or written, whereas in the game server this call
     * marks the chunk to be stored on its next save.
     */
    public void markNeedsSaving() {
    }
}
