// Stand-in for the game server's API: a world's chunk store (chunk, section and block entities).
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;

public class ChunkStore {
    public static final ComponentRegistry<ChunkStore> REGISTRY = new ComponentRegistry<>();

    private final World world;
    private final Store<ChunkStore> store = new Store<>(this, REGISTRY);

    public ChunkStore(World world) {
        this.world = world;
    }

    public Store<ChunkStore> getStore() {
        return store;
    }

    public World getWorld() {
        return world;
    }

    public Ref<ChunkStore> getChunkReference(long chunkIndex) {
        return world.getChunkReference(chunkIndex);
    }

    public Ref<ChunkStore> getChunkSectionReferenceAtBlock(int x, int y, int z) {
        return world.getSectionReference(x, y, z);
    }
}
