// Stand-in for the game server's API: fired (through the event registry) when a chunk is loaded.
package com.hypixel.hytale.server.core.universe.world.events;

import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

public class ChunkPreLoadProcessEvent {
    private final WorldChunk chunk;
    private final boolean newlyGenerated;

    public ChunkPreLoadProcessEvent(WorldChunk chunk, boolean newlyGenerated) {
        this.chunk = chunk;
        this.newlyGenerated = newlyGenerated;
    }

    public boolean isNewlyGenerated() {
        return newlyGenerated;
    }

    public WorldChunk getChunk() {
        return chunk;
    }

    public World getWorld() {
        return chunk.getWorld();
    }
}
