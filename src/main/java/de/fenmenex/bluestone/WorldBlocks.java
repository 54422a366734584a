/*
 * Thin static pass-throughs to the server World. Each method hands its arguments unchanged to the
 * World call of the same name, or to WorldChunk.getWorld for worldOf, and returns that call's
 * result. The class holds no state, so calls share nothing beyond the World passed in. Any thread
 * or ordering rules are those of World itself.
 */
package de.fenmenex.bluestone;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import org.joml.Vector3i;

/**
 * Static block access over a world: the one helper every module reads and writes cells through.
 */
final class WorldBlocks {

    /**
     * Private and empty, so the class is only used through its static methods and never
     * instantiated.
     */
    private WorldBlocks() { }

    /**
     * Vector3i form: it reads the x, y and z fields and forwards them as three ints, like the
     * overload below.
     */
    static BlockType getBlockType(World world, Vector3i pos) {
        return world.getBlockType(pos.x, pos.y, pos.z);
    }

    static BlockType getBlockType(World world, int x, int y, int z) {
        return world.getBlockType(x, y, z);
    }

    static int getBlock(World world, int x, int y, int z) {
        return world.getBlock(x, y, z);
    }

    static int getRotationIndex(World world, int x, int y, int z) {
        return world.getRotationIndex(x, y, z);
    }

    /**
     * Shorthand that passes settings 0; use the six-argument form when other setBlock settings are
     * needed.
     */
    static void setBlock(World world, int x, int y, int z, String blockId) {
        world.setBlock(x, y, z, blockId, 0);
    }

    static void setBlock(World world, int x, int y, int z, String blockId, int settings) {
        world.setBlock(x, y, z, blockId, settings);
    }

    /**
     * Forwards block index, type, rotation index, filler and settings as given, with no check that
     * they match one another.
     */
    static void setBlock(World world, int x, int y, int z, int blockIndex, BlockType type, int rotationIndex, int filler, int settings) {
        world.setBlock(x, y, z, blockIndex, type, rotationIndex, filler, settings);
    }

    static void setBlockInteractionState(World world, Vector3i pos, BlockType current, String state) {
        world.setBlockInteractionState(pos, current, state);
    }

    static void breakBlock(World world, int x, int y, int z, int settings) {
        world.breakBlock(x, y, z, settings);
    }

    static BlockPosition getBaseBlock(World world, BlockPosition pos) {
        return world.getBaseBlock(pos);
    }

    /**
     * These three chunk lookups take the same long index and differ only in which World method
     * they reach, so the choice between them follows that method's loading rules.
     */
    static WorldChunk getChunkIfInMemory(World world, long chunkIndex) {
        return world.getChunkIfInMemory(chunkIndex);
    }

    static WorldChunk getChunk(World world, long chunkIndex) {
        return world.getChunk(chunkIndex);
    }

    static WorldChunk getChunkIfLoaded(World world, long chunkIndex) {
        return world.getChunkIfLoaded(chunkIndex);
    }

    static boolean isTicking(World world, Ref<ChunkStore> chunkRef) {
        return world.isTicking(chunkRef);
    }

    static Ref<ChunkStore> getBlockComponentEntity(World world, int x, int y, int z) {
        return world.getBlockComponentEntity(x, y, z);
    }

    static Holder<ChunkStore> getBlockComponentHolder(World world, int x, int y, int z) {
        return world.getBlockComponentHolder(x, y, z);
    }

    static void setState(World world, int x, int y, int z, BlockType type, int rotationIndex, Holder<ChunkStore> blockEntity) {
        world.setState(x, y, z, type, rotationIndex, blockEntity);
    }

    static World worldOf(WorldChunk chunk) {
        return chunk.getWorld();
    }

    static void performBlockUpdate(World world, int x, int y, int z, boolean force) {
        world.performBlockUpdate(x, y, z, force);
    }

    /**
     * Takes the chunk reference, not a chunk index, together with a block y.
     */
    static BlockSection sectionAtBlockY(World world, Ref<ChunkStore> chunkRef, int y) {
        return world.sectionAtBlockY(chunkRef, y);
    }
}
