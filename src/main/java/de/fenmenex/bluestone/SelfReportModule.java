/*
 * Tracks bluestone blocks through a persisted Marker component on their block entities and keeps
 * the plugin's registries in step with the blocks actually in the world. MarkerSystem sees add and
 * remove callbacks for marked block entities, and note merges them into a pending map keyed by
 * "world|x,y,z" with a 500 ms settle deadline. A 250 ms scheduled task drains due entries, groups
 * them by world and posts them to that world's thread, where reconcileBatch runs reconcile in
 * slices of 100. reconcile maps the current block id through specFor to a category, drops tracked
 * categories that no longer fit via forgetAt, and adopts unknown blocks, restoring marker data,
 * hopper filters, orientation and paste owner. The mirror methods copy plugin state back into
 * markers, and PasteOwnerSystem records per world which player is pasting so note can stamp that
 * owner.
 */
package de.fenmenex.bluestone;

import com.hypixel.hytale.builtin.buildertools.BuilderToolsPlugin;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.component.system.WorldEventSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.prefab.event.PrefabPasteEvent;
import com.hypixel.hytale.server.core.prefab.selection.standard.BlockSelection;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.joml.Vector3i;

/**
 * Bluestone block self-reporting.
 * <p>
 * Bluestone blocks carry a persisted {@link Marker} component. Lifecycle events of
 * blocks with that marker are collected, debounced and then reconciled on the world
 * thread: unknown bluestone blocks are adopted, tracked state whose block is gone
 * is forgotten.
 */
final class SelfReportModule {
     /**
      * Owning plugin; registrations, unregistrations, tracked-entry lookups and owner bookkeeping
      * all go through it.
      */
     final FenmenexBluestone plugin;
    /**
     * Registration id passed to registerComponent in setup; persisted markers are stored under it.
     */
    static final String MARKER_ID = "FenmenexBluestoneMarker";
    /**
     * Debounce window: every event pushes its entry's due time to now + 500 ms, so a burst of
     * events at one position reconciles once, about 500 ms after the last of them.
     */
    static final long SETTLE_MS = 500L;
    /**
     * Drain period; combined with SETTLE_MS an entry is reconciled between 500 and roughly 750 ms
     * after its last event, plus world thread queueing.
     */
    static final long DRAIN_PERIOD_MS = 250L;
    /**
     * Assigned in setup and null before it; mirrorData, mirrorFilter and ensureMarker return early
     * while it is null.
     */
    ComponentType<ChunkStore, Marker> markerType;

    SelfReportModule(FenmenexBluestone plugin) { this.plugin = plugin; }

    /**
     * Own-state marker persisted beside the block.
     * <p>
     * {@code category} is the block's owned-state category (e.g. {@code "pulse"}); {@code data}
     * is its serialized own state. On adoption the data is used when the category matches.
     */
    public static final class Marker implements Component<ChunkStore> {
        /**
         * Category that data belongs to; writeMirror clears it together with data, and reconcile
         * only reuses data when this equals the block's current category.
         */
        String category;
        String data;
        /**
         * Written by joinFilter and read back by splitFilter, where an empty side stands for a
         * null filter slot.
         */
        String filter;            // hopper only: filter as "first|second"

        /**
         * Each of the three keys maps directly onto the field of the same meaning.
         */
        public static final BuilderCodec<Marker> CODEC = BuilderCodec.<Marker>builder(Marker.class, Marker::new)
                .append(new KeyedCodec<>("Category", Codec.STRING), (c, v) -> c.category = v, c -> c.category).add()
                .append(new KeyedCodec<>("Data", Codec.STRING), (c, v) -> c.data = v, c -> c.data).add()
                .append(new KeyedCodec<>("Filter", Codec.STRING), (c, v) -> c.filter = v, c -> c.filter).add()
                .build();

        /**
         * Copies all three fields; they are immutable strings, so the clone shares nothing mutable
         * with the source.
         */
        @Override public Component<ChunkStore> clone() {
            Marker m = new Marker();
            m.category = this.category; m.data = this.data; m.filter = this.filter;
            return m;
        }
    }

    /** Debounce record for one candidate position. */
    static final class Pending {
         /**
          * World the event came from; drain groups due entries by this reference.
          */
         final World world;
         /**
          * Position that reconcile inspects; it also forms the map key together with the world
          * name.
          */
         final Vector3i pos;
         /**
          * Compared with System.nanoTime by subtraction, so a nanoTime wraparound does not break
          * ordering.
          */
         volatile long dueNanos;                         // reconcile fires at/after this
         /**
          * Set by note only for real additions while a paste is running in the world.
          */
         volatile UUID owner;                            // owner to stamp on adopt
         /**
          * Set by note when a non-unload removal is observed; never cleared afterwards.
          */
         volatile boolean removed;                       // a REMOVE was observed
         /**
          * With removed, tells reconcile that a known block was replaced within the settle window,
          * which triggers a marker and visual refresh.
          */
         volatile boolean added;                         // an ADD was observed
         /**
          * Counts calls to deferAgain for this record.
          */
         volatile int deferrals;                         // reschedule cap for non-ticking chunks
        Pending(World world, Vector3i pos, long dueNanos) {
            this.world = world; this.pos = pos; this.dueNanos = dueNanos;
        }
    }

    /** Re-queues an entry 200 ms later, at most 25 times. */
    private void deferAgain(Pending p) {
        // Post-increment means calls 1 to 25 requeue and the 26th drops the record; the position
        // then waits for a later event or chunk load. The key is built the same way as in note,
        // and putIfAbsent keeps any newer record that note created meanwhile.
        if (p.deferrals++ >= 25) return;
        p.dueNanos = System.nanoTime() + 200_000_000L;
        pending.putIfAbsent(p.world.getName() + "|" + p.pos.x + "," + p.pos.y + "," + p.pos.z, p);
    }

    /**
     * Debounce queue, for example key "default|10,64,-3"; filled by ECS callbacks and deferAgain
     * and emptied by the scheduler thread, hence a concurrent map.
     */
    final ConcurrentHashMap<String, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Kept so shutdown can cancel the periodic drain.
     */
    ScheduledFuture<?> drainTask;
    /**
     * Counters only written here; statAdopted and statForgotten are bumped per position,
     * statEvents per queued event.
     */
    volatile long statAdopted;
    volatile long statForgotten;
    volatile long statEvents;
    /**
     * Per-reason event counts from MarkerSystem; evOther counts additions whose reason is neither
     * SPAWN nor LOAD.
     */
    volatile long evSpawn;
    volatile long evLoad;
    volatile long evRemove;
    volatile long evOther;
    static final boolean LOG_BIG_RUNS = false;
    static final int LOG_FROM_CELLS = 200;

    /**
     * The component is registered before the system because MarkerSystem builds its query from
     * markerType when it is constructed.
     */
    void setup() {
        markerType = plugin.getChunkStoreRegistry().registerComponent(Marker.class, MARKER_ID, Marker.CODEC);
        plugin.getChunkStoreRegistry().registerSystem(new MarkerSystem());
        // If this registration fails the failure is swallowed; pasteOwnerByWorld then stays empty
        // and adopted blocks never receive a paste owner.
        try {
            plugin.getEntityStoreRegistry().registerSystem(new PasteOwnerSystem());
        } catch (Throwable ignored) {}
        // Runs on the shared scheduler thread, not a world thread; drain only sorts entries and
        // posts work to world threads. Every throwable is caught because an exception escaping a
        // scheduleAtFixedRate task suppresses all later runs.
        drainTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            try {
                if (!pending.isEmpty()) drain();
            } catch (Throwable ignored) {}
        }, DRAIN_PERIOD_MS, DRAIN_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * cancel(false) lets a drain already running finish; clearing the map drops queued events,
     * while batches already posted to world threads still execute.
     */
    void shutdown() {
        if (drainTask != null) drainTask.cancel(false);
        pending.clear();
    }

    /** ECS system reacting to block state lifecycle events with the marker present. */
    final class MarkerSystem extends RefSystem<ChunkStore> {
        /**
         * Callbacks fire only for block entities that carry both the block state info and the
         * marker.
         */
        private final Query<ChunkStore> query = Query.and(
                BlockModule.BlockStateInfo.getComponentType(), markerType);

        @Override public Query<ChunkStore> getQuery() { return query; }

        @Override
        public void onEntityAdded(Ref<ChunkStore> ref, AddReason reason, Store<ChunkStore> store,
                                  CommandBuffer<ChunkStore> cb) {
            // Pure statistics; the reason that matters for behavior is passed on to note as
            // fromLoad.
            if (reason == AddReason.SPAWN) evSpawn++;
            else if (reason == AddReason.LOAD) evLoad++;
            else evOther++;
            // A LOAD is flagged so note can skip positions that are already known and so it does
            // not count as a placement.
            note(ref, cb, /*added=*/true, /*fromLoad=*/reason == AddReason.LOAD);
        }
        @Override
        public void onEntityRemove(Ref<ChunkStore> ref, RemoveReason reason, Store<ChunkStore> store,
                                   CommandBuffer<ChunkStore> cb) {
            if (reason == RemoveReason.UNLOAD) return;   // chunk unload: the block itself stays
            evRemove++;
            // Removals queue a record with the removed flag so reconcile can forget state whose
            // block is gone.
            note(ref, cb, /*added=*/false, false);
        }

        /**
         * Resolves the world position from the block state info; any missing piece or thrown error
         * drops the event without queuing anything.
         */
        private void note(Ref<ChunkStore> ref, CommandBuffer<ChunkStore> cb, boolean added, boolean fromLoad) {
            try {
                // Components are read through the command buffer because these callbacks run while
                // the store is being processed.
                BlockModule.BlockStateInfo bsi = cb.getComponent(ref, BlockModule.BlockStateInfo.getComponentType());
                if (bsi == null) return;
                Vector3i pos = new Vector3i();
                if (!bsi.fillWorldPos(cb, pos)) return;
                World world = cb.getExternalData().getWorld();
                if (world == null) return;
                // A LOAD of a block that is already known needs no reconcile.
                if (fromLoad) {
                    // For a LOAD the block id is read from the owning section at the block's
                    // index; if specFor maps it and isKnown confirms the category here (or a
                    // registered component for component-only blocks), nothing is queued. If the
                    // section cannot be read, the load is queued like any other event.
                    Ref<ChunkStore> se = bsi.getSectionRef();
                    BlockSection sec = (se != null && se.isValid()) ? cb.getComponent(se, BlockSection.getComponentType()) : null;
                    if (sec != null) {
                        BlockType bt = BlockType.getAssetMap().getAsset(sec.get(bsi.getIndex()));
                        String id = bt != null ? bt.getId() : null;
                        String[] tm = id != null ? specFor(id) : null;
                        if (tm != null && isKnown(world, pos, tm[0])) return;
                    }
                }
                statEvents++;
                // 500 ms times 1,000,000 gives a deadline 500,000,000 ns from now.
                long due = System.nanoTime() + SETTLE_MS * 1_000_000L;
                String key = world.getName() + "|" + pos.x + "," + pos.y + "," + pos.z;
                Pending fresh = new Pending(world, pos, due);
                // putIfAbsent lets concurrent events at one position share a single record; an
                // existing record keeps its flags and only its deadline moves forward.
                Pending p = pending.putIfAbsent(key, fresh);
                if (p == null) p = fresh; else p.dueNanos = due;   // coalesce + reschedule
                if (added) {
                    // Flags are only ever set here, so a record that saw a remove and then a
                    // placement carries both.
                    if (!fromLoad) p.added = true;   // loads do not count as additions
                } else p.removed = true;
                // The player running the current tool paste in this world, if any.
                if (added && !fromLoad && !pasteOwnerByWorld.isEmpty()) {
                    UUID owner = pasteOwnerByWorld.get(world.getName());
                    if (owner != null) p.owner = owner;
                }
            } catch (Throwable ignored) {}
        }
    }

    /** Reconcile all debounce-due candidates; work runs world-thread per world. */
    void drain() {
        // One timestamp for the whole scan, so every entry is judged against the same instant.
        long now = System.nanoTime();
        Map<World, List<Pending>> byWorld = new HashMap<>();
        Iterator<Map.Entry<String, Pending>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Pending> e = it.next();
            Pending p = e.getValue();
            // Positive difference means the deadline lies in the future; subtraction keeps this
            // right across nanoTime wraparound.
            if (p.dueNanos - now > 0) continue;
            it.remove();
            // Between the check above and the removal, note on another thread may have pushed the
            // deadline forward; such a record is put back, and putIfAbsent keeps a fresh record if
            // note already created one for the key.
            if (p.dueNanos - now > 0) {                 // event landed after the scan
                pending.putIfAbsent(e.getKey(), p);
                continue;
            }
            // Grouped by World reference so each world receives one posted batch per drain.
            byWorld.computeIfAbsent(p.world, w -> new ArrayList<>()).add(p);
        }
        for (Map.Entry<World, List<Pending>> e : byWorld.entrySet()) {
            World world = e.getKey();
            List<Pending> list = e.getValue();
            // Shared across every slice of this batch: [0] batch start, [1] nanos spent inside
            // reconcile loops, [2] adoptions, [3] forgettings.
            long[] tm = new long[] { System.nanoTime(), 0, 0, 0 };  // start, reconcile nanos, adopted, forgotten
            // Runs the batch on the world's own thread; if the post is rejected the whole batch is
            // lost without retry.
            try { world.execute(() -> reconcileBatch(world, list, 0, tm)); }
            catch (Exception ignored) {}
        }
    }

    /**
     * Reconciles up to 100 entries of a batch, then schedules the rest for a
     * later world-thread pass so a large batch never blocks the world thread
     * in one stretch.
     */
    void reconcileBatch(World world, List<Pending> list, int from, long[] tm) {
        long t0 = System.nanoTime();
        // Slices of 100: a 250-entry list runs as 0..99, 100..199 and 200..249 in three separate
        // world thread tasks.
        int n = Math.min(list.size(), from + 100);
        for (int i = from; i < n; i++) {
            try {
                // A failure in one entry is swallowed so the rest of the slice still runs.
                int r = reconcile(world, list.get(i));
                // Decodes reconcile's bit mask: r = 3 counts as both an adoption and a forgetting.
                if ((r & 1) != 0) tm[2]++;
                if ((r & 2) != 0) tm[3]++;
            } catch (Throwable ignored) {}
        }
        // Only time spent inside this loop is added, not the waiting between slices.
        tm[1] += System.nanoTime() - t0;
        if (n < list.size()) {
            // The next slice goes through the scheduler with a 1 ms delay and is then posted back,
            // letting other world tasks run between slices; n and tm carry the progress forward.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                try { world.execute(() -> reconcileBatch(world, list, n, tm)); }
                catch (Exception ignored) {}
            }, 1, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Re-derives the state for one position: a bluestone block that is not
     * known is adopted; tracked categories that no longer match the block are
     * forgotten. Non-ticking chunks are deferred. Runs world-thread.
     *
     * @return bit 0 = adopted, bit 1 = forgotten
     */
    int reconcile(World world, Pending p) {
        Vector3i pos = p.pos;
        int cx = ChunkUtil.indexChunkFromBlock(pos.x, pos.z);
        // Column lookup by x and z only; a chunk not in memory returns 0 and the record is
        // dropped, relying on the LOAD event to queue the position again.
        WorldChunk col = WorldBlocks.getChunkIfInMemory(world, cx);
        if (col == null) return 0;                     // unloaded: the eventual LOAD handles it
        BlockType bt = WorldBlocks.getBlockType(world, pos.x, pos.y, pos.z);
        if (bt == null) return 0;
        String id = bt.getId();
        // tmpl is {category, entry type, default data}, or null when the id is not a bluestone
        // block.
        String[] tmpl = id != null ? specFor(id) : null;

        if (tmpl == null) {
            // No longer a bluestone block at all.
            return forgetAt(world, pos, null) ? 2 : 0;
        }
        String cat = tmpl[0];
        if (cat == null) {
            // Component-only block (button, unpressed lever).
            int forgot = forgetAt(world, pos, null) ? 2 : 0;
            // Already registered: only a possible forgetting is reported.
            if (plugin.redHasComponent(world, pos)) return forgot;
            // Registration waits for a ticking chunk; until then the record is requeued through
            // deferAgain.
            if (!WorldBlocks.isTicking(world, col.getReference())) { deferAgain(p); return forgot; }
            // Buttons additionally go through handleKnopfTimeout before registration.
            if (id.contains("BluestoneButton")) plugin.handleKnopfTimeout(world, pos);
            plugin.redRegister(world, pos);
            if (p.owner != null) plugin.setBlockOwner(pos, p.owner);
            statAdopted++;
            return forgot | 1;
        }

        // Keeps the block's own category and drops others, for example stale "lever" state where a
        // torch now stands.
        int forgot = forgetAt(world, pos, cat) ? 2 : 0;
        if (isKnown(world, pos, cat)) {
            // Known block that was removed and re-added: refresh marker and visual.
            if (p.removed && p.added && WorldBlocks.isTicking(world, col.getReference())) {
                mirrorAll(world, pos, cat);
                plugin.resyncCellVisual(world, pos);
            }
            return forgot;
        }

        // Adoption also needs a ticking chunk; otherwise the record is requeued.
        if (!WorldBlocks.isTicking(world, col.getReference())) { deferAgain(p); return forgot; }

        // Unknown bluestone block: adopt it. The marker's data is used when it
        // belongs to the same category, otherwise the category default.
        Marker pm = markerAt(world, pos);
        // Example: a pulse block whose marker holds category "pulse" and data "7" is adopted with
        // "7"; with no marker or another category it falls back to tmpl[2], which is "0" for pulse
        // and null elsewhere.
        String adoptData = (pm != null && pm.data != null && cat.equals(pm.category)) ? pm.data : tmpl[2];
        // Hopper filters are restored before the entry is adopted.
        if (id.contains("BluestoneHopper")) {
            // A missing or malformed filter leaves pipeFilters untouched; when one is restored,
            // saveFilters persists the map.
            try { String[] f = pm != null ? splitFilter(pm.filter) : null;
                  if (f != null) { plugin.pipeFilters.put(FenmenexBluestone.posKey(pos), f); plugin.hopper.saveFilters(); } } catch (Exception ignored) {}
        }
        // Orientation is normalized before the entry is created, so registration sees the final
        // block id and rotation.
        normalizeToolPlacedOrientation(world, col, pos, id);
        FenmenexBluestone.BlockEntry e = plugin.addPendingEntry(cat, world.getName(), pos, tmpl[1], adoptData);
        // The freshly added entry is restored at once on this world thread.
        plugin.restoreOneEntry(world, cat, e, false, true);
        if (id.contains("BluestoneHopper")) {
            // Hopper links are refreshed only after the hopper itself is registered.
            try { plugin.hopper.updatePipeAndNeighbors(world, pos); } catch (Exception ignored) {}
        }
        if (p.owner != null) plugin.setBlockOwner(pos, p.owner);
        statAdopted++;
        return forgot | 1;
    }

    /** Converts a tool-pasted wire, repeater, counter, timer or toggle so its block id
     *  and rotation match the orientation the paste rotation implies. */
    void normalizeToolPlacedOrientation(World world, WorldChunk col, Vector3i pos, String id) {
        // Only ids containing one of the wire, repeater, counter, timer or toggle names are
        // changed; everything else returns untouched.
        if (id == null) return;
        try {
            int ri = WorldBlocks.getRotationIndex(world, pos.x, pos.y, pos.z);
            // Rotation indexes 0 to 3 are the horizontal ones; any other value leaves the block as
            // it is.
            if (ri < 0 || ri > 3) return;                    // only horizontal rotations

            if (id.contains("BluestoneWire")) {
                // Wire is reset to rotation 0.
                if (ri == 0) return;
                // Wires keep their block id and lose only the rotation; SWAP_KEEP_ENTITY is passed
                // so the block entity is kept through the swap.
                int blockId = WorldBlocks.getBlock(world, pos.x, pos.y, pos.z);
                BlockType cached = BlockType.getAssetMap().getAsset(blockId);
                if (cached != null) WorldBlocks.setBlock(world, pos.x, pos.y, pos.z, blockId, cached, 0, 0, FenmenexBluestone.SWAP_KEEP_ENTITY);
                return;
            }

            // baseline is the orientation-free id, plainBase faces -z, plainBase + "W" faces -x
            // and ewBase faces +x; slotSuffix carries the variant back into the new id.
            String baseline;
            String plainBase;
            String ewBase;
            String slotSuffix;

            if (id.contains("BluestoneRepeater")) {
                baseline  = FenmenexBluestone.repeaterOrientationBaseId(id);
                plainBase = "BluestoneRepeater";
                ewBase    = "BluestoneRepeaterEW";
                int delay = FenmenexBluestone.repeaterDelayFromId(id);
                // Example: a repeater with delay 3 keeps suffix "D3", while delay 1 needs no
                // suffix.
                slotSuffix = delay == 1 ? "" : "D" + delay;
            } else if (id.contains("BluestoneCounter")) {
                baseline  = FenmenexBluestone.counterOrientationBaseId(id);
                plainBase = "BluestoneCounter";
                ewBase    = "BluestoneCounterEW";
                int target  = FenmenexBluestone.counterTargetFromId(id);
                slotSuffix = target == 1 ? "" : "C" + target;
            } else if (id.contains("BluestoneTimer")) {
                baseline  = FenmenexBluestone.timerOrientationBaseId(id);
                plainBase = "BluestoneTimer";
                ewBase    = "BluestoneTimerEW";
                int index   = FenmenexBluestone.timerIndexFromId(id);
                slotSuffix = index == 1 ? "" : "S" + index;
            } else if (id.contains("BluestoneToggle")) {
                baseline  = FenmenexBluestone.cleanBlockId(id);
                plainBase = "BluestoneToggle";
                ewBase    = "BluestoneToggleEW";
                slotSuffix  = "";
            } else {
                return;
            }
            if (baseline == null) return;

            int x;
            int z;
            // Direction as an (x, z) vector; a baseline matching none of the three forms is left
            // alone.
            if (baseline.equals(plainBase + "W")) { x = -1; z = 0; }
            else if (baseline.equals(ewBase)) { x = 1; z = 0; }
            else if (baseline.equals(plainBase)) { x = 0; z = -1; }
            else return;

            // Rotate the direction by the pasted rotation index.
            for (int i = 0; i < ri; i++) { int old = x; x = z; z = -old; }
            // Each rotation step maps (x, z) to (z, -x). Plain (0,-1) with ri = 1 becomes (-1,0),
            // the "W" id at rotation 0; with ri = 2 it becomes (0,1), the plain id at rotation 2;
            // with ri = 3 it becomes (1,0), the EW id.
            String wanted;
            int desiredRotation;
            // Facing +z is expressed by rotation 2 on the plain id; the other three directions are
            // expressed by id at rotation 0.
            if (z < 0)      { wanted = plainBase; desiredRotation = 0; }
            else if (z > 0) { wanted = plainBase; desiredRotation = 2; }
            else if (x < 0) { wanted = plainBase + "W"; desiredRotation = 0; }
            else            { wanted = ewBase; desiredRotation = 0; }
            // Already in the wanted form, so no block write happens.
            if (wanted.equals(baseline) && desiredRotation == ri) return;

            // Keep the current interaction state across the block swap.
            BlockType old = BlockType.getAssetMap().getAsset(
                    WorldBlocks.getBlock(world, pos.x, pos.y, pos.z));
            // The interaction state is read before the swap, since the old block type is gone
            // afterwards.
            String state = old != null ? old.getStateForBlock(old) : null;
            final String targetId = wanted + slotSuffix;
            int targetIndex = BlockType.getAssetMap().getIndex(targetId);
            // Integer.MIN_VALUE means no asset is registered under the target id, for example a
            // missing variant; the block is then left unchanged.
            if (targetIndex == Integer.MIN_VALUE) return;
            BlockType target = BlockType.getAssetMap().getAsset(targetIndex);
            if (target == null) return;
            WorldBlocks.setBlock(world, pos.x, pos.y, pos.z, targetIndex, target, desiredRotation, 0, FenmenexBluestone.SWAP_KEEP_ENTITY);
            // Only a non-empty, non-"default" state is reapplied to the new block.
            if (state != null && !state.isEmpty() && !"default".equals(state)) {
                try { WorldBlocks.setBlockInteractionState(world, pos, target, state); }
                catch (Exception ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /** The owned-state categories whose data is mirrored into the marker. */
    static boolean mirrored(String category) {
        // Only these four categories copy data into markers; hopper filters use their own field,
        // and all other categories store nothing there.
        return "pulse".equals(category)
            || "noteblock".equals(category)
            || "signalreset".equals(category)
            || "autocrafter".equals(category);
    }

    /**
     * Mirrors a block's own state into its existing marker, on the world thread.
     * Positions without a marker are left alone.
     */
    void mirrorData(String worldName, String category, Vector3i pos, String data) {
        // The position is copied because the copy is what the deferred world task uses,
        // independent of later changes to the caller's vector.
        if (markerType == null || worldName == null) return;
        if (!mirrored(category)) return;
        try {
            World world = Universe.get().getWorld(worldName);
            if (world == null) return;
            Vector3i p = new Vector3i(pos.x, pos.y, pos.z);
            // Runs inline when already on the world thread, otherwise posts to it.
            if (world.isInThread()) writeMirror(world, p, category, data);
            else world.execute(() -> writeMirror(world, p, category, data));
        } catch (Throwable ignored) {}
    }

    void writeMirror(World world, Vector3i pos, String category, String data) {
        try {
            WorldChunk col = WorldBlocks.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(pos.x, pos.z));
            if (col == null) return;
            Marker m = markerIn(col, pos);
            if (m == null) return;   // no marker component, nothing to write
            // With data null only data equality matters, because the category is compared with
            // itself; with data present both data and category must match to skip.
            if (Objects.equals(m.data, data) && Objects.equals(m.category, data == null ? m.category : category)) return;
            // Skip small changes (< 100) between two positive timer values.
            if (data != null && data.startsWith("timer=") && m.data != null && m.data.startsWith("timer=")) {
                try {
                    int neu = Integer.parseInt(data.substring(6).trim());
                    int old = Integer.parseInt(m.data.substring(6).trim());
                    if (neu > 0 && old > 0 && Math.abs(neu - old) < 100) return;
                } catch (NumberFormatException ignored) {}
            }
            m.category = data != null ? category : null;   // cleared data also clears the category
            m.data = data;
            // Flags the chunk so the changed marker is included when it is saved.
            col.markNeedsSaving();
        } catch (Throwable ignored) {}
    }

    /** Mirrors the hopper filter at the position into its existing marker, on the world thread. */
    void mirrorFilter(Vector3i pos) {
        if (markerType == null) return;
        try {
            // The world comes from the active hopper record if present, otherwise from redWorldOf;
            // with neither the call does nothing.
            FenmenexBluestone.HopperData hd = plugin.activeHoppers.get(FenmenexBluestone.posKey(pos));
            World world = hd != null ? hd.world : plugin.redWorldOf(pos);
            if (world == null) return;
            Vector3i p = new Vector3i(pos.x, pos.y, pos.z);
            if (world.isInThread()) writeFilterMirror(world, p);
            else world.execute(() -> writeFilterMirror(world, p));
        } catch (Throwable ignored) {}
    }

    void writeFilterMirror(World world, Vector3i pos) {
        try {
            WorldChunk col = WorldBlocks.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(pos.x, pos.z));
            Marker m = col != null ? markerIn(col, pos) : null;
            if (m == null) return;
            // A position without filters yields null here, which clears the marker's filter.
            String filter = joinFilter(plugin.pipeFilters.get(FenmenexBluestone.posKey(pos)));
            if (Objects.equals(m.filter, filter)) return;
            m.filter = filter;
            col.markNeedsSaving();
        } catch (Throwable ignored) {}
    }

    /** Writes all mirrored state of the category into the existing marker. */
    void mirrorAll(World world, Vector3i pos, String category) {
        // Hoppers are handled separately because their mirrored state is the filter, not data.
        if (mirrored(category)) writeMirror(world, pos, category, plugin.getBlockData(category, pos));
        if ("hopper".equals(category)) writeFilterMirror(world, pos);
    }

    /** Fresh marker pre-filled from the block's current state. */
    Marker filledMarker(Vector3i pos, String category) {
        // Fields stay null for categories that are neither mirrored nor hopper; a failure returns
        // whatever was filled so far.
        Marker m = new Marker();
        try {
            if (mirrored(category)) {
                String d = plugin.getBlockData(category, pos);
                if (d != null) { m.category = category; m.data = d; }
            }
            if ("hopper".equals(category)) m.filter = joinFilter(plugin.pipeFilters.get(FenmenexBluestone.posKey(pos)));
        } catch (Throwable ignored) {}
        return m;
    }

    /**
     * Example: {"A", null} gives "A|", {null, "B"} gives "|B" and {null, null} gives null.
     */
    static String joinFilter(String[] f) {
        if (f == null || (f[0] == null && f[1] == null)) return null;
        return (f[0] == null ? "" : f[0]) + "|" + (f[1] == null ? "" : f[1]);
    }

    /**
     * Inverse of joinFilter, splitting at the first '|': "A|" gives {"A", null}, "A|B|C" gives
     * {"A", "B|C"}, and "|" or text without '|' gives null.
     */
    static String[] splitFilter(String m) {
        if (m == null) return null;
        int i = m.indexOf('|');
        if (i < 0) return null;
        String t = m.substring(0, i), s = m.substring(i + 1);
        if (t.isEmpty() && s.isEmpty()) return null;
        return new String[] { t.isEmpty() ? null : t, s.isEmpty() ? null : s };
    }

    Marker markerAt(World world, Vector3i pos) {
        // Returns null when the chunk is not in memory, so callers treat that like a missing
        // marker.
        WorldChunk col = WorldBlocks.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(pos.x, pos.z));
        return col != null ? markerIn(col, pos) : null;
    }

    Marker markerIn(WorldChunk col, Vector3i pos) {
        try {
            // Looks up the block's component entity; a missing or invalid entity and any thrown
            // error all yield null.
            Ref<ChunkStore> block = WorldBlocks.getBlockComponentEntity(WorldBlocks.worldOf(col), pos.x, pos.y, pos.z);
            if (block == null || !block.isValid()) return null;
            return block.getStore().getComponent(block, markerType);
        } catch (Throwable ignored) { return null; }
    }

    /** Player running the active tool paste, per world name. */
    final ConcurrentHashMap<String, UUID> pasteOwnerByWorld = new ConcurrentHashMap<>();
    /**
     * Reflective handle cached after the first successful lookup.
     */
    private volatile Field builderStatesField;
    /**
     * Set after any failure in findPaster, which then always returns null.
     */
    private volatile boolean builderStatesBroken;

    /** Tracks the player behind each prefab paste so adopted blocks get that owner. */
    final class PasteOwnerSystem extends WorldEventSystem<EntityStore, PrefabPasteEvent> {
        /**
         * Subscribes to prefab paste events in the entity store.
         */
        PasteOwnerSystem() { super(PrefabPasteEvent.class); }
        @Override
        public void handle(Store<EntityStore> store, CommandBuffer<EntityStore> cb, PrefabPasteEvent event) {
            // One owner is kept per world name; a later paste start in the same world overwrites
            // it, and any end removes it. Any thrown error clears the whole map.
            try {
                World world = cb.getExternalData().getWorld();
                if (world == null) return;
                // Paste end clears the owner.
                UUID owner = event.isPasteStart() ? findPaster(event.getPrefabId()) : null;
                if (owner != null) pasteOwnerByWorld.put(world.getName(), owner);
                else pasteOwnerByWorld.remove(world.getName());
            } catch (Throwable ignored) { pasteOwnerByWorld.clear(); }
        }
    }

    /** Finds the player whose builder selection holds the given prefab, via reflection. */
    UUID findPaster(int prefabId) {
        // Reads BuilderToolsPlugin's private builderStates map by reflection and scans each
        // player's selection for the prefab id.
        if (builderStatesBroken) return null;
        try {
            Field f = builderStatesField;
            if (f == null) {
                f = BuilderToolsPlugin.class.getDeclaredField("builderStates");
                f.setAccessible(true);
                builderStatesField = f;
            }
            @SuppressWarnings("unchecked")
            Map<UUID, BuilderToolsPlugin.BuilderState> states = (Map<UUID, BuilderToolsPlugin.BuilderState>) f.get(BuilderToolsPlugin.get());
            for (Map.Entry<UUID, BuilderToolsPlugin.BuilderState> en : states.entrySet()) {
                BlockSelection sel = en.getValue().getSelection();
                // Returns the first matching player in the map's iteration order, or null when no
                // selection holds that prefab.
                if (sel != null && sel.getPrefabId() == prefabId) return en.getKey();
            }
        } catch (Throwable ex) { builderStatesBroken = true; }
        return null;
    }

    boolean isKnown(World world, Vector3i pos, String cat) {
        // Component-only blocks count as known when registered; categories count when tracked or
        // when an entry is still pending.
        if (cat == null) return plugin.redHasComponent(world, pos);
        return plugin.isTracked(cat, pos) || plugin.hasPendingEntry(cat, world.getName(), pos);
    }

    /** {category (null = component only), entry type, default data} for a bluestone block id, or null. */
    String[] specFor(String id) {
        // Matching is by substring in a fixed order, and ids containing "PistonHead" are excluded
        // first. Example: "BluestoneLeverPressed" gives {"lever", "BluestoneLever", null}, a lever
        // id without "Pressed" gives all nulls, and an id containing "Bluestone" that matches no
        // branch gives null.
        if (!id.contains("Bluestone") || id.contains("PistonHead")) return null;
        if (id.contains("BluestoneWire") || id.contains("BluestoneRepeater")
                || id.contains("BluestoneCounter") || id.contains("BluestoneTimer")
                || id.contains("BluestoneToggle"))
            return new String[]{"signalreset", "Bluestone", null};
        if (id.contains("BluestoneTorch")) return new String[]{"torch", "BluestoneTorch", null};
        if (id.contains("BluestoneLever")) return id.contains("Pressed")
                ? new String[]{"lever", "BluestoneLever", null} : new String[]{null, null, null};
        if (id.contains("BluestoneButton")) return new String[]{null, null, null};
        if (id.contains("BluestonePressurePlate")) return new String[]{"pressureplate", "BluestonePressurePlate", null};
        if (id.contains("BluestonePulse")) return new String[]{"pulse", "BluestonePulse", "0"};
        if (id.contains("BluestoneComparator")) return new String[]{"comparator", "BluestoneComparator", null};
        if (id.contains("BluestoneDaylightSensor")) return new String[]{"daylight", "BluestoneDaylightSensor", null};
        if (id.contains("BluestoneBeamSensor")) return new String[]{"beam", "BluestoneBeamSensor", null};
        if (id.contains("BluestoneObserver")) return new String[]{"observer", "BluestoneObserver", null};
        if (id.contains("BluestoneLamp")) return new String[]{"lamp", "BluestoneLamp", null};
        if (id.contains("BluestoneNoteBlock")) return new String[]{"noteblock", "BluestoneNoteBlock", null};
        if (id.contains("BluestonePowerBlock")) return new String[]{"powerblock", "BluestonePowerBlock", null};
        if (id.contains("BluestonePiston") || id.contains("BluestoneStickyPiston"))
            return new String[]{"piston", "Piston", null};
        if (id.contains("BluestoneAutoCrafter")) return new String[]{"autocrafter", "BluestoneAutoCrafter", null};
        if (id.contains("BluestoneHopper")) return new String[]{"hopper", "BluestoneHopper", null};
        if (id.contains("BluestoneEjector")) return new String[]{"ejector", "BluestoneEjector", null};
        if (id.contains("BluestoneApplicator")) return new String[]{"applicator", "BluestoneApplicator", null};
        if (id.contains("BluestoneIncinerator")) return new String[]{"incinerator", "BluestoneIncinerator", null};
        if (id.contains("BluestoneRail")) return new String[]{"railbooster", "BluestoneRail", null};
        return null;
    }

    /**
     * All 19 categories specFor can return; forgetAt only ever forgets categories listed here.
     */
    static final String[] ALL_CATEGORIES = { "signalreset","torch","lever","pressureplate","pulse","comparator","daylight","beam","observer","lamp","noteblock","powerblock","piston","hopper","ejector","applicator","incinerator","railbooster","autocrafter" };

    /**
     * Forgets every tracked category at the position except {@code blockCategory},
     * the category of the block still at the position (null = no category).
     *
     * @return true if anything was actually forgotten
     */
    boolean forgetAt(World world, Vector3i pos, String blockCategory) {
        boolean any = false;
        String wn = world.getName();
        for (String cat : ALL_CATEGORIES) {
            if (cat.equals(blockCategory)) continue;
            // A category counts when tracked or still pending; its unregister failure is swallowed
            // but still reported as forgotten.
            if (plugin.isTracked(cat, pos) || plugin.hasPendingEntry(cat, wn, pos)) {
                any = true;
                try { forgetCategory(world, pos, cat); } catch (Throwable ignored) {}
            }
        }
        // The component registration is considered only when no category should remain at the
        // position.
        if (blockCategory == null && plugin.redHasComponent(world, pos)) {
            // The component stays on bluestone blocks and native doors; elsewhere it is dropped.
            BlockType bt = WorldBlocks.getChunkIfInMemory(world,
                ChunkUtil.indexChunkFromBlock(pos.x, pos.z)) != null
                ? WorldBlocks.getBlockType(world, pos.x, pos.y, pos.z) : null;
            // If the chunk is not in memory or the block type is unknown, the component is kept.
            if (bt == null) return any;
            String bid = bt.getId();
            boolean door = bid != null && (bid.contains("Bluestone") || plugin.isNativeDoor(bt));
            if (!door) { plugin.redUnregister(world, pos); any = true; }
        }
        // The owner is cleared only when the position keeps no category and something was
        // forgotten.
        if (any && blockCategory == null) plugin.clearBlockOwner(pos);
        if (any) statForgotten++;
        return any;
    }

    /** Forgets one category at a position. */
    void forgetCategory(World world, Vector3i pos, String cat) {
        // Each case unregisters one category from its registries; a category matching no case does
        // nothing.
        switch (cat) {
            case "torch":          plugin.unregisterTorch(pos, world); break;
            case "lever":          plugin.redUnregister(world, pos); plugin.unregisterAutonomousBlock("lever", pos); break;
            case "pressureplate":  plugin.unregisterPlate(pos, world); break;
            case "observer":       plugin.sensors.unregisterObserver(pos); break;
            case "lamp":           plugin.unregisterLamp(pos, world); break;
            default:
                if (cat.equals("signalreset")) { plugin.redUnregister(world, pos); plugin.removeFromPersistence("signalreset", pos); }
                else if (cat.equals("pulse")) plugin.unregisterPulseGenerator(pos);
                else if (cat.equals("comparator")) plugin.sensors.unregisterComparator(pos);
                else if (cat.equals("daylight")) plugin.sensors.unregisterDaylightSensor(pos);
                else if (cat.equals("beam")) plugin.sensors.unregisterBeam(pos);
                else if (cat.equals("noteblock")) plugin.noteBlock.unregisterNoteBlock(pos, world);
                else if (cat.equals("powerblock")) plugin.unregisterPowerBlock(world, pos);
                else if (cat.equals("piston")) {
                    plugin.redUnregister(world, pos); plugin.unregisterAutonomousBlock("piston", pos);
                }
                else if (cat.equals("hopper")) { plugin.hopper.unregisterHopper(pos); plugin.redUnregister(world, pos); }
                else if (cat.equals("autocrafter")) { plugin.autoCrafter.unregisterCrafter(pos); plugin.redUnregister(world, pos); }
                else if (cat.equals("ejector")) { plugin.ejector.unregisterEjector(pos); plugin.redUnregister(world, pos); }
                else if (cat.equals("applicator")) { plugin.applicator.unregisterApplicator(pos); plugin.redUnregister(world, pos); }
                else if (cat.equals("incinerator")) { plugin.ejector.unregisterIncinerator(pos); plugin.redUnregister(world, pos); }
                else if (cat.equals("railbooster")) { plugin.redUnregister(world, pos); plugin.removeFromPersistence("railbooster", pos); plugin.railModule.invalidatePaths(world); }
        }
    }

    /** Makes sure the block at a loaded position carries the marker component. */
    void ensureMarker(World world, Vector3i pos, BlockType bt, String category) {
        // Creates the marker if absent, otherwise refreshes its mirrored fields; every failure is
        // swallowed.
        try {
            if (markerType == null || bt == null) return;
            WorldChunk col = WorldBlocks.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(pos.x, pos.z));
            if (col == null) return;   // unloaded — handled when it loads
            Ref<ChunkStore> block = WorldBlocks.getBlockComponentEntity(world, pos.x, pos.y, pos.z);
            if (block == null || !block.isValid()) {
                // No live block entity: create one holding the marker, unless a holder already exists.
                if (WorldBlocks.getBlockComponentHolder(world, pos.x, pos.y, pos.z) != null) return;
                // Builds a new holder carrying a marker prefilled from current state and sets it
                // at the current rotation index, keeping the block's orientation.
                Holder<ChunkStore> holder = ChunkStore.REGISTRY.newHolder();
                holder.putComponent(markerType, filledMarker(pos, category));
                WorldBlocks.setState(world, pos.x, pos.y, pos.z, bt,
                    FenmenexBluestone.rotationIndexAt(world, pos.x, pos.y, pos.z), holder);
                return;
            }
            Store<ChunkStore> store = block.getStore();
            Marker existing = store.getComponent(block, markerType);
            // An existing marker is refreshed through mirrorAll instead of replaced, so unmirrored
            // fields stay intact.
            if (existing == null) store.addComponent(block, markerType, filledMarker(pos, category));
            else mirrorAll(world, pos, category);
        } catch (Throwable ignored) {}
    }
}
