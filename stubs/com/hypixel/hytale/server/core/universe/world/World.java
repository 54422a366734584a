// Stand-in for the game server's API: a world with its thread, stores, and the cells of its loaded 32x32 chunks.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.Opacity;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.plugin.EventRegistry;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3i;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

public class World {
    private static final int[] EMPTY_CELL = {0, 0, 0, 0};

    private final String name;
    private final EntityStore entityStore;
    private final ChunkStore chunkStore;
    private final GameplayConfig gameplayConfig = new GameplayConfig();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread thread;
    private final Map<Long, Column> columns = new ConcurrentHashMap<>();

    /** A loaded chunk: cells keyed by y*1024 + (z&31)*32 + (x&31), each {block index, rotation, fluid id, fluid level}. */
    private static final class Column {
        final WorldChunk chunk;
        final Ref<ChunkStore> ref;
        final Map<Integer, int[]> cells = new ConcurrentHashMap<>();
        final Map<Integer, Ref<ChunkStore>> blockEntities = new ConcurrentHashMap<>();
        final Map<Integer, Ref<ChunkStore>> sections = new ConcurrentHashMap<>();

        Column(WorldChunk chunk, Ref<ChunkStore> ref) {
            this.chunk = chunk;
            this.ref = ref;
        }
    }

    public World(String name) {
        this.name = name;
        this.entityStore = new EntityStore(this);
        this.chunkStore = new ChunkStore(this);
        this.thread = new Thread(this::runTasks, "world-" + name);
        thread.setDaemon(true);
        thread.start();
    }

    private void runTasks() {
        while (true) {
            Runnable task;
            try {
                task = tasks.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public String getName() {
        return name;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean isInThread() {
        return Thread.currentThread() == thread;
    }

    /** Runs the task on the world thread and waits for its result. */
    public <T> T call(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        if (isInThread()) future.run();
        else execute(future);
        try {
            return future.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException re) throw re;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    public ChunkStore getChunkStore() {
        return chunkStore;
    }

    public GameplayConfig getGameplayConfig() {
        return gameplayConfig;
    }

    public int getPlayerCount() {
        return entityStore.getStore().getRefs(PlayerRef.getComponentType()).size();
    }

    // ---- chunks ----

    /**
     * Loads chunk (cx, cz) on the world thread: the first time it creates the chunk and its chunk entity;
     * every call then fires ChunkPreLoadProcessEvent (newly generated only the first time).
     */
    public void loadChunk(int cx, int cz) {
        if (!isInThread()) {
            call(() -> {
                loadChunk(cx, cz);
                return null;
            });
            return;
        }
        long index = ChunkUtil.indexChunk(cx, cz);
        Column c = columns.get(index);
        boolean fresh = c == null;
        if (fresh) {
            WorldChunk chunk = new WorldChunk(this, cx, cz);
            Holder<ChunkStore> holder = ChunkStore.REGISTRY.newHolder();
            holder.putComponent(WorldChunk.getComponentType(), chunk);
            holder.putComponent(BlockChunk.getComponentType(), new BlockChunk());
            c = new Column(chunk, chunkStore.getStore().addEntity(holder, AddReason.LOAD));
            columns.put(index, c);
        }
        EventRegistry.dispatch(new ChunkPreLoadProcessEvent(c.chunk, fresh));
    }

    public WorldChunk getChunkIfInMemory(long index) {
        Column c = columns.get(index);
        return c != null ? c.chunk : null;
    }

    public WorldChunk getChunkIfLoaded(long index) {
        return getChunkIfInMemory(index);
    }

    /** The loaded chunk, or null: the stand-in never loads a chunk on demand. */
    public WorldChunk getChunk(long index) {
        return getChunkIfInMemory(index);
    }

    public Ref<ChunkStore> getChunkReference(long index) {
        Column c = columns.get(index);
        return c != null ? c.ref : null;
    }

    public boolean isTicking(Ref<ChunkStore> chunkRef) {
        return chunkRef != null && chunkRef.isValid();
    }

    /** The section entity holding block y of the loaded chunk containing (x, z), created on first use. */
    public Ref<ChunkStore> getSectionReference(int x, int y, int z) {
        Column c = column(x, z);
        return c != null ? section(c, y >> 5) : null;
    }

    public BlockSection sectionAtBlockY(Ref<ChunkStore> chunkRef, int y) {
        WorldChunk wc = chunkRef == null ? null : chunkStore.getStore().getComponent(chunkRef, WorldChunk.getComponentType());
        Column c = wc == null ? null : columns.get(ChunkUtil.indexChunk(wc.getX(), wc.getZ()));
        return c == null ? null : chunkStore.getStore().getComponent(section(c, y >> 5), BlockSection.getComponentType());
    }

    private Ref<ChunkStore> section(Column c, int sy) {
        synchronized (c) {
            Ref<ChunkStore> ref = c.sections.get(sy);
            if (ref == null) {
                BlockSection blocks = new BlockSection(this, c.chunk.getX(), c.chunk.getZ(), sy);
                Holder<ChunkStore> holder = ChunkStore.REGISTRY.newHolder();
                holder.putComponent(BlockSection.getComponentType(), blocks);
                holder.putComponent(FluidSection.getComponentType(), new FluidSection(this, c.chunk.getX(), c.chunk.getZ(), sy));
                holder.putComponent(BlockComponentSection.getComponentType(), new BlockComponentSection(this, blocks));
                ref = chunkStore.getStore().addEntity(holder, AddReason.LOAD);
                c.sections.put(sy, ref);
            }
            return ref;
        }
    }

    private Column column(int x, int z) {
        return columns.get(ChunkUtil.indexChunk(x >> 5, z >> 5));
    }

    private static int key(int x, int y, int z) {
        return y * 1024 + (z & 31) * 32 + (x & 31);
    }

    private static int[] cell(Column c, int x, int y, int z) {
        int[] v = c.cells.get(key(x, y, z));
        return v != null ? v : EMPTY_CELL;
    }

    private static void putCell(Column c, int x, int y, int z, int block, int rotation, int fluid, int level) {
        if (block == 0 && fluid == 0) c.cells.remove(key(x, y, z));
        else c.cells.put(key(x, y, z), new int[] {block, rotation, fluid, level});
    }

    // ---- blocks ----

    /** Null when the chunk is not loaded; BlockType.EMPTY for an empty cell. */
    public BlockType getBlockType(int x, int y, int z) {
        Column c = column(x, z);
        if (c == null) return null;
        BlockType type = BlockType.getAssetMap().getAsset(cell(c, x, y, z)[0]);
        return type != null ? type : BlockType.EMPTY;
    }

    public int getBlock(int x, int y, int z) {
        Column c = column(x, z);
        return c != null ? cell(c, x, y, z)[0] : 0;
    }

    public int getRotationIndex(int x, int y, int z) {
        Column c = column(x, z);
        return c != null ? cell(c, x, y, z)[1] : 0;
    }

    /** Places the block with that id at rotation 0 ("Empty" clears the cell); an unknown id changes nothing. */
    public void setBlock(int x, int y, int z, String id, int settings) {
        int index = BlockType.getAssetMap().getIndex(id);
        if (index == Integer.MIN_VALUE) return;
        setBlock(x, y, z, index, BlockType.getAssetMap().getAsset(index), 0, 0, settings);
    }

    /**
     * Places the block. A block entity stays when the new block is the same block in another state;
     * otherwise the old one is removed and the new type's block entity template (if any) is created.
     */
    public void setBlock(int x, int y, int z, int index, BlockType type, int rotation, int filler, int settings) {
        Column c = column(x, z);
        if (c == null || type == null) return;
        int[] old = cell(c, x, y, z);
        putCell(c, x, y, z, index, rotation, old[2], old[3]);
        BlockType oldType = BlockType.getAssetMap().getAsset(old[0]);
        if (oldType != null && base(type) == base(oldType)) return;
        removeBlockEntity(c, x, y, z);
        Holder<ChunkStore> template = type.getBlockEntity();
        if (template != null) addBlockEntity(c, x, y, z, template.clone());
    }

    /** Switches the cell to the state variant of current's base ("default" = the base), if the cell holds that block. */
    public void setBlockInteractionState(Vector3i pos, BlockType current, String state) {
        Column c = column(pos.x, pos.z);
        if (c == null || current == null || state == null) return;
        BlockType target = "default".equals(state) ? base(current) : base(current).getBlockForState(state);
        int[] v = cell(c, pos.x, pos.y, pos.z);
        BlockType here = BlockType.getAssetMap().getAsset(v[0]);
        if (target == null || here == null || base(here) != base(current)) return;
        putCell(c, pos.x, pos.y, pos.z, target.getIndex(), v[1], v[2], v[3]);
    }

    public void breakBlock(int x, int y, int z, int settings) {
        Column c = column(x, z);
        if (c == null) return;
        int[] v = cell(c, x, y, z);
        putCell(c, x, y, z, 0, 0, v[2], v[3]);
        removeBlockEntity(c, x, y, z);
    }

    /** Sets the block and replaces its block entity with one made from the holder. */
    public void setState(int x, int y, int z, BlockType type, int rotation, Holder<ChunkStore> blockEntity) {
        Column c = column(x, z);
        if (c == null || type == null) return;
        int[] v = cell(c, x, y, z);
        putCell(c, x, y, z, type.getIndex(), rotation, v[2], v[3]);
        removeBlockEntity(c, x, y, z);
        if (blockEntity != null) addBlockEntity(c, x, y, z, blockEntity);
    }

    /** Multi-cell blocks are not modelled: every cell is its own base. */
    public BlockPosition getBaseBlock(BlockPosition pos) {
        return null;
    }

    public void performBlockUpdate(int x, int y, int z, boolean force) {
    }

    public Ref<ChunkStore> getBlockComponentEntity(int x, int y, int z) {
        Column c = column(x, z);
        return c != null ? c.blockEntities.get(key(x, y, z)) : null;
    }

    /** Block entities are always live here, so there is never a pending holder. */
    public Holder<ChunkStore> getBlockComponentHolder(int x, int y, int z) {
        return null;
    }

    private void addBlockEntity(Column c, int x, int y, int z, Holder<ChunkStore> holder) {
        holder.putComponent(BlockModule.BlockStateInfo.getComponentType(),
                new BlockModule.BlockStateInfo(ChunkUtil.indexBlock(x, y, z), section(c, y >> 5)));
        c.blockEntities.put(key(x, y, z), chunkStore.getStore().addEntity(holder, AddReason.SPAWN));
    }

    private void removeBlockEntity(Column c, int x, int y, int z) {
        Ref<ChunkStore> ref = c.blockEntities.remove(key(x, y, z));
        if (ref != null) chunkStore.getStore().removeEntity(ref, RemoveReason.REMOVE);
    }

    private static BlockType base(BlockType type) {
        BlockType base = type.getBaseType();
        return base != null ? base : type;
    }

    // ---- fluids and light ----

    public int getFluidId(int x, int y, int z) {
        Column c = column(x, z);
        return c != null ? cell(c, x, y, z)[2] : 0;
    }

    public byte getFluidLevel(int x, int y, int z) {
        Column c = column(x, z);
        return c != null ? (byte) cell(c, x, y, z)[3] : 0;
    }

    public boolean setFluid(int x, int y, int z, int fluidId, byte level) {
        Column c = column(x, z);
        if (c == null) return false;
        int[] v = cell(c, x, y, z);
        putCell(c, x, y, z, v[0], v[1], fluidId, fluidId == 0 ? 0 : level);
        return true;
    }

    /** 15 above the highest opaque cell of the column, else 0 (also 0 in an unloaded chunk). */
    public int getSkyLight(int x, int y, int z) {
        Column c = column(x, z);
        if (c == null) return 0;
        int column = (z & 31) * 32 + (x & 31);
        for (Map.Entry<Integer, int[]> e : c.cells.entrySet()) {
            int k = e.getKey();
            if (Math.floorMod(k, 1024) != column || Math.floorDiv(k, 1024) <= y) continue;
            BlockType type = BlockType.getAssetMap().getAsset(e.getValue()[0]);
            if (type != null && type.getOpacity() == Opacity.Solid) return 0;
        }
        return 15;
    }
}
