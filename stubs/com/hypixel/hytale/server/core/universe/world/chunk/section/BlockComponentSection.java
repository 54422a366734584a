// Stand-in for the game server's API: the block entities of one section (the World keeps them per cell).
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import org.joml.Vector3i;

public class BlockComponentSection implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, BlockComponentSection> TYPE = new ComponentType<>();

    private final World world;
    private final BlockSection blocks;

    public BlockComponentSection(World world, BlockSection blocks) {
        this.world = world;
        this.blocks = blocks;
    }

    public static ComponentType<ChunkStore, BlockComponentSection> getComponentType() {
        return TYPE;
    }

    public Ref<ChunkStore> getBlockReference(int blockIndex) {
        Vector3i p = new Vector3i();
        return blocks.fillWorldPos(blockIndex, p) ? world.getBlockComponentEntity(p.x, p.y, p.z) : null;
    }
}
