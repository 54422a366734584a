package de.fenmenex.bluestone;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.spatial.SpatialStructure;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blockhitbox.BlockBoundingBoxes;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.DoorBlockUtils;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.util.FillerBlockUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.joml.Vector3d;
import org.joml.Vector3i;

public class FenmenexBluestone extends JavaPlugin {

    final SensorModule sensors = new SensorModule(this);

    final HopperModule hopper = new HopperModule(this);

    // cleaned ids of wood blocks; these do not conduct a signal
    final Set<String> woodBlockIds = ConcurrentHashMap.newKeySet();

    // --- Redstone ---
    // one engine per world, created lazily
    final ConcurrentHashMap<String, RedstoneEngine> redEngines = new ConcurrentHashMap<>();
    // the components the engine drives: worldName -> posKey -> pos
    final ConcurrentHashMap<String, ConcurrentHashMap<String, Vector3i>> redComponents = new ConcurrentHashMap<>();
    final ConcurrentHashMap<String, World> redWorlds = new ConcurrentHashMap<>();
    ScheduledFuture<?> redTickTask = null;
    // block type id -> role / solid flag
    final Map<String, Integer> roleByBlockId = new ConcurrentHashMap<>();
    final Map<String, Boolean> solidByBlockId = new ConcurrentHashMap<>();
    static final int VIEWER_RADIUS_BLOCKS = 192;
    static final long VIEWER_CACHE_TTL_MS = 500L;

    RedstoneEngine redEngineFor(World world) {
        // The engine is keyed by world name, so computeIfAbsent creates at most one engine per
        // name.
        return redEngines.computeIfAbsent(world.getName(), n -> new RedstoneEngine(new RedHost(world)));
    }

    /** Touches the neighborhood of a position in this world's engine, if the world has one. */
    void redTouchPlain(World world, Vector3i pos) {
        // Like engineConsumerPowered, this never creates an engine.
        try { RedstoneEngine e = redEngines.get(world.getName()); if (e != null) e.touchNeighborhood(pos); }
        catch (Exception ignored) {}
    }

    static String worldPosKey(World world, Vector3i p) {
        // World "w" at (10, 64, -3) gives "w|10,64,-3".
        return world.getName() + "|" + p.x + "," + p.y + "," + p.z;
    }

    /** Is this consumer currently powered (per the engine grid)? No engine for the world reads unpowered. */
    boolean engineConsumerPowered(World world, Vector3i pos) {
        RedstoneEngine eng = redEngines.get(world.getName());
        // Checking the map instead of calling redEngineFor means a read never creates an engine.
        return eng != null && eng.isConsumerPowered(worldPosKey(world, pos));
    }

    boolean railBoosterPowered(World world, Vector3i pos) {
        return engineConsumerPowered(world, pos);
    }

    void railMarkDirty(World world, Vector3i pos) {
        // Unlike the read paths, this creates the world's engine if none exists yet.
        try { redEngineFor(world).markDirty(pos); } catch (Exception ignored) {}
    }

    /** Registers an untracked rail block as autonomous block and engine component. */
    void railEnsureTracked(World world, Vector3i pos) {
        try {
            // An already tracked position returns at once, so repeated calls register nothing
            // twice.
            if (isTracked("railbooster", pos)) return;
            BlockType bt = BlockAccess.getBlockType(world, pos);
            if (bt == null || !isRailPartId(bt.getId())) return;
            registerAutonomousBlock("railbooster", world, pos, "BluestoneRail", null);
            redRegister(world, pos);
        } catch (Exception ignored) {}
    }

    /** Container a cart exchanges items with; hoppers other than the down hopper are excluded. */
    ItemContainer railCartExchangeContainer(World world, Vector3i pos) {
        try {
            BlockType bt = BlockAccess.getBlockType(world, pos);
            String id = bt != null ? bt.getId() : null;
            // Ids containing both BluestoneHopper and Down pass through, and all other hoppers are
            // refused.
            if (id != null && id.contains("BluestoneHopper") && !id.contains("Down")) return null;
        } catch (Exception e) { return null; }
        return railOpenContainer(world, pos);
    }

    ItemContainer railOpenContainer(World world, Vector3i pos) {
        try {
            ItemContainerBlock cb = sensors.containerAt(world, pos);
            // a container a player is viewing is closed to machines
            if (cb == null || hopper.isBeingViewed(cb)) return null;
            return cb.getItemContainer();
        } catch (Exception e) { return null; }
    }

    void redRegister(World world, Vector3i pos) {
        if (world == null || pos == null) return;
        String wn = world.getName();
        redWorlds.putIfAbsent(wn, world);
        // A copy is stored so later changes to the caller's vector cannot alter the registry.
        redComponents.computeIfAbsent(wn, k -> new ConcurrentHashMap<>()).put(posKey(pos), new Vector3i(pos.x, pos.y, pos.z));
        redEngineFor(world).markDirty(pos);
        // doors next to the new component (or one conducting block away) become components too
        try { redDiscoverAdjacentDoors(world, pos); } catch (Exception ignored) {}
        try { updateWireAndNeighbors(world, pos); } catch (Exception ignored) {}
    }
    void redUnregister(World world, Vector3i pos) {
        if (world == null || pos == null) return;
        ConcurrentHashMap<String, Vector3i> m = redComponents.get(world.getName());
        if (m != null) m.remove(posKey(pos));
        RedstoneEngine eng = redEngines.get(world.getName());
        if (eng != null) eng.forget(pos);
        scheduleWireNeighborUpdate(world, pos);
    }

    /** Updates the wires around a position 50 ms later on the world's thread. */
    void scheduleWireNeighborUpdate(World world, Vector3i pos) {
        // A copy is taken because the update runs 50 ms later and the caller may reuse its vector.
        final Vector3i c = new Vector3i(pos.x, pos.y, pos.z);
        try {
            // The delay runs on the shared executor, and the block work then hops to the world's
            // own thread.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> world.execute(() -> {
                try { updateWireNeighbors(world, c); } catch (Exception ignored) {}
            }), 50L, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {}
    }

    /** Unregisters a position from every world's registry and engine. */
    void redUnregister(Vector3i pos) {
        if (pos == null) return;
        String key = posKey(pos);
        // The same key is removed from every world's map, so these coordinates vanish in all
        // worlds. Wire updates are scheduled only where something was actually removed.
        for (java.util.Map.Entry<String, ConcurrentHashMap<String, Vector3i>> e : redComponents.entrySet()) {
            if (e.getValue().remove(key) != null) {
                World w = redWorlds.get(e.getKey());
                if (w != null) scheduleWireNeighborUpdate(w, pos);
            }
        }
        // Every engine forgets the position, even engines of worlds that never registered it.
        for (RedstoneEngine eng : redEngines.values()) eng.forget(pos);
    }

    /** A door that is not one of our own 'Bluestone' blocks. */
    boolean isNativeDoor(BlockType bt) {
        if (bt == null) return false;
        String id = bt.getId();
        if (id == null || id.contains("Bluestone")) return false;
        try { return bt.isDoor(); } catch (Throwable t) { return false; }
    }

    /** Registers native doors next to the placed cell, or one conducting block further away.
     *  Runs on the world's thread and only reads loaded chunks. */
    void redDiscoverAdjacentDoors(World world, Vector3i placed) {
        world.execute(() -> {
            try {
                // If the placed cell's chunk is not loaded, nothing is searched at all.
                if (!chunkInMemory(world, placed.x, placed.z)) return;
                BlockType pbt = BlockAccess.getBlockType(world, placed);
                // A door placed on its own does not trigger discovery.
                if (isNativeDoor(pbt)) return;
                for (Vector3i n : getAdjacentPositions(placed)) {
                    if (!chunkInMemory(world, n.x, n.z)) continue;
                    BlockType nbt = BlockAccess.getBlockType(world, n);
                    if (isNativeDoor(nbt)) {
                        registerDoorCells(world, n);
                    } else if (conductsSignal(nbt)) {
                        // a conducting block between: look for doors on its other sides
                        for (Vector3i nn : getAdjacentPositions(n)) {
                            // Skipping the placed cell keeps the search from counting the starting
                            // point again.
                            if (nn.equals(placed) || !chunkInMemory(world, nn.x, nn.z)) continue;
                            if (isNativeDoor(BlockAccess.getBlockType(world, nn))) registerDoorCells(world, nn);
                        }
                    }
                }
            } catch (Exception ignored) {}
        });
    }

    /** A block that passes a signal on: not air/empty, not ours, not wood and not a door. */
    boolean conductsSignal(BlockType bt) {
        if (bt == null) return false;
        String id = bt.getId();
        if (id == null || id.isEmpty() || id.contains("Air") || id.contains("Empty") || id.contains("Bluestone")) return false;
        if (woodBlockIds.contains(cleanBlockId(id))) return false;
        // If isDoor throws, the block counts as conducting. isNativeDoor treats the same failure
        // as not a door, so the two stay consistent.
        try { return !bt.isDoor(); } catch (Throwable t) { return true; }
    }

    /**
     * Registers a door's base cell, and the cell above if it is a door too, as signal consumers,
     * then closes the door if nothing powers it.
     */
    void registerDoorCells(World world, Vector3i pos) {
        BlockPosition base = BlockAccess.getBaseBlock(world, new BlockPosition(pos.x, pos.y, pos.z));
        // If no base block is found, the given position is treated as the base.
        Vector3i basePos = base != null ? new Vector3i(base.x, base.y, base.z) : new Vector3i(pos.x, pos.y, pos.z);
        redRegisterDoorCell(world, basePos);
        Vector3i up = new Vector3i(basePos.x, basePos.y + 1, basePos.z);
        // Only the cell directly above the base is checked for a second door cell.
        if (isNativeDoor(BlockAccess.getBlockType(world, up))) redRegisterDoorCell(world, up);
        closeDoorIfUnpowered(world, basePos);
    }

    void redRegisterDoorCell(World world, Vector3i pos) {
        String wn = world.getName();
        redWorlds.putIfAbsent(wn, world);
        redComponents.computeIfAbsent(wn, k -> new ConcurrentHashMap<>()).put(posKey(pos), new Vector3i(pos.x, pos.y, pos.z));
        redEngineFor(world).markDirty(pos);
        try { updateWireNeighbors(world, pos); } catch (Exception ignored) {}
    }

    /**
     * Opens a closed door when powered and closes an open one when unpowered. The opening
     * direction prefers a free swing side, and one without entities in it; with no free side the
     * door is marked blocked.
     */
    void applyDoorSignal(World world, Vector3i pos, boolean powered) {
        try {
            BlockPosition bp = BlockAccess.getBaseBlock(world, new BlockPosition(pos.x, pos.y, pos.z));
            // Without a base block the caller's vector is used directly rather than a copy.
            Vector3i basePos = bp != null ? new Vector3i(bp.x, bp.y, bp.z) : pos;
            BlockType bt = BlockAccess.getBlockType(world, basePos);
            if (!isNativeDoor(bt)) return;
            String st = bt.getStateForBlock(bt);
            // Any state containing "Open" counts as open.
            boolean open = st != null && st.contains("Open");
            if (powered && !open) {
                // The signal source is looked up around the original position, not the base cell.
                String dir = determineDoorOpenState(world, basePos, findAdjacentDoorSignal(world, pos));
                // Any direction other than OpenDoorIn gets OpenDoorIn as its alternative.
                String alt = "OpenDoorIn".equals(dir) ? "OpenDoorOut" : "OpenDoorIn";
                boolean dirFree = doorSwingCellFree(world, basePos, dir);
                boolean altFree = doorSwingCellFree(world, basePos, alt);
                // The requested direction wins if its cell is free, otherwise the opposite one is
                // used. With neither free the door gets DoorBlocked and returns before any soft
                // blocks are broken.
                if (!dirFree) {
                    if (altFree) dir = alt;
                    else {
                        BlockAccess.setBlockInteractionState(world, basePos, bt, "DoorBlocked");
                        return;
                    }
                } else if (altFree && swingCellsHaveEntity(world, doorSwingCells(world, basePos, bt, dir))
                        && !swingCellsHaveEntity(world, doorSwingCells(world, basePos, bt, alt))) {
                    // both sides free: swing away from entities standing in the way
                    dir = alt;
                }
                // Soft blocks are broken only for the direction actually chosen, just before the
                // state change.
                breakSoftBlocksInDoorSwing(world, basePos, bt, dir);
                BlockAccess.setBlockInteractionState(world, basePos, bt, dir);
                BlockAccess.getBlockType(world, basePos);
            } else if (!powered && open) {
                BlockAccess.setBlockInteractionState(world, basePos, bt,
                        "OpenDoorIn".equals(st) ? "CloseDoorIn" : "CloseDoorOut");
            }
        } catch (Exception ignored) {}
    }

    /** Native check whether the door can swing into the given open state. */
    boolean doorSwingCellFree(World world, Vector3i base, String stateKey) {
        try {
            return DoorBlockUtils.canOpenDoor(world.getChunkStore(), base, stateKey);
        } catch (Throwable t) {
            // Any failure counts as blocked.
            return false;
        }
    }

    /** Cells of the door's hitbox in the given state, without the base column. Empty if the
     *  chunk is not loaded. */
    List<Vector3i> doorSwingCells(World world, Vector3i base, BlockType bt, String stateKey) {
        List<Vector3i> out = new ArrayList<>();
        try {
            BlockType target = bt.getBlockForState(stateKey);
            if (target == null) return out;
            BlockBoundingBoxes boxes = BlockBoundingBoxes.getAssetMap().getAsset(target.getHitboxTypeIndex());
            if (boxes == null) return out;
            if (BlockAccess.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(base.x, base.z)) == null) return out;
            int rotation = BlockAccess.getRotationIndex(world, base.x, base.y, base.z);
            FillerBlockUtil.forEachFillerBlock(boxes.get(rotation), (x, y, z) -> {
                // The whole base column (x 0, z 0, every y) is skipped, so the door's own cells
                // never count as swing cells.
                if (x == 0 && z == 0) return;
                out.add(new Vector3i(base.x + x, base.y + y, base.z + z));
            });
        } catch (Throwable ignored) {}
        return out;
    }

    /** Does a player or other entity stand in any of the given cells? */
    boolean swingCellsHaveEntity(World world, List<Vector3i> cells) {
        if (cells == null || cells.isEmpty()) return false;
        try {
            Store store = world.getEntityStore().getStore();
            Object[] types = {
                EntityModule.get().getPlayerSpatialResourceType(),
                EntityModule.get().getEntitySpatialResourceType(),
            };
            for (Object type : types) {
                SpatialStructure spatial = ((SpatialResource) store.getResource((ResourceType) type)).getSpatialStructure();
                for (Vector3i cell : cells) {
                    List<Ref> hits = new ArrayList<>();
                    // The spatial query casts a wide 2.0 radius around the cell centre, and the
                    // check below narrows it. A hit counts only within 0.8 horizontally, with feet
                    // above cell.y - 1.9 and below cell.y + 1.0. For cell y 64, an entity with
                    // feet at 62.5 counts, but one at 65 does not.
                    spatial.collect(new Vector3d(cell.x + 0.5, cell.y + 0.5, cell.z + 0.5), 2.0, hits);
                    for (Ref hit : hits) {
                        if (!hit.isValid()) continue;
                        TransformComponent transform = (TransformComponent) store.getComponent(hit, TransformComponent.getComponentType());
                        if (transform == null) continue;
                        Vector3d p = transform.getPosition();
                        if (Math.abs(p.x - (cell.x + 0.5)) < 0.8
                                && Math.abs(p.z - (cell.z + 0.5)) < 0.8
                                && p.y > cell.y - 1.9 && p.y < cell.y + 1.0) return true;
                    }
                }
            }
        } catch (Exception ignored) {
            // A failed lookup reads as no entity, so the door may then swing into that side.
            return false;
        }
        return false;
    }

    /** Breaks non-solid blocks (material Empty, e.g. plants) in the door's swing space with drops. */
    void breakSoftBlocksInDoorSwing(World world, Vector3i base, BlockType bt, String stateKey) {
        try {
            BlockType target = bt.getBlockForState(stateKey);
            if (target == null) return;
            BlockBoundingBoxes boxes = BlockBoundingBoxes.getAssetMap().getAsset(target.getHitboxTypeIndex());
            if (boxes == null) return;
            if (BlockAccess.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(base.x, base.z)) == null) return;
            int rotation = BlockAccess.getRotationIndex(world, base.x, base.y, base.z);
            List<Vector3i> soft = new ArrayList<>();
            FillerBlockUtil.forEachFillerBlock(boxes.get(rotation), (x, y, z) -> {
                // Only the origin cell is skipped here, unlike doorSwingCells, which skips the
                // whole base column.
                if (x == 0 && y == 0 && z == 0) return;
                Vector3i cell = new Vector3i(base.x + x, base.y + y, base.z + z);
                BlockType cbt = BlockAccess.getBlockType(world, cell);
                if (cbt == null || cbt == BlockType.EMPTY) return;
                String id = cbt.getId();
                if (id == null || id.isEmpty() || id.contains("Empty") || id.contains("Air")) return;
                // Only material Empty is broken. Air and empty ids were already skipped above and
                // produce no drops.
                if (cbt.getMaterial() == BlockMaterial.Empty) soft.add(cell);
            });
            // Cells are collected first and destroyed after the hitbox walk, so the walk never
            // reads blocks it has just broken.
            for (Vector3i cell : soft) destroyBlockWithDrops(world, cell);
        } catch (Throwable ignored) {}
    }

    /** Closes an open door when neither its cell nor a door cell above it has a powered neighbor. */
    void closeDoorIfUnpowered(World world, Vector3i pos) {
        try {
            BlockType bt = BlockAccess.getBlockType(world, pos);
            if (!isNativeDoor(bt)) return;
            String st = bt.getStateForBlock(bt);
            if (st == null || !st.contains("Open")) return;
            // A powered neighbor on either door cell keeps the door open.
            if (findAdjacentDoorSignal(world, pos) != null) return;
            Vector3i up = new Vector3i(pos.x, pos.y + 1, pos.z);
            if (isNativeDoor(BlockAccess.getBlockType(world, up)) && findAdjacentDoorSignal(world, up) != null) return;
            BlockAccess.setBlockInteractionState(world, pos, bt,
                    "OpenDoorIn".equals(st) ? "CloseDoorIn" : "CloseDoorOut");
        } catch (Exception ignored) {}
    }

    /** Is a registered component next to the door's two cells, directly or through one conducting block? */
    boolean doorHasRegisteredNeighbor(World world, Vector3i pos) {
        ConcurrentHashMap<String, Vector3i> m = redComponents.get(world.getName());
        // Without registered components, this returns before any block is read.
        if (m == null || m.isEmpty()) return false;
        BlockPosition base = BlockAccess.getBaseBlock(world, new BlockPosition(pos.x, pos.y, pos.z));
        Vector3i basePos = base != null ? new Vector3i(base.x, base.y, base.z) : new Vector3i(pos.x, pos.y, pos.z);
        Vector3i up = new Vector3i(basePos.x, basePos.y + 1, basePos.z);
        Vector3i[] cells = {basePos, up};
        for (Vector3i cell : cells) {
            for (Vector3i n : getAdjacentPositions(cell)) {
                // The direct pass reads only the map and touches no chunks.
                if (m.containsKey(posKey(n))) return true;
            }
        }
        for (Vector3i cell : cells) {
            for (Vector3i n : getAdjacentPositions(cell)) {
                // The second pass reads blocks only in loaded chunks, and only through conducting
                // ones.
                if (!chunkInMemory(world, n.x, n.z) || !conductsSignal(BlockAccess.getBlockType(world, n))) continue;
                for (Vector3i nn : getAdjacentPositions(n)) {
                    // The door's own two cells are excluded so it does not find itself.
                    if (!nn.equals(basePos) && !nn.equals(up) && m.containsKey(posKey(nn))) return true;
                }
            }
        }
        return false;
    }

    /** Unregisters a door cell once neither a door nor one of our blocks stands there. */
    void redForgetDoorCellIfGone(World world, Vector3i pos) {
        try {
            BlockType bt = BlockAccess.getBlockType(world, pos);
            String id = bt != null ? bt.getId() : null;
            // One of our blocks now standing here keeps the registration.
            if (id != null && id.contains("Bluestone")) return;
            if (isNativeDoor(bt)) return;
            redUnregister(world, pos);
        } catch (Exception ignored) {}
    }

    /** First neighbor of a position that currently emits a signal, or null. */
    Vector3i findAdjacentDoorSignal(World world, Vector3i pos) {
        // The first match in getAdjacentPositions order is returned; later powered neighbors are
        // not examined.
        for (Vector3i n : getAdjacentPositions(pos)) {
            BlockType bt = BlockAccess.getBlockType(world, n);
            if (bt == null) continue;
            String id = bt.getId();
            if (id == null) continue;
            String st = bt.getStateForBlock(bt);
            if (st == null) continue;
            if (id.contains("BluestoneWire")) {
                if (isWirePoweredState(st)) return n;
            } else {
                if ((id.contains("BluestoneRepeater") || id.contains("BluestonePulse")
                        || id.contains("BluestoneComparator") || id.contains("BluestonePressurePlate"))
                        && st.contains("Open")) return n;
                if (id.contains("BluestoneDaylightSensor") && st.contains("On")) return n;
                // A torch counts as emitting while its state contains "Close", the opposite of the
                // Open checks above.
                if (id.contains("BluestoneTorch") && st.contains("Close")) return n;
                if ((id.contains("BluestoneLever") || id.contains("BluestoneButton"))
                        && st.contains("Pressed")) return n;
            }
        }
        return null;
    }

}
