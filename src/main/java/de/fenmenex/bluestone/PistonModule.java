/*
 * Implements regular and sticky pistons on top of the shared plugin state. activatePiston and
 * activateStickyPiston read the signal from pistonHasSignal and retract through
 * retractPistonVisual when unpowered. Otherwise they scan the column ahead with classifyPush,
 * gather honey-dragged cells through collectHoneyExtras, shove entities, move the blocks and place
 * the head with extendPistonVisual. On retraction a sticky piston schedules retractStickyPiston
 * after PISTON_DELAY_MS on the world thread, which pulls the block two cells ahead back into the
 * head cell. Owner map, lamp and power block registries, support and signal refresh all live in
 * the plugin. Every moved block goes through setMovedBlock, then the source is emptied, then
 * onBluestoneBlockMoved runs, in that order.
 */
package de.fenmenex.bluestone;

import com.hypixel.hytale.builtin.crafting.component.ProcessingBenchBlock;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * The piston family (regular and sticky): the piston head, push/pull
 * activation, the honey block verbund, and nudging entities in the path.
 * Holds no block state of its own; shared maps and helpers live in the plugin.
 */
final class PistonModule {

    /**
     * Shared plugin instance that supplies block helpers, sensors, registries and the owner map;
     * every side effect beyond raw block writes is routed through it.
     */
    private final FenmenexBluestone plugin;

    PistonModule(FenmenexBluestone plugin) {
        this.plugin = plugin;
    }

    // ========== Piston head ==========

    String pistonHeadId(String pistonTypeId, Vector3i direction) {
        // Sticky is chosen by substring, so every id containing BluestoneStickyPiston, Up and Down
        // variants included, gets the sticky head, while a null id falls back to the regular head;
        // the suffix comes from the plugin's mapping of the direction vector.
        String prefix = (pistonTypeId != null && pistonTypeId.contains("BluestoneStickyPiston"))
            ? "BluestoneStickyPistonHead_"
            : "BluestonePistonHead_";
        return prefix + plugin.pistonHeadSuffix(direction);
    }

    // ========== Piston Verlaengerung / Einziehen ==========

    void extendPistonVisual(World world, Vector3i piston, Vector3i direction, BlockType basePistonType) {
        // Sets the piston to its Extended interaction state before the head is placed; any
        // exception is swallowed so the retract check at the end is still scheduled.
        try {
            WorldBlocks.setBlockInteractionState(world, piston, basePistonType, "Extended");
            plugin.sensors.observerCheckCells(world, piston);
            Vector3i head = new Vector3i(piston.x + direction.x, piston.y + direction.y, piston.z + direction.z);
            // When pistonCellFree reports the front cell occupied, the head is skipped rather than
            // overwriting the block, so the piston can show Extended without a head.
            if (plugin.pistonCellFree(world, head)) {
                String headId = pistonHeadId(basePistonType.getId(), direction);
                WorldBlocks.setBlock(world, head.x, head.y, head.z, headId, FenmenexBluestone.NO_BREAK_PARTICLES);
                // Observers near the new head are notified, and support is refreshed for the head
                // cell so blocks resting on or against it are rechecked.
                plugin.sensors.observerCheckCells(world, head);
                plugin.refreshSupport(world, head);
            }
        } catch (Exception ignored) {}
        // Runs outside the try so it happens even when placing the head failed; a fresh copy of
        // the position is handed to the scheduler so later changes to the caller's vector cannot
        // affect the check.
        plugin.schedulePistonRetractCheck(world, new Vector3i(piston.x, piston.y, piston.z));
    }

    /**
     * A piston is powered by the engine, by a powered neighbouring wire or by
     * an open neighbouring repeater.
     */
    boolean pistonHasSignal(World world, Vector3i piston) {
        // Engine power short-circuits the neighbour scan.
        if (plugin.engineConsumerPowered(world, piston)) {
            return true;
        }
        Vector3i[] neighbors = plugin.getAdjacentPositions(piston);
        for (Vector3i neighbor : neighbors) {
            BlockType type = WorldBlocks.getBlockType(world, neighbor);
            if (type == null) continue;
            String typeId = type.getId();
            if (typeId == null) continue;
            // The state is read from the block type itself, so the decision follows the variant
            // state encoded in the type.
            String blockState = type.getStateForBlock(type);

            // Only wires and repeaters are tested, by id substring; any other neighbour, such as a
            // lamp or a power block, never powers the piston through this scan.
            if (typeId.contains("BluestoneWire")) {
                if (FenmenexBluestone.isWirePoweredState(blockState)) return true;
                continue;
            }
            if (typeId.contains("BluestoneRepeater")) {
                // A repeater counts only when its state name contains Open; a null state counts as
                // closed.
                if (blockState != null && blockState.contains("Open")) return true;
                continue;
            }
        }
        return false;
    }

    /**
     * The direction is resolved by the plugin from the piston and its id, and the head is removed
     * before the state is reset, so the head cell is cleared even if setting the state fails.
     */
    void retractPistonVisual(World world, Vector3i piston, BlockType basePistonType, String basePistonTypeId) {
        Vector3i direction = plugin.anyPistonDir(world, piston, basePistonTypeId);

        plugin.removePistonHead(world, piston, direction, basePistonTypeId);

        try {
            WorldBlocks.setBlockInteractionState(world, piston, basePistonType, "default");
        } catch (Exception ignored) {}
        plugin.sensors.observerCheckCells(world, piston);

        // Sticky pistons pull their attached block shortly after retracting.
        if (basePistonTypeId != null && basePistonTypeId.contains("BluestoneStickyPiston")) {
            // Copy of the position captured by the delayed task.
            Vector3i pistonPos = new Vector3i(piston.x, piston.y, piston.z);
            // The pull waits PISTON_DELAY_MS on the shared scheduler and is then handed to
            // world.execute so the block changes run on the world thread; retractStickyPiston
            // re-reads the piston, so extending again during the delay cancels the pull.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                world.execute(() -> retractStickyPiston(world, pistonPos));
            }, FenmenexBluestone.PISTON_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Outcome for a block in a piston's path: NORMAL is moved, DESTROY is broken with drops and
     * ends the column, BLOCK cancels the whole activation.
     */
    enum PushReaction { NORMAL, DESTROY, BLOCK }

    boolean isHoneyBlockId(String typeId) {
        return typeId != null && typeId.contains("FenmenexHoneyBlock");
    }

    /** Key for one block cell. */
    static String cellKey(int x, int y, int z) {
        // Joins the coordinates with commas, e.g. (3,-1,7) becomes "3,-1,7"; these strings serve
        // as set keys for visited and moving cells.
        return x + "," + y + "," + z;
    }

    /**
     * Collects the extra cells that honey blocks in the pushed column drag along:
     * a flood fill over the six faces of every honey cell, taking any pushable
     * non-air block.
     *
     * @param cells the cells moved by the piston
     * @param direction the move direction
     * @return the extra cells; empty when the column holds no honey;
     *         null when the verbund exceeds 12 cells or cannot move
     */
    List<Vector3i> collectHoneyExtras(World world, Vector3i piston, Vector3i direction,
        List<Vector3i> cells) {
        // A first pass only detects honey, so a honey-free push returns the empty list without
        // building any search structures.
        boolean hasHoney = false;
        for (Vector3i cell : cells) {
            BlockType type = WorldBlocks.getBlockType(world, cell);
            if (type != null && isHoneyBlockId(type.getId())) {
                hasHoney = true;
                break;
            }
        }
        if (!hasHoney) {
            return Collections.emptyList();
        }

        // movers holds every cell that will move (pushed column plus extras) and doubles as the
        // visited set; frontier holds honey cells whose six neighbours still need checking.
        Set<String> movers = new HashSet<>();
        Deque<Vector3i> frontier = new ArrayDeque<>();
        for (Vector3i cell : cells) {
            movers.add(cellKey(cell.x, cell.y, cell.z));
            BlockType type = WorldBlocks.getBlockType(world, cell);
            if (type != null && isHoneyBlockId(type.getId())) {
                frontier.add(cell);
            }
        }
        // The piston cell is excluded so a honey block touching the piston never drags the piston
        // itself.
        String pistonKey = cellKey(piston.x, piston.y, piston.z);
        List<Vector3i> extras = new ArrayList<>();
        int[][] faces = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        while (!frontier.isEmpty()) {
            Vector3i cur = frontier.poll();
            for (int[] n : faces) {
                Vector3i next = new Vector3i(cur.x + n[0], cur.y + n[1], cur.z + n[2]);
                String key = cellKey(next.x, next.y, next.z);
                // Cells already moving or the piston cell are skipped, which also keeps the flood
                // fill from revisiting cells.
                if (movers.contains(key) || key.equals(pistonKey)) {
                    continue;
                }
                BlockType type = WorldBlocks.getBlockType(world, next);
                if (type == null) {
                    continue;
                }
                String typeId = type.getId();
                // Air, empty and blank ids are gaps, not movers, and stop the spread in that
                // direction.
                if (typeId == null || typeId.contains("Air") || typeId.contains("Empty") || typeId.isEmpty()) {
                    continue;
                }
                // Heads and any block classifyPush would not move normally are left behind instead
                // of failing the push; only the size limit and the destination check below can
                // cancel.
                if (typeId.contains("PistonHead")
                    || classifyPush(type) != PushReaction.NORMAL) {
                    continue;
                }
                movers.add(key);
                extras.add(next);
                // The limit covers column plus extras together; e.g. with a limit of 12, a
                // 10-block column that gathers a third extra reaches 13 and the whole push is
                // refused with null.
                if (cells.size() + extras.size() > FenmenexBluestone.MAX_PISTON_PUSH) {
                    return null;
                }
                // Only honey spreads further; a non-honey neighbour moves along but does not drag
                // its own neighbours.
                if (isHoneyBlockId(typeId)) {
                    frontier.add(next);
                }
            }
        }

        // Every extra cell needs a free destination that is not the piston itself.
        for (Vector3i extra : extras) {
            // A destination already in movers is accepted because the block currently there moves
            // away in the same step; any other destination must be air or empty and pass
            // canMoveBlock.
            Vector3i dest = new Vector3i(extra.x + direction.x, extra.y + direction.y,
                extra.z + direction.z);
            String destKey = cellKey(dest.x, dest.y, dest.z);
            if (movers.contains(destKey)) {
                continue;
            }
            // Dragging an extra into the piston cell would overwrite the piston, so the push is
            // refused.
            if (destKey.equals(pistonKey)) {
                return null;
            }
            BlockType type = WorldBlocks.getBlockType(world, dest);
            String typeId = type != null ? type.getId() : null;
            boolean free = typeId == null || typeId.contains("Air") || typeId.contains("Empty") || typeId.isEmpty();
            if (!free) {
                return null;
            }
            if (!plugin.canMoveBlock(world, piston, dest)) {
                return null;
            }
        }
        return extras;
    }

    /**
     * Moves the pushed cells together with the honey extras by one step,
     * the cells farthest along the direction first.
     */
    void moveVerbund(World world, List<Vector3i> pushed, List<Vector3i> extras,
        Vector3i direction) {
        // Sorting by the dot product with the direction puts the leading cells first, e.g. for
        // direction (1,0,0) cells at x=5, 4, 3 move in that order, so each block lands in a cell
        // already vacated and nothing is overwritten.
        List<Vector3i> allCells = new ArrayList<>(pushed);
        allCells.addAll(extras);
        allCells.sort((p, q) -> Integer.compare(q.x * direction.x + q.y * direction.y + q.z * direction.z,
            p.x * direction.x + p.y * direction.y + p.z * direction.z));

        // Shove entities out of the cells the extras move into.
        for (Vector3i extra : extras) {
            Vector3i dest = new Vector3i(extra.x + direction.x, extra.y + direction.y,
                extra.z + direction.z);
            // Only the extras' destinations are shoved here; the pushing callers shove the
            // column's path with pushEntitiesInPath beforehand.
            shoveCellEntities(world, dest, direction);
        }

        for (Vector3i cell : allCells) {
            Vector3i dest = new Vector3i(cell.x + direction.x, cell.y + direction.y, cell.z + direction.z);
            BlockType type = WorldBlocks.getBlockType(world, cell);
            // Cells whose type or id cannot be read are skipped and stay in place.
            if (type == null) continue;
            String typeId = type.getId();
            if (typeId == null) continue;

            // The destination is written before the source is emptied, and the bookkeeping runs
            // after both writes so observers and registries see the final layout.
            setMovedBlock(world, cell, dest, typeId);
            WorldBlocks.setBlock(world, cell.x, cell.y, cell.z, "Empty", FenmenexBluestone.NO_BREAK_PARTICLES);
            onBluestoneBlockMoved(world, cell, dest, typeId);

            // Both cells get support and signal refresh, since one gained a block and the other
            // lost one.
            plugin.refreshSupport(world, dest);
            plugin.refreshSupport(world, cell);
            plugin.redTouchPlain(world, dest);
            plugin.redTouchPlain(world, cell);
        }
    }

    /**
     * Copies the block at source to dest, keeping its rotation where possible; emptying the source
     * is left to the caller.
     */
    void setMovedBlock(World world, Vector3i source, Vector3i dest, String typeId) {
        // Carry the source rotation over when the block is rotated.
        int rotationIndex = 0;
        // A failure reading the rotation leaves index 0, which takes the plain write at the end.
        try { rotationIndex = FenmenexBluestone.rotationIndexAt(world, source.x, source.y, source.z); } catch (Exception ignored) {}
        if (rotationIndex != 0) {
            try {
                int typeIndex = BlockType.getAssetMap().getIndex(typeId);
                WorldChunk chunk = WorldBlocks.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(dest.x, dest.z));
                // Integer.MIN_VALUE from getIndex marks an unknown id; the rotated write also
                // needs the destination chunk in memory, and otherwise falls through to the
                // unrotated write.
                if (typeIndex != Integer.MIN_VALUE && chunk != null) {
                    BlockType blockType = BlockType.getAssetMap().getAsset(typeIndex);
                    if (blockType != null) {
                        WorldBlocks.setBlock(world, dest.x, dest.y, dest.z, typeIndex, blockType, rotationIndex, 0, FenmenexBluestone.NO_BREAK_PARTICLES);
                        return;
                    }
                }
            } catch (Exception ignored) {}
        }
        // Fallback for unrotated blocks or any failure above; the block lands in its default
        // orientation.
        WorldBlocks.setBlock(world, dest.x, dest.y, dest.z, typeId, FenmenexBluestone.NO_BREAK_PARTICLES);
    }

    /** Shoves entities and players standing in one cell by the direction. */
    void shoveCellEntities(World world, Vector3i cell, Vector3i direction) {
        // Returns early when the world has no players, so in that case no entities are shoved
        // either.
        if (world.getPlayerCount() <= 0) {
            return;
        }
        try {
            Vector3d min = new Vector3d(cell.x, cell.y, cell.z);
            // The box is one cell wide and two cells tall from the cell's floor, e.g. cell
            // (4,10,4) gives (4,10,4) to (5,12,5), so entities whose position is in the cell or
            // the one above it are caught.
            Vector3d max = new Vector3d(cell.x + 1, cell.y + 2, cell.z + 1);
            Store<EntityStore> store = world.getEntityStore().getStore();
            SpatialResource<Ref<EntityStore>, EntityStore> spatial =
                store.getResource(EntityModule.get().getEntitySpatialResourceType());
            // Non-player entities have their transform moved directly, while players are moved
            // through a teleport in shovePlayersBox.
            shoveBox(store, spatial, min, max, direction);
            SpatialResource<Ref<EntityStore>, EntityStore> playerSpatial =
                store.getResource(EntityModule.get().getPlayerSpatialResourceType());
            shovePlayersBox(world, store, playerSpatial, min, max, direction);
        } catch (Throwable ignored) {}
    }

    /**
     * Checks run in priority order: bedrock, immovable Bluestone and containers block first, so a
     * container that is also a door still blocks; soil is forced to NORMAL before the farming and
     * soft-gathering checks that would otherwise destroy it. A null type or id counts as NORMAL.
     */
    PushReaction classifyPush(BlockType type) {
        if (type == null) return PushReaction.NORMAL;
        String id = type.getId();
        if (id == null) return PushReaction.NORMAL;
        if (id.contains("Rock_Bedrock")) return PushReaction.BLOCK;
        if (isPistonImmovableBluestone(id)) return PushReaction.BLOCK;
        if (isContainerBlock(type)) return PushReaction.BLOCK;
        if (plugin.isNativeDoor(type)) return PushReaction.DESTROY;
        if (plugin.isSoilBlock(type)) return PushReaction.NORMAL;
        if (type.getFarming() != null) return PushReaction.DESTROY;
        if (type.getGathering() != null && type.getGathering().getSoft() != null) return PushReaction.DESTROY;
        return PushReaction.NORMAL;
    }

    /** Bluestone blocks stay put, except lamps and power blocks. */
    boolean isPistonImmovableBluestone(String typeId) {
        // Any id containing Bluestone blocks the push, pistons, wires and repeaters included; e.g.
        // BluestoneWire gives true, BluestoneLamp and BluestonePowerBlock give false.
        if (typeId == null) {
            return false;
        }
        return typeId.contains("Bluestone")
            && !typeId.contains("BluestoneLamp")
            && !typeId.contains("BluestonePowerBlock");
    }

    /**
     * Updates observers and moves the owner entry and the lamp or power block
     * registration along with a moved Bluestone block.
     */
    void onBluestoneBlockMoved(World world, Vector3i source, Vector3i dest, String typeId) {
        // Observers around both cells are notified for every moved block, before the Bluestone
        // filter below.
        plugin.sensors.observerCheckCells(world, source, dest);
        if (typeId == null || !typeId.contains("Bluestone")) return;
        try {
            // The owner entry follows the block: it is removed under the source key, stored under
            // the destination key, and the owners are flagged as changed.
            UUID owner = plugin.blockOwnerMap.remove(FenmenexBluestone.posKey(source));
            if (owner != null) {
                plugin.blockOwnerMap.put(FenmenexBluestone.posKey(dest), owner);
                plugin.blockOwnersDirty = true;
            }
            // Lamps are unregistered at the old position and registered at the new one, both as an
            // autonomous block and as a lamp; power blocks move their registration the same way.
            if (typeId.contains("BluestoneLamp")) {
                plugin.unregisterLamp(source, world);
                                plugin.registerAutonomousBlock("lamp", world, dest, "BluestoneLamp", null);
                plugin.registerLamp(world, dest);
            } else if (typeId.contains("BluestonePowerBlock")) {
                                plugin.unregisterPowerBlock(world, source);
                plugin.registerPowerBlock(world, dest);
            }
        } catch (Exception ignored) {}
    }

    /** Benches and blocks with an item container or processing bench component. */
    boolean isContainerBlock(BlockType type) {
        // Benches count as containers without any component lookup.
        if (type.getBench() != null) {
            return true;
        }
        Holder blockEntity = type.getBlockEntity();
        if (blockEntity == null) {
            return false;
        }
        // Component lookups may throw; any failure is treated as not a container, so the block
        // stays pushable.
        try {
            return blockEntity.getComponent(ItemContainerBlock.getComponentType()) != null
                || blockEntity.getComponent(ProcessingBenchBlock.getComponentType()) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ========== Entity-Pushing ==========

    /**
     * Shoves entities and players in the cells the extending piston moves into
     * (head cell up to the last pushed block's destination).
     */
    void pushEntitiesInPath(World world, Vector3i piston, Vector3i direction, int pushCount) {
        // Same early return as shoveCellEntities when the world has no players.
        if (world.getPlayerCount() <= 0) {
            return;
        }
        try {
            Vector3i firstDest = new Vector3i(piston.x + direction.x, piston.y + direction.y,
                piston.z + direction.z);
            // lastDest is the cell the farthest pushed block moves into; e.g. piston at x=0 facing
            // +x with pushCount 2 gives firstDest x=1 and lastDest x=3, so the box spans x 1 to 4.
            Vector3i lastDest = new Vector3i(piston.x + direction.x * (pushCount + 1), piston.y + direction.y
                * (pushCount + 1), piston.z + direction.z * (pushCount + 1));
            Vector3d min = new Vector3d(Math.min(firstDest.x, lastDest.x), Math.min(firstDest.y, lastDest.y),
                Math.min(firstDest.z, lastDest.z));
            // Min and max make negative directions work, and the box reaches two blocks up to
            // catch standing entities.
            Vector3d max = new Vector3d(Math.max(firstDest.x, lastDest.x) + 1, Math.max(firstDest.y, lastDest.y) + 2,
                Math.max(firstDest.z, lastDest.z) + 1);

            Store<EntityStore> store = world.getEntityStore().getStore();
            SpatialResource<Ref<EntityStore>, EntityStore> spatial =
                store.getResource(EntityModule.get().getEntitySpatialResourceType());
            shoveBox(store, spatial, min, max, direction);
            // Players are looked up through their own spatial resource.
            SpatialResource<Ref<EntityStore>, EntityStore> playerSpatial =
                store.getResource(EntityModule.get().getPlayerSpatialResourceType());
            shovePlayersBox(world, store, playerSpatial, min, max, direction);
        } catch (Throwable t) {}
    }

    /** Moves every entity in the box by the offset and stops its velocity. */
    void shoveBox(Store<EntityStore> store, SpatialResource<Ref<EntityStore>, EntityStore> spatial, Vector3d min, Vector3d max, Vector3i offset) {
        // Without a spatial resource there is nothing to look up.
        if (spatial == null) {
            return;
        }
        // collectBox fills the thread-local list, which is copied before the loop so the loop
        // works on its own snapshot of the results.
        List<Ref<EntityStore>> results = SpatialResource.getThreadLocalReferenceList();
        spatial.getSpatialStructure().collectBox(min, max, results);
        if (results.isEmpty()) {
            return;
        }
        for (Ref<EntityStore> ref : new ArrayList<>(results)) {
            if (ref == null || !ref.isValid()) {
                continue;
            }
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (transform == null) {
                continue;
            }
            Vector3d position = transform.getPosition();
            // The entity jumps one block per direction unit, and its velocity is zeroed so earlier
            // motion does not carry on after the shove.
            transform.setPosition(new Vector3d(position.x + offset.x, position.y + offset.y, position.z + offset.z));
            Velocity velocity = store.getComponent(ref, Velocity.getComponentType());
            if (velocity != null) {
                velocity.setZero();
            }
        }
    }

    /** Teleports every player in the box by the offset on the world thread. */
    void shovePlayersBox(World world, Store<EntityStore> store, SpatialResource<Ref<EntityStore>, EntityStore> spatial, Vector3d min, Vector3d max, Vector3i offset) {
        // Without a spatial resource there is nothing to look up.
        if (spatial == null) {
            return;
        }
        List<Ref<EntityStore>> results = SpatialResource.getThreadLocalReferenceList();
        spatial.getSpatialStructure().collectBox(min, max, results);
        if (results.isEmpty()) {
            return;
        }
        for (Ref<EntityStore> ref : new ArrayList<>(results)) {
            if (ref == null || !ref.isValid()) {
                continue;
            }
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (transform == null) {
                continue;
            }
            Vector3d position = transform.getPosition();
            // The current rotation is reused so the teleport moves the player without turning
            // them.
            Rotation3f rotation = transform.getRotation();
            // The target is computed now from the position at shove time and captured by the
            // deferred task.
            Vector3d nextPosition = new Vector3d(position.x + offset.x, position.y + offset.y, position.z + offset.z);
            // The Teleport component is added in a later world task, which re-checks the ref
            // because the player may no longer be valid by then.
            world.execute(() -> {
                try {
                    if (ref == null || !ref.isValid()) {
                        return;
                    }
                    world.getEntityStore().getStore().addComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(nextPosition, rotation));
                } catch (Throwable ignored) {}
            });
        }
    }

    // ========== Kolben Ausdehnung ==========

    void activatePiston(World world, Vector3i piston) {
        // Entry point for a regular piston update: it retracts, does nothing or extends, based on
        // the signal and the current state.
        BlockType pistonType = WorldBlocks.getBlockType(world, piston);
        if (pistonType == null) return;
        String basePistonTypeId = pistonType.getId();
        // Head blocks are ignored, so an update aimed at a head cell never acts as a piston.
        if (basePistonTypeId == null || basePistonTypeId.contains("PistonHead")) return;

        boolean hasSignal = pistonHasSignal(world, piston);
        String state = pistonType.getStateForBlock(pistonType);
        boolean extended = state != null && state.contains("Extended");

        // Unpowered: retract only if currently extended. Powered and already extended: nothing to
        // do.
        if (!hasSignal) {
            if (extended) {
                retractPistonVisual(world, piston, pistonType, basePistonTypeId);
            }
            return;
        }

        if (extended) return;

        // Kolben Richtung
        Vector3i direction;
        // Up and Down variants are fixed by id; all other pistons take their horizontal direction
        // from the yaw of their block rotation.
        if (basePistonTypeId.contains("BluestonePistonUp")) {
            direction = new Vector3i(0, 1, 0);
        } else if (basePistonTypeId.contains("BluestonePistonDown")) {
            direction = new Vector3i(0, -1, 0);
        } else {
            int rotation = FenmenexBluestone.rotationIndexAt(world, piston.x, piston.y, piston.z);
            RotationTuple rotationTuple = RotationTuple.get(rotation);
            direction = plugin.getDirectionVector(rotationTuple.yaw());
        }

        // pushCount counts blocks to move, and destroyCell marks a DESTROY block that ends the
        // column and is broken instead of moved.
        int pushCount = 0;
        Vector3i destroyCell = null;
        Vector3i checkPos = new Vector3i(piston.x + direction.x, piston.y + direction.y, piston.z + direction.z);
        // At most 12 blocks are pushed.

        // Runs MAX_PISTON_PUSH + 1 times so that a thirteenth solid block is still seen: pushCount then
        // becomes 13, and the piston refuses to extend instead of pushing a partial column.
        for (int i = 0; i < FenmenexBluestone.MAX_PISTON_PUSH + 1; i++) {
            BlockType checkType = WorldBlocks.getBlockType(world, checkPos);
            if (checkType == null) break;
            String checkId = checkType.getId();
            if (checkId == null || checkId.contains("Air") || checkId.contains("Empty") || checkId.isEmpty()) break;

            if (checkId.contains("PistonHead")) {
                // Only this piston's own head directly in front is allowed.
                if (i == 0 && checkId.equals(pistonHeadId(basePistonTypeId, direction))) {
                    break;
                }
                // Any other head, or this piston's own head further along, cancels the extension.
                return;
            }

            // Classify by the base block of multi-block cells.
            BlockPosition checkBase = WorldBlocks.getBaseBlock(world, new BlockPosition(checkPos.x, checkPos.y, checkPos.z));
            Vector3i checkBaseV = checkBase != null
                ? new Vector3i(checkBase.x, checkBase.y, checkBase.z)
                : new Vector3i(checkPos.x, checkPos.y, checkPos.z);
            PushReaction reaction = classifyPush(WorldBlocks.getBlockType(world, checkBaseV));
            if (reaction == PushReaction.BLOCK) {
                return;
            }
            if (reaction == PushReaction.DESTROY) {
                destroyCell = checkBaseV;
                break;
            }
            pushCount++;
            if (pushCount > FenmenexBluestone.MAX_PISTON_PUSH) return;

            checkPos = new Vector3i(checkPos.x + direction.x, checkPos.y + direction.y, checkPos.z + direction.z);
        }

        // The cell just past the column must pass canMoveBlock; with pushCount 3 that is piston +
        // 4*direction, and with pushCount 0 and a destroy block it is the destroy cell itself. An
        // empty path skips this check.
        if (pushCount > 0 || destroyCell != null) {
            Vector3i blocker = new Vector3i(piston.x + direction.x * (pushCount + 1),
                piston.y + direction.y * (pushCount + 1),
                piston.z + direction.z * (pushCount + 1));
            if (!plugin.canMoveBlock(world, piston, blocker)) {
                return;
            }
        }

        // Honey blocks in the column may drag extra cells along.
        List<Vector3i> pushedCells = new ArrayList<>();
        // Pushed cells are listed nearest first, at 1 to pushCount steps ahead of the piston.
        for (int i = 1; i <= pushCount; i++) {
            pushedCells.add(new Vector3i(piston.x + direction.x * i, piston.y + direction.y * i, piston.z + direction.z * i));
        }
        List<Vector3i> extras = pushCount > 0
            ? collectHoneyExtras(world, piston, direction, pushedCells)
            : Collections.emptyList();
        // null means honey dragged too many cells or an extra has no free destination; the piston
        // stays retracted and no block has been changed yet.
        if (extras == null) {
            return;
        }

        // Destruction waits until every check has passed, so a refused push never breaks a block.
        if (destroyCell != null) {
            plugin.destroyBlockWithDrops(world, destroyCell);
        }
        pushEntitiesInPath(world, piston, direction, pushCount);

        // An empty path, or one holding only the destroyed block, just places the head.
        if (pushCount == 0) {
            extendPistonVisual(world, piston, direction, pistonType);
            return;
        }

        if (extras.isEmpty()) {
            // Move the column front to back.
            for (int i = pushCount; i >= 1; i--) {
                // Iterating from the farthest block backwards means each destination was emptied
                // by the previous step; with pushCount 2, cell 2 moves to 3 first, then cell 1 to
                // 2.
                Vector3i pushCell = new Vector3i(piston.x + direction.x * i, piston.y + direction.y * i, piston.z + direction.z * i);
                Vector3i destCell = new Vector3i(piston.x + direction.x * (i + 1), piston.y + direction.y * (i + 1), piston.z + direction.z * (i + 1));

                BlockType checkType = WorldBlocks.getBlockType(world, pushCell);
                if (checkType == null) continue;
                String checkId = checkType.getId();
                if (checkId == null) continue;

                setMovedBlock(world, pushCell, destCell, checkId);
                WorldBlocks.setBlock(world, pushCell.x, pushCell.y, pushCell.z, "Empty", FenmenexBluestone.NO_BREAK_PARTICLES);

                onBluestoneBlockMoved(world, pushCell, destCell, checkId);

                plugin.refreshSupport(world, destCell);
                plugin.refreshSupport(world, pushCell);
                plugin.redTouchPlain(world, destCell);
                plugin.redTouchPlain(world, pushCell);
            }
        } else {
            // With honey extras, moveVerbund orders the column and the extras together.
            moveVerbund(world, pushedCells, extras, direction);
        }

        // The head goes last, into the cell freed by the nearest pushed block.
        extendPistonVisual(world, piston, direction, pistonType);
    }

    // ========== Klebekolben-Ausdehnung ==========

    /** Extends a sticky piston; pushing works like a regular piston. */
    void activateStickyPiston(World world, Vector3i piston) {
        // Same checks and move order as activatePiston; only the direction is resolved through
        // getStickyPistonDirection.
        BlockType pistonType = WorldBlocks.getBlockType(world, piston);
        if (pistonType == null) return;
        String pistonId = pistonType.getId();
        if (pistonId == null || pistonId.contains("PistonHead")) return;

        boolean hasSignal = pistonHasSignal(world, piston);
        String state = pistonType.getStateForBlock(pistonType);
        boolean extended = state != null && state.contains("Extended");

        if (!hasSignal) {
            if (extended) {
                retractPistonVisual(world, piston, pistonType, pistonId);
            }
            return;
        }

        if (extended) return;

        Vector3i direction = getStickyPistonDirection(world, piston, pistonId);

        int pushCount = 0;
        Vector3i destroyCell = null;
        Vector3i checkPos = new Vector3i(piston.x + direction.x, piston.y + direction.y, piston.z + direction.z);
        // At most 12 blocks are pushed.

        for (int i = 0; i < FenmenexBluestone.MAX_PISTON_PUSH + 1; i++) {
            BlockType checkType = WorldBlocks.getBlockType(world, checkPos);
            if (checkType == null) break;
            String checkId = checkType.getId();
            if (checkId == null || checkId.contains("Air") || checkId.contains("Empty") || checkId.isEmpty()) break;

            if (checkId.contains("PistonHead")) {
                // The scan stops only at this piston's own sticky head directly in front, since
                // pistonHeadId picks the sticky prefix from pistonId.
                if (i == 0 && checkId.equals(pistonHeadId(pistonId, direction))) break;
                return;
            }
            BlockPosition checkBase = WorldBlocks.getBaseBlock(world, new BlockPosition(checkPos.x, checkPos.y, checkPos.z));
            Vector3i checkBaseV = checkBase != null
                ? new Vector3i(checkBase.x, checkBase.y, checkBase.z)
                : new Vector3i(checkPos.x, checkPos.y, checkPos.z);
            PushReaction reaction = classifyPush(WorldBlocks.getBlockType(world, checkBaseV));
            if (reaction == PushReaction.BLOCK) return;
            if (reaction == PushReaction.DESTROY) {
                destroyCell = checkBaseV;
                break;
            }

            pushCount++;
            if (pushCount > FenmenexBluestone.MAX_PISTON_PUSH) return;
            checkPos = new Vector3i(checkPos.x + direction.x, checkPos.y + direction.y, checkPos.z + direction.z);
        }

        if (pushCount > 0 || destroyCell != null) {
            Vector3i blocker =
                new Vector3i(piston.x + direction.x * (pushCount + 1), piston.y + direction.y * (pushCount + 1),
                    piston.z + direction.z * (pushCount + 1));
            if (!plugin.canMoveBlock(world, piston, blocker)) return;
        }

        // Honey blocks in the column may drag extra cells along.
        List<Vector3i> pushedCells = new ArrayList<>();
        for (int i = 1; i <= pushCount; i++) {
            pushedCells.add(new Vector3i(piston.x + direction.x * i, piston.y + direction.y * i, piston.z + direction.z * i));
        }
        List<Vector3i> extras = pushCount > 0
            ? collectHoneyExtras(world, piston, direction, pushedCells)
            : Collections.emptyList();
        if (extras == null) return;
        if (destroyCell != null) {
            plugin.destroyBlockWithDrops(world, destroyCell);
        }
        // Even with nothing to push, entities in the head cell are shoved before the head is
        // placed.
        if (pushCount == 0) {
            pushEntitiesInPath(world, piston, direction, 0);
            extendPistonVisual(world, piston, direction, pistonType);
            return;
        }
        pushEntitiesInPath(world, piston, direction, pushCount);

        if (extras.isEmpty()) {
            // Front-to-back move, as in activatePiston.
            for (int i = pushCount; i >= 1; i--) {
                Vector3i pushCell = new Vector3i(piston.x + direction.x * i, piston.y + direction.y * i, piston.z + direction.z * i);
                Vector3i destCell = new Vector3i(piston.x + direction.x * (i + 1), piston.y + direction.y * (i + 1), piston.z + direction.z * (i + 1));

                BlockType checkType = WorldBlocks.getBlockType(world, pushCell);
                if (checkType == null) continue;
                String checkId = checkType.getId();
                if (checkId == null) continue;

                setMovedBlock(world, pushCell, destCell, checkId);
                WorldBlocks.setBlock(world, pushCell.x, pushCell.y, pushCell.z, "Empty", FenmenexBluestone.NO_BREAK_PARTICLES);

                onBluestoneBlockMoved(world, pushCell, destCell, checkId);

                plugin.refreshSupport(world, destCell);
                plugin.refreshSupport(world, pushCell);
                plugin.redTouchPlain(world, destCell);
                plugin.redTouchPlain(world, pushCell);
            }
        } else {
            moveVerbund(world, pushedCells, extras, direction);
        }

        extendPistonVisual(world, piston, direction, pistonType);
    }

    Vector3i getStickyPistonDirection(World world, Vector3i piston, String pistonId) {
        // pistonId must be non-null; both callers return early on a null id. Up and Down are fixed
        // by id, and other sticky pistons use the yaw of their block rotation.
        if (pistonId.contains("BluestoneStickyPistonUp")) {
            return new Vector3i(0, 1, 0);
        } else if (pistonId.contains("BluestoneStickyPistonDown")) {
            return new Vector3i(0, -1, 0);
        }
        int rotation = FenmenexBluestone.rotationIndexAt(world, piston.x, piston.y, piston.z);
        RotationTuple rotationTuple = RotationTuple.get(rotation);
        return plugin.getDirectionVector(rotationTuple.yaw());
    }

    // After retracting, a sticky piston pulls the block two cells ahead into
    // the former head cell, unless the piston is extended again or the block
    // is immovable.
    void retractStickyPiston(World world, Vector3i piston) {
        // Runs after the delay and re-reads the piston, so a removed piston or one extended again
        // in the meantime is left alone.
        BlockType pistonType = WorldBlocks.getBlockType(world, piston);
        if (pistonType == null) return;

        String pistonId = pistonType.getId();
        if (pistonId == null) return;

        String state = pistonType.getStateForBlock(pistonType);
        if (state != null && state.contains("Extended")) return;

        Vector3i direction = getStickyPistonDirection(world, piston, pistonId);
        Vector3i headPos = new Vector3i(piston.x + direction.x, piston.y + direction.y, piston.z + direction.z);
        // pullCell is the block that sat in front of the head; e.g. piston at y=5 facing down
        // pulls from y=3 into y=4.
        Vector3i pullCell = new Vector3i(piston.x + direction.x * 2, piston.y + direction.y * 2, piston.z + direction.z * 2);

        BlockType headType = WorldBlocks.getBlockType(world, headPos);
        String headId = headType != null ? headType.getId() : null;
        boolean headIsAir = headId == null || headId.contains("Air") || headId.contains("Empty") || headId.isEmpty();
        // The former head cell must be empty or still hold this piston's own head; any other block
        // there stops the pull.
        if (!headIsAir && !headId.equals(pistonHeadId(pistonId, direction))) return;

        BlockType pullType = WorldBlocks.getBlockType(world, pullCell);
        String pullId = pullType != null ? pullType.getId() : null;
        boolean pullIsAir = pullId == null || pullId.contains("Air") || pullId.contains("Empty") || pullId.isEmpty();
        // Nothing to pull when the cell ahead is air or empty.
        if (pullIsAir) return;

        // Pull rules are checked directly instead of through classifyPush: bedrock, immovable
        // Bluestone, doors and containers stay, while farming and soft-gathering blocks that a
        // push would destroy are pulled; no base-cell lookup is done.
        if (pullId.contains("Rock_Bedrock")) return;

        if (isPistonImmovableBluestone(pullId)) return;
        if (plugin.isNativeDoor(pullType)) return;
        if (isContainerBlock(pullType)) return;

        // A pulled honey block drags its verbund along.
        if (isHoneyBlockId(pullId)) {
            // The reversed direction makes collectHoneyExtras and moveVerbund work toward the
            // piston; a null result cancels the pull.
            Vector3i reverse = new Vector3i(-direction.x, -direction.y, -direction.z);
            List<Vector3i> pulledCells = new ArrayList<>();
            pulledCells.add(pullCell);
            List<Vector3i> extras = collectHoneyExtras(world, piston, reverse, pulledCells);
            if (extras == null) return;
            // A honey block with no draggable neighbours falls through to the single-block pull
            // below.
            if (!extras.isEmpty()) {
                moveVerbund(world, pulledCells, extras, reverse);
                return;
            }
        }

        // A single-block pull follows the same order as the push paths: write the destination,
        // empty the source, then update observers and registrations.
        setMovedBlock(world, pullCell, headPos, pullId);
        WorldBlocks.setBlock(world, pullCell.x, pullCell.y, pullCell.z, "Empty", FenmenexBluestone.NO_BREAK_PARTICLES);

        onBluestoneBlockMoved(world, pullCell, headPos, pullId);

        plugin.refreshSupport(world, headPos);
        plugin.refreshSupport(world, pullCell);
        plugin.redTouchPlain(world, headPos);
        plugin.redTouchPlain(world, pullCell);
    }
}
