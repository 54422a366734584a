package de.fenmenex.bluestone;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import org.joml.Vector3i;

/**
 * Plugin entry point. It owns the persisted core-block registry, the per-chunk pending restore
 * queue, and the per-world state of every component kind, and it clears all of them on shutdown.
 */
public class FenmenexBluestone extends JavaPlugin {

    final RailModule railModule = new RailModule(this);
    final AutoCrafterModule autoCrafter = new AutoCrafterModule(this);
    final SelfReportModule selfReport = new SelfReportModule(this);

    /**
     * Callback for autonomous core blocks, called once a tracked block has
     * been restored after its chunk loaded.
     */
    public interface AutonomousBlockCallback {

        /**
         * Called after a tracked core block has been restored.
         *
         * @param world The world the block was restored in
         * @param pos   The block's coordinate
         */
        void onBlockRestored(World world, Vector3i pos);
    }

    /** A tracked block position with optional world name and data string. */
    static class BlockEntry {
        /**
         * A null world marks a legacy coordinate-only entry. Such entries are queued under the "?"
         * pending key until adoptLegacyEntry assigns a world.
         */
        int x, y, z;
        String world;
        String data;

        BlockEntry() { }
        BlockEntry(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
        BlockEntry(int x, int y, int z, String data) {
            this.x = x; this.y = y; this.z = z; this.data = data;
        }
    }

    /** A named category of tracked core blocks. */
    static class CategoryData {
        String blockIdContains = "";
        List<BlockEntry> positions = new ArrayList<>();
    }

    /** Persisted registry: category key → positions. */
    Map<String, CategoryData> persistedCategories = new HashMap<>();
    /**
     * Set by every registry change and read on shutdown to decide whether saveDataFile runs. It is
     * volatile because it is also read outside the thread that sets it.
     */
    volatile boolean dirty = false;

    /** Restore callbacks per category key. */
    final java.util.Map<String, AutonomousBlockCallback> coreCallbacks =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Pending entries: chunk key → category → entries. */
    final java.util.Map<String, java.util.Map<String, java.util.List<BlockEntry>>> pendingByChunk =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Tracked block keys ("category:x,y,z"). */
    final java.util.concurrent.ConcurrentHashMap.KeySetView<String, Boolean> activeBlocks =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    ScheduledFuture<?> coreSaveTask = null;
    ScheduledFuture<?> pendingSweepTask = null;

    /** Worlds whose chunk listener is registered. */
    final java.util.concurrent.ConcurrentHashMap.KeySetView<String, Boolean> chunkListenerWorlds =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Active observers: posKey -> ObserverData. */
    final java.util.concurrent.ConcurrentHashMap<String, ObserverData> activeObservers =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** Scheduled task for observer scanning. */
    ScheduledFuture<?> observerScanTask = null;

    /** Active pulse generators: posKey -> PulseData. */
    final java.util.concurrent.ConcurrentHashMap<String, PulseData> activePulseGenerators =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** Frequency per position: posKey -> frequency value. */
    final java.util.concurrent.ConcurrentHashMap<String, Integer> frequencyMap =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Active comparators: posKey -> ComparatorData. */
    final java.util.concurrent.ConcurrentHashMap<String, ComparatorData> activeComparators =
            new java.util.concurrent.ConcurrentHashMap<>();

    static class ComparatorData {
        final World world;
        final Vector3i pos;
        /** Last measured signal range. */
        int lastSignalRange = 0;
        /** Last activated positions. */
        java.util.List<Vector3i> lastActivated = null;
        /** Bumped when the comparator is removed, so deferred work can detect it. */
        volatile long generation = 0;
        ComparatorData(World w, Vector3i p) { world = w; pos = p; }
    }
    /** Scheduled task for comparator scanning. */
    ScheduledFuture<?> comparatorScanTask = null;

    /** Active daylight sensors: posKey -> DaylightData. */
    final java.util.concurrent.ConcurrentHashMap<String, DaylightData> activeDaylightSensors =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** Scheduled task for daylight scanning. */
    ScheduledFuture<?> daylightScanTask = null;

    /**
     * Active beams: posKey -> BeamData.
     */
    final java.util.concurrent.ConcurrentHashMap<String, BeamData> activeBeams =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** Scheduled task for beam scanning. */
    ScheduledFuture<?> beamScanTask = null;
    /** Active hoppers: posKey -> HopperData. */
    final java.util.Map<String, HopperData> activeHoppers = new java.util.concurrent.ConcurrentHashMap<>();
    /** Pull-phase task for hoppers. */
    ScheduledFuture<?> hopperPullTask = null;
    /** Push-phase task for hoppers. */
    ScheduledFuture<?> hopperPushTask = null;

    /** Active ejectors: posKey -> EjectorData. */
    final java.util.Map<String, EjectorData> activeEjectors = new java.util.concurrent.ConcurrentHashMap<>();
    /** Applicator owners: posKey -> player UUID. */
    final java.util.concurrent.ConcurrentHashMap<String, java.util.UUID> applicatorOwnerMap =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** Block owners: posKey -> player UUID. */
    final java.util.concurrent.ConcurrentHashMap<String, java.util.UUID> blockOwnerMap =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** Active pressure plates: posKey -> PlateData. */
    final java.util.concurrent.ConcurrentHashMap<String, PlateData> activePlates =
            new java.util.concurrent.ConcurrentHashMap<>();
    ScheduledFuture<?> plateScanTask = null;
    // ════════════════════════════════════════════════════════════════════════
    //  Signal Lamp
    // ════════════════════════════════════════════════════════════════════════

    final java.util.concurrent.ConcurrentHashMap<String, LampData> activeLamps =
            new java.util.concurrent.ConcurrentHashMap<>();

    // ════════════════════════════════════════════════════════════════════════
    //  Redstone components + simulation engines
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Per-world simulation {@link RedstoneEngine}s, the known component
     * positions per world (posKey -> position) and the worlds by name.
     */
    final java.util.concurrent.ConcurrentHashMap<String, RedstoneEngine> redEngines =
            new java.util.concurrent.ConcurrentHashMap<>();
    final java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.ConcurrentHashMap<String, Vector3i>> redComponents =
            new java.util.concurrent.ConcurrentHashMap<>();
    final java.util.concurrent.ConcurrentHashMap<String, com.hypixel.hytale.server.core.universe.world.World> redWorlds =
            new java.util.concurrent.ConcurrentHashMap<>();
    ScheduledFuture<?> redTickTask = null;

    @Override
    protected void shutdown() {
        // Sub-module shutdowns first; each is isolated so one failing does not skip the others.
        try { railModule.shutdown(); } catch (Exception e) { /* shutdown must continue and complete */ }
        try { selfReport.shutdown(); } catch (Exception e) { /* fail-safe: shutdown must continue */ }
        try { autoCrafter.shutdown(); } catch (Exception e) { /* fail-safe: shutdown must continue */ }
        // The save and sweep tasks are cancelled before the final save below, so no scheduled save
        // overlaps it. cancel(false) lets a run already in progress finish.
        if (coreSaveTask != null) { coreSaveTask.cancel(false); coreSaveTask = null; }
        if (pendingSweepTask != null) { pendingSweepTask.cancel(false); pendingSweepTask = null; }
        chunkListenerWorlds.clear();
        // Saves only when something changed since the last save.
        if (dirty) saveDataFile();
        saveBlockOwnersIfDirty();
        blockOwnerMap.clear();
        if (observerScanTask != null) observerScanTask.cancel(false);
        activeObservers.clear();
        activePulseGenerators.clear();
        frequencyMap.clear();
        if (comparatorScanTask != null) comparatorScanTask.cancel(false);
        if (daylightScanTask != null) daylightScanTask.cancel(false);
        // Bump each comparator's generation and deactivate the blocks it activated.
        for (var q : activeComparators.values()) {
            // Bumped before the deactivation is queued, so deferred comparator work that checks
            // the generation sees the comparator as removed.
            q.generation++;
            if (q.lastActivated != null) {
                try {
                    q.world.execute(() -> {
                        // The lambda keeps its own reference to q, so it still runs after
                        // activeComparators is cleared below. It reads lastActivated when it runs
                        // on the world thread.
                        for (var pos : q.lastActivated) setBlockInactive(q.world, pos);
                    });
                } catch (Exception e) { /* world no longer active */ }
            }
        }
        // Cleared right away. The deactivations queued above run later on each world's thread.
        activeComparators.clear();
        activeDaylightSensors.clear();
        if (beamScanTask != null) beamScanTask.cancel(false);
        activeBeams.clear();
        if (hopperPullTask != null) hopperPullTask.cancel(false);
        if (hopperPushTask != null) hopperPushTask.cancel(false);
        activeHoppers.clear();
        activeEjectors.clear();
        applicatorOwnerMap.clear();
        if (plateScanTask != null) plateScanTask.cancel(false);
        activePlates.clear();
        activeLamps.clear();
        if (redTickTask != null) { redTickTask.cancel(false); redTickTask = null; }
        // Each engine is cleared separately so one failing engine does not stop the rest of the
        // teardown.
        for (var e : redEngines.values()) {
            try { e.clear(); } catch (Exception ignored) { /* shutdown must continue and complete */ }
        }
        redEngines.clear();
        redComponents.clear();
        redWorlds.clear();
        activeBlocks.clear();
        pendingByChunk.clear();
        coreCallbacks.clear();
    }

    // ════════════════════════════════════════════════════════════════════════
    //  PUBLIC API — block registration / data / callback lifecycle
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Registers a custom core block for autonomous management.
     * Persists the position and calls the callback when the block is
     * restored after its chunk loads.
     *
     * @param type              Block category key
     * @param blockIdContains   Substring for BlockType validation
     * @param callback          Called with (world, pos) after a tracked block is restored
     */
    public void registerAutonomousBlock(String type, com.hypixel.hytale.server.core.universe.world.World world,
            org.joml.Vector3i pos, String blockIdContains, AutonomousBlockCallback callback) {
        // A null callback leaves any callback already set for this category in place.
        if (callback != null) coreCallbacks.put(type, callback);
        String worldName = world != null ? world.getName() : null;
        // blockIdContains is stored only when the category is first created. Later calls with a
        // different value do not change it.
        CategoryData data = persistedCategories.computeIfAbsent(type, k -> {
            CategoryData d = new CategoryData();
            d.blockIdContains = blockIdContains;
            return d;
        });
        boolean found = false;
        // Matching is by coordinates only, not by world. An entry at the same x,y,z in another
        // world counts as found, and its world is kept unless it was null.
        for (BlockEntry e : data.positions) {
            if (e.x == pos.x && e.y == pos.y && e.z == pos.z) {
                if (e.world == null) e.world = worldName; // adopt a legacy coordinate-only entry
                found = true;
                break;
            }
        }
        if (!found) {
            BlockEntry newEntry = new BlockEntry(pos.x, pos.y, pos.z);
            newEntry.world = worldName;
            data.positions.add(newEntry);
        }
        // Chunk coordinates use 32-block columns, and the arithmetic shift floors negative values:
        // x=70 gives 2, x=31 gives 0, x=-1 gives -1. The same shift must be used everywhere a
        // pending key is built, or entries land under keys that onChunkPreLoad never looks up.
        String pk = coreChunkKey(worldName, pos.x >> 5, pos.z >> 5);
        List<BlockEntry> entries = pendingByChunk
                .computeIfAbsent(pk, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(type, k -> new ArrayList<>());
        // A new pending copy is queued only for a new position. Re-registering a known position
        // does not queue a second restore.
        if (!found) {
            BlockEntry e2 = new BlockEntry(pos.x, pos.y, pos.z);
            e2.world = worldName;
            entries.add(e2);
        }
        // Added even when the position was already persisted, so isTracked turns true after any
        // registration.
        activeBlocks.add(coreActiveKey(type, pos));
        dirty = true;
    }

    /**
     * Overload that also stores a data string for the block.
     */
    public void registerAutonomousBlock(String type, com.hypixel.hytale.server.core.universe.world.World world,
            org.joml.Vector3i pos, String blockIdContains, AutonomousBlockCallback callback, String data) {
        registerAutonomousBlock(type, world, pos, blockIdContains, callback);
        // A null data string leaves any stored data untouched. Only non-null data is written,
        // marked dirty and mirrored.
        if (data != null) {
            String worldName = world != null ? world.getName() : null;
            CategoryData cat = persistedCategories.get(type);
            if (cat != null) {
                // The category entry and the pending entry are separate objects (see
                // addPendingEntry), so both must be updated to keep persisted and restore-time
                // data equal.
                for (BlockEntry e : cat.positions) {
                    if (e.x == pos.x && e.y == pos.y && e.z == pos.z) {
                        e.data = data;
                        break;
                    }
                }
            }
            String pk = coreChunkKey(worldName, pos.x >> 5, pos.z >> 5);
            var chunkMap = pendingByChunk.get(pk);
            if (chunkMap != null) {
                List<BlockEntry> pendingList = chunkMap.get(type);
                if (pendingList != null) {
                    for (BlockEntry e : pendingList) {
                        if (e.x == pos.x && e.y == pos.y && e.z == pos.z) {
                            e.data = data;
                            break;
                        }
                    }
                }
            }
            dirty = true;
            selfReport.mirrorData(worldName, type, pos, data);
        }
    }

    /**
     * Updates the data string for an already-registered block, in both the
     * persisted category and the pending queue.
     */
    public void updateBlockData(String type, org.joml.Vector3i pos, String data) {
        CategoryData cat = persistedCategories.get(type);
        if (cat == null) return;
        // Stays null when no category entry matches. The pending lookup below then uses the "?"
        // key, and the block is still marked dirty and mirrored with a null world.
        String worldName = null;
        for (BlockEntry e : cat.positions) {
            if (e.x == pos.x && e.y == pos.y && e.z == pos.z) {
                e.data = data;
                worldName = e.world;
                break;
            }
        }
        String pk = coreChunkKey(worldName, pos.x >> 5, pos.z >> 5);
        var chunkMap = pendingByChunk.get(pk);
        if (chunkMap != null) {
            List<BlockEntry> pendingList = chunkMap.get(type);
            if (pendingList != null) {
                for (BlockEntry e : pendingList) {
                    if (e.x == pos.x && e.y == pos.y && e.z == pos.z) {
                        e.data = data;
                        dirty = true;
                        selfReport.mirrorData(worldName, type, pos, data);
                        return;
                    }
                }
            }
        }
        dirty = true;
        selfReport.mirrorData(worldName, type, pos, data);
    }

    /**
     * Returns the data string for a registered block, or null if not found.
     */
    public String getBlockData(String type, org.joml.Vector3i pos) {
        CategoryData cat = persistedCategories.get(type);
        if (cat == null) return null;
        // Returns the first coordinate match in any world, because entries are not filtered by
        // world here.
        for (BlockEntry e : cat.positions) {
            if (e.x == pos.x && e.y == pos.y && e.z == pos.z) {
                return e.data;
            }
        }
        return null;
    }

    /**
     * Unregisters a custom core block (e.g. on destroy).
     * Removes from both persisted registry and pending queue.
     */
    public void unregisterAutonomousBlock(String type, org.joml.Vector3i pos) {
        coreRemoveInternal(type, pos.x, pos.y, pos.z);
    }

    /** Same as {@link #unregisterAutonomousBlock}. */
    public void removeFromPersistence(String type, org.joml.Vector3i pos) {
        coreRemoveInternal(type, pos.x, pos.y, pos.z);
    }

    /** True if this (type, pos) is already tracked. */
    public boolean isTracked(String type, org.joml.Vector3i pos) {
        return activeBlocks.contains(coreActiveKey(type, pos));
    }

    /** True if a pending entry for this (type, world, pos) exists under the
     * world-scoped or the legacy null-world key. */
    boolean hasPendingEntry(String type, String world, org.joml.Vector3i pos) {
        // When world is null, both keys are the same "?" key and that list is scanned twice, with
        // no change to the result.
        for (String pk : new String[] { coreChunkKey(world, pos.x >> 5, pos.z >> 5), coreChunkKey(null, pos.x >> 5, pos.z >> 5) }) {
            var chunkMap = pendingByChunk.get(pk);
            List<BlockEntry> l = chunkMap != null ? chunkMap.get(type) : null;
            if (l == null) continue;
            try {
                // Any exception while scanning a list is ignored, and that list counts as holding
                // no match.
                for (BlockEntry e : l) if (e.x == pos.x && e.y == pos.y && e.z == pos.z) return true;
            } catch (Exception ignored) { }
        }
        return false;
    }

    /** Appends an entry to the persisted category and a separate copy to the
     * pending queue, without a dedup check; returns the pending copy. */
    BlockEntry addPendingEntry(String type, String world, org.joml.Vector3i pos, String blockIdContains, String data) {
        CategoryData cat = persistedCategories.computeIfAbsent(type, k -> {
            CategoryData d = new CategoryData();
            d.blockIdContains = blockIdContains;
            return d;
        });
        var catEntry = new BlockEntry(pos.x, pos.y, pos.z, data);
        catEntry.world = world;
        cat.positions.add(catEntry);
        // A separate instance from catEntry, so later changes to one do not reach the other.
        var entry = new BlockEntry(pos.x, pos.y, pos.z, data);
        entry.world = world;
        pendingByChunk
                .computeIfAbsent(coreChunkKey(world, pos.x >> 5, pos.z >> 5), k -> new ConcurrentHashMap<>())
                .computeIfAbsent(type, k -> new ArrayList<>())
                .add(entry);
        dirty = true;
        return entry;
    }

    /** The world a known component is registered in (null if unknown). */
    World redWorldOf(org.joml.Vector3i pos) {
        String pk = posKey(pos);
        // Scans every world's component map. If the same posKey is known in two worlds, the world
        // returned depends on map iteration order.
        for (var e : redComponents.entrySet()) if (e.getValue().containsKey(pk)) {
            return redWorlds.get(e.getKey());
        }
        return null;
    }

    /** Re-applies the cell's last visual state from the engine onto its block
     * and marks it dirty in the engine. Skips cells whose chunk is not in memory. */
    void resyncCellVisual(World world, org.joml.Vector3i pos) {
        try {
            RedstoneEngine e = redEngines.get(world.getName());
            if (e == null || !chunkInMemory(world, pos.x, pos.z)) return;
            RedHost host = new RedHost(world);
            int role = host.role(pos);
            // Roles 1, 2, 3, 6 and 7 take the engine's last lit and locked state. Role 5 is
            // handled as a lamp only when its block id contains "BluestoneLamp". Other roles only
            // get marked dirty.
            if (role == 1 || role == 3 || role == 2
                    || role == 6 || role == 7) {
                Boolean vis = e.lastVisualLit(pos);
                // With no recorded visual state, the block is left as it is, but its wire
                // neighbours are still updated.
                if (vis != null) try {
                    host.setLit(pos, vis, role, e.lastVisualLocked(pos));
                } catch (Exception ex) { }
                updateWireNeighbors(world, pos);
            } else if (role == 5) {
                // Lamp: apply the engine's consumer signal.
                com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType bt = W7.getBlockType(world, pos);
                String bid = bt != null ? bt.getId() : null;
                if (bid != null && bid.contains("BluestoneLamp"))
                    applyLampSignal(world, pos, e.isConsumerPowered(host.key(pos)));
            }
            // Marked dirty whenever the cell's chunk is in memory, whatever its role.
            e.markDirty(pos);
        } catch (Exception ex) { /* fail-safe: one failing block must never break the tick */ }
    }

    boolean redHasComponent(World world, org.joml.Vector3i pos) {
        var map = redComponents.get(world.getName());
        return map != null && map.containsKey(posKey(pos));
    }

    /**
     * Sets the restore callback for a category without touching its entries.
     */
    public void registerCallback(String type, AutonomousBlockCallback callback) {
        coreCallbacks.put(type, callback);
    }

    // ── internal helpers ─────────────────────────────────────────────────────

    void coreRemoveInternal(String type, int x, int y, int z) {
        // Stays null when no entry matches. Both removePending calls then target the "?" key.
        String entryWorld = null;
        CategoryData cat = persistedCategories.get(type);
        if (cat != null) {
            Iterator<BlockEntry> it = cat.positions.iterator();
            while (it.hasNext()) {
                BlockEntry e = it.next();
                if (e.x == x && e.y == y && e.z == z) {
                    entryWorld = e.world;
                    // Only the first coordinate match is removed. A duplicate added through
                    // addPendingEntry stays persisted.
                    it.remove();
                    break;
                }
            }
        }
        // world-scoped pending key -- and the legacy null-world fallback key
        // must be cleaned too, otherwise a legacy entry's pending state leaks.
        removePending(type, coreChunkKey(entryWorld, x >> 5, z >> 5), x, y, z);
        removePending(type, coreChunkKey(null, x >> 5, z >> 5), x, y, z);
        // Built inline. It must stay in the same "type:x,y,z" format as coreActiveKey, or the
        // tracked flag is never cleared.
        activeBlocks.remove(type + ":" + x + "," + y + "," + z);
        dirty = true;
    }

    /** Adopts a legacy coordinate-only entry into world-scoped tracking. */
    void adoptLegacyEntry(String type, BlockEntry e, String worldName) {
        try {
            // update the persisted entry itself too
            CategoryData cat = persistedCategories.get(type);
            if (cat != null) {
                for (BlockEntry pe : cat.positions) {
                    if (pe.x == e.x && pe.y == e.y && pe.z == e.z) {
                        if (pe.world == null) pe.world = worldName;
                        break;
                    }
                }
            }
            // Removed from the "?" key before the world is set, then the same object is queued
            // under the world-scoped key. Removing it afterwards would leave it queued under both
            // keys.
            removePending(type, coreChunkKey(null, e.x >> 5, e.z >> 5), e.x, e.y, e.z);
            e.world = worldName;
            String pk = coreChunkKey(worldName, e.x >> 5, e.z >> 5);
            pendingByChunk.computeIfAbsent(pk, k -> new ConcurrentHashMap<>())
                    .computeIfAbsent(type, k -> new ArrayList<>()).add(e);
            dirty = true;
        } catch (Exception ignored) { }
    }

    void removePending(String type, String pk, int x, int y, int z) {
        var chunkMap = pendingByChunk.get(pk);
        if (chunkMap == null) return;
        List<BlockEntry> l = chunkMap.get(type);
        if (l == null) return;
        Iterator<BlockEntry> it = l.iterator();
        while (it.hasNext()) {
            BlockEntry e = it.next();
            // Only the first match is removed. Empty lists and chunk maps stay in pendingByChunk,
            // and onChunkPreLoad skips empty lists.
            if (e.x == x && e.y == y && e.z == z) { it.remove(); return; }
        }
    }

    /** Pending key: "world|cx,cz". world may be null for entries without scope. */
    static String coreChunkKey(String world, int cx, int cz) {
        // A null world is written as "?", which onChunkPreLoad relies on through its "?|" prefix
        // test to mark legacy entries.
        return (world != null ? world : "?") + "|" + cx + "," + cz;
    }
    static String coreActiveKey(String type, org.joml.Vector3i pos) {
        return type + ":" + pos.x + "," + pos.y + "," + pos.z;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Event handlers
    // ════════════════════════════════════════════════════════════════════════

    /** Restores pending core entries of a chunk that is being loaded. */
    void onChunkPreLoad(ChunkPreLoadProcessEvent event) {
        // A newly generated chunk cannot hold persisted core blocks, so it is not scanned.
        if (event.isNewlyGenerated()) return;
        WorldChunk chunk = event.getChunk();
        if (chunk == null) return;
        World world = event.getWorld();
        if (world == null) return;
        int cx = chunk.getX(), cz = chunk.getZ();

        // Collect this chunk's core entries under the world-scoped AND the
        // legacy null-world key; the legacy ones are tracked separately.
        java.util.Map<String, java.util.List<BlockEntry>> entries = new HashMap<>();
        // BlockEntry does not override equals or hashCode, so this set holds entries by identity,
        // and two legacy entries at the same coordinates stay distinct.
        java.util.Set<BlockEntry> legacyEntries = new java.util.HashSet<>();
        for (String pk : new String[] {
            coreChunkKey(world.getName(), cx, cz), coreChunkKey(null, cx, cz) }) {
            java.util.Map<String, java.util.List<BlockEntry>> m = pendingByChunk.get(pk);
            if (m == null) continue;
            boolean isLegacy = pk.startsWith("?|");
            for (var catEntry : m.entrySet()) {
                if (catEntry.getValue().isEmpty()) continue;
                // Copies the list so the deferred restore works on a snapshot, not on the live
                // pending list that register and remove calls change.
                java.util.List<BlockEntry> copy = new ArrayList<>(catEntry.getValue());
                entries.computeIfAbsent(catEntry.getKey(), k -> new ArrayList<>()).addAll(copy);
                if (isLegacy) legacyEntries.addAll(copy);
            }
        }

        // Door rediscovery and visual resync run for every loaded chunk, even when no core entries
        // are pending for it.
        rediscoverDoorsAroundChunk(world, cx, cz);
        scheduleChunkResync(world, cx, cz);

        if (!entries.isEmpty()) {
        List<RestoreWork> work = buildRestoreWork(entries, legacyEntries);
        // Deferred by 200 ms and run on the world thread.
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            // Runs 200 ms after the event and then on the world thread. If the world no longer
            // accepts work, execute throws and this batch is dropped.
            try { world.execute(() -> restoreBatchOnWorldThread(world, work, true, 0)); }
            catch (Exception e) { }
        }, 200, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** Schedules a chunk resync shortly after the loading event. */
    void scheduleChunkResync(World world, int cx, int cz) {
        // Nothing to resync without an engine or known components in this world, so no task is
        // scheduled.
        if (redEngines.get(world.getName()) == null) return;
        var map = redComponents.get(world.getName());
        if (map == null || map.isEmpty()) return;
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            try { world.execute(() -> resyncChunkVisuals(world, cx, cz)); }
            catch (Exception e) { /* world inactive */ }
        }, 200, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Re-applies the engine's visual state to all known components in the
     * chunk and marks them dirty; stops at the first component whose chunk
     * is not in memory. */
    void resyncChunkVisuals(World world, int cx, int cz) {
        try {
            var map = redComponents.get(world.getName());
            RedstoneEngine e = redEngines.get(world.getName());
            if (map == null || e == null) return;
            // Inverse of the >> 5 used for pending keys: cx=2 gives x0=64 and x1=95, and cx=-1
            // gives x0=-32 and x1=-1. Each column is 32 blocks wide, so the inclusive bound is x0
            // + 31.
            int x0 = cx << 5, x1 = x0 + 31, z0 = cz << 5, z1 = z0 + 31;
            RedHost host = null;
            for (Vector3i bp : map.values()) {
                if (bp.x < x0 || bp.x > x1 || bp.z < z0 || bp.z > z1) continue;
                // This returns instead of continuing, so every component visited after the first
                // one outside memory is skipped for this pass, including those still in memory.
                if (!chunkInMemory(world, bp.x, bp.z)) return;
                if (host == null) host = new RedHost(world);
                Vector3i p = new Vector3i(bp.x, bp.y, bp.z);
                int role = host.role(p);
                if (role == 1 || role == 3
                        || role == 2 || role == 6
                        || role == 7) {
                    Boolean vis = e.lastVisualLit(p);
                    if (vis != null) try {
                        host.setLit(p, vis, role, e.lastVisualLocked(p));
                    } catch (Exception fx) { }
                    updateWireNeighbors(world, p);
                } else if (role == 5) {
                    try {
                        com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType bt = W7.getBlockType(world, p);
                        String bid = bt != null ? bt.getId() : null;
                        if (bid != null && bid.contains("BluestoneLamp"))
                            applyLampSignal(world, p, e.isConsumerPowered(host.key(p)));
                    } catch (Exception lx) { }
                }
                e.markDirty(p);
            }
        } catch (Exception ex) { /* fail-safe: one failing block must never break the tick */ }
    }

}
