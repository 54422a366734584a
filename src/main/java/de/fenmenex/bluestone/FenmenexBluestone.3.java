package de.fenmenex.bluestone;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import org.joml.Vector3i;

public class FenmenexBluestone extends JavaPlugin {
    /**
     * Timer lengths in seconds, selected by the 1-based index in the block id (see timerTicks).
     */
    static final int[] TIMER_SECONDS = {15, 30, 45, 60, 120, 180, 300, 600};

    final RailModule railModule = new RailModule(this);

    final PistonModule piston = new PistonModule(this);

    final NoteBlockModule noteBlock = new NoteBlockModule(this);

    final EjectorModule ejector = new EjectorModule(this);

    final SensorModule sensors = new SensorModule(this);

    final ApplicatorModule applicator = new ApplicatorModule(this);

    /**
     * Keyed by posKey, e.g. "12,64,-3", which carries no world name.
     */
    final ConcurrentHashMap<String, ComparatorData> activeComparators = new ConcurrentHashMap<>();
    static class ComparatorData {
        final World world; final Vector3i pos;
        int lastSignalRange = 0;
        List<Vector3i> lastActivated = null;
        volatile long generation = 0;
        ComparatorData(World w, Vector3i p) { world = w; pos = p; }
    }
    final ConcurrentHashMap<String, DaylightData> activeDaylightSensors = new ConcurrentHashMap<>();
    static class DaylightData {
        final World world; final Vector3i pos;
        /**
         * -1 marks a sensor that has not been measured yet; sourceLevel clamps it to 0.
         */
        volatile int lastLevel = -1;
        DaylightData(World w, Vector3i p) { world = w; pos = p; }
    }
    final java.util.Set<String> woodBlockIds = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * The engine, component and world maps are all keyed by world name.
     */
    final ConcurrentHashMap<String, RedstoneEngine> redEngines = new ConcurrentHashMap<>();
    final ConcurrentHashMap<String, ConcurrentHashMap<String, Vector3i>> redComponents = new ConcurrentHashMap<>();
    final ConcurrentHashMap<String, World> redWorlds = new ConcurrentHashMap<>();
    final java.util.Map<String, Integer> roleByBlockId = new java.util.concurrent.ConcurrentHashMap<>();
    final java.util.Map<String, Boolean> solidByBlockId = new java.util.concurrent.ConcurrentHashMap<>();

    <T> void runPerWorldBatched(Iterable<T> items,
                                java.util.function.Function<T, World> worldOf,
                                java.util.function.Consumer<T> action) {
        // Items are grouped by World identity so each world gets a single execute call. Items
        // whose world is null are dropped, and one failing item does not stop the rest of its
        // batch.
        java.util.Map<World, List<T>> byWorld = new java.util.IdentityHashMap<>();
        for (T it : items) {
            World w = worldOf.apply(it);
            if (w != null) byWorld.computeIfAbsent(w, k -> new ArrayList<>()).add(it);
        }
        for (java.util.Map.Entry<World, List<T>> e : byWorld.entrySet()) {
            List<T> batch_ = e.getValue();
            try {
                e.getKey().execute(() -> {
                    for (T t : batch_) { try { action.accept(t); } catch (Exception ignored) {} }
                });
            } catch (Exception ignored) {}
        }
    }

    final java.util.Map<String, double[][]> viewerPosByWorld = new java.util.concurrent.ConcurrentHashMap<>();
    final java.util.Map<String, Long> viewerPosAt = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * 60 ms expressed in nanoseconds, compared against System.nanoTime deltas.
     */
    static final long RED_TICK_MIN_SPACING_NANOS = 60_000_000L;

    double[][] viewerPositions(World w) {
        String wn = w.getName(); long now = System.currentTimeMillis();
        Long ts = viewerPosAt.get(wn); double[][] cached = viewerPosByWorld.get(wn);
        // Player positions are cached per world name for 500 ms, so callers within that window get
        // the same array.
        if (ts != null && cached != null && now - ts < 500) return cached;
        java.util.ArrayList<double[]> list = new java.util.ArrayList<>(4);
        try {
            Store<EntityStore> es = w.getEntityStore().getStore();
            ComponentType<EntityStore, TransformComponent> TCT = TransformComponent.getComponentType();
            es.forEachChunk(Query.<EntityStore>and(Player.getComponentType(), TCT), (chunk, buf) -> {
                for (int i = 0; i < chunk.size(); i++) {
                    TransformComponent t = chunk.getComponent(i, TCT);
                    if (t != null) list.add(new double[]{t.getPosition().x, t.getPosition().z});
                }
            });
        } catch (Exception ignored) {}
        double[][] out = list.toArray(new double[0][]);
        viewerPosByWorld.put(wn, out); viewerPosAt.put(wn, now);
        return out;
    }

    boolean audienceNear(World w, Vector3i p) {
        // The range is a square of 192 blocks in x and z around each player; height is ignored.
        final int range = 192;
        for (double[] pos : viewerPositions(w)) {
            if (Math.abs(pos[0] - p.x) <= range && Math.abs(pos[1] - p.z) <= range) return true;
        }
        return false;
    }

    boolean audienceNearCached(World w, Vector3i p) {
        final int range = 192;
        double[][] cached = viewerPosByWorld.get(w.getName());
        // With no snapshot yet for this world, the cell is treated as near so it is not put to
        // sleep before the first refresh.
        if (cached == null) return true;
        for (double[] pos : cached) {
            if (Math.abs(pos[0] - p.x) <= range && Math.abs(pos[1] - p.z) <= range) return true;
        }
        return false;
    }

    /**
     * The audience check runs first, so chunk lookups only happen for cells near a player.
     */
    boolean cellAwake(World w, Vector3i p) { return audienceNear(w, p) && chunkInMemory(w, p.x, p.z); }

    boolean cellTicking(World w, Vector3i p) { return audienceNear(w, p) && isChunkLoaded(w, p); }

    final java.util.Map<String, Long> redLastTickNanos = new java.util.concurrent.ConcurrentHashMap<>();
    static final int RESTORE_ENTRIES_PER_TICK = 100;
    static final String BENCH_RECIPE_PACK = "FenmenexBluestoneRecipes";
    static final String BENCH_RECIPE_PACK_ID = "de.fenmenex:" + BENCH_RECIPE_PACK;
    static final String PISTON_HEAD_MARK = "PistonHead";

    void redTickAll() {
        for (java.util.Map.Entry<String, RedstoneEngine> en : redEngines.entrySet()) {
            World w = redWorlds.get(en.getKey());
            if (w == null) continue;
            RedstoneEngine eng = en.getValue();
            String k = en.getKey();
            try {
                w.execute(() -> {
                    try {
                        long now = System.nanoTime();
                        Long last = redLastTickNanos.get(k);
                        // The spacing check runs on the world thread, so at most one tick per
                        // world per 60 ms is processed, even if executes pile up.
                        if (last != null && now - last < RED_TICK_MIN_SPACING_NANOS) return;
                        redLastTickNanos.put(k, now);
                        // The player snapshot is refreshed before the pulse, incinerator and
                        // engine steps, so cached audience checks during this tick see current
                        // positions.
                        viewerPositions(w);
                        pulseTickWorld(w, eng);
                        ejector.incineratorTickWorld(w);
                        eng.tick();
                    } catch (Exception ignored) {}
                });
            } catch (Exception ignored) {}
        }
    }

    //  The redstone engine host
    final class RedHost implements RedstoneEngine.Host {
        private final World world;
        RedHost(World world) { this.world = world; }

        @Override public Iterable<Vector3i> components() {
            ConcurrentHashMap<String, Vector3i> m = redComponents.get(world.getName());
            // A copy is returned so the engine can iterate while components are added or removed;
            // a world with no entry yields an empty list.
            return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
        }

        @Override public int role(Vector3i p) {
            BlockType bt = WorldBlocks.getBlockType(world, p);
            if (bt == null) return 0;
            String id = bt.getId();
            if (id == null) return 0;
            Integer cached = roleByBlockId.get(id);
            // Roles are cached by block id for the plugin's lifetime, so a role may depend only on
            // the id and on isNativeDoor.
            if (cached != null) return cached;
            int r = classifyRole(bt, id);
            roleByBlockId.put(id, r);
            return r;
        }

        // Roles: 0 none, 1 wire, 2 repeater, 3 torch, 4 source, 5 consumer, 6 counter, 7 timer/toggle
        private int classifyRole(BlockType bt, String id) {
            // This check must stay ahead of the piston match, because a piston head id also
            // contains the piston name.
            if (id.contains(PISTON_HEAD_MARK)) return 0;
            if (id.contains("BluestoneWire")) return 1;
            if (id.contains("BluestoneRepeater")) return 2;
            if (id.contains("BluestoneCounter")) return 6;
            if (id.contains("BluestoneTimer")) return 7;
            if (id.contains("BluestoneToggle")) return 7;
            if (id.contains("BluestoneTorch")) return 3;
            if (id.contains("BluestoneLever") || id.contains("BluestoneButton")
                    || id.contains("BluestonePressurePlate")
                    || id.contains("BluestonePulse")
                    || id.contains("BluestoneObserver")
                    || id.contains("BluestoneComparator")
                    || id.contains("BluestonePowerBlock")
                    || id.contains("BluestoneRailSensor")
                    || id.contains("BluestoneDaylightSensor")
                    || id.contains("BluestoneBeamSensor")) return 4;
            if (id.contains("BluestonePiston")
                    || id.contains("BluestoneStickyPiston")
                    || id.contains("BluestoneHopper")
                    || id.contains("BluestoneAutoCrafter")
                    || id.contains("BluestoneEjector")
                    || id.contains("BluestoneApplicator")
                    || id.contains("BluestoneLamp")
                    || id.contains("BluestoneNoteBlock")
                    || id.contains("BluestoneRailBooster")
                    || id.contains("BluestoneRailSwitch")
                    || id.contains("BluestoneRailActivator")) return 5;
            if (isNativeDoor(bt)) return 5;
            return 0;
        }

        @Override public int sourceLevel(Vector3i p) {
            BlockType bt = WorldBlocks.getBlockType(world, p);
            if (bt == null) return 0;
            String id = bt.getId();
            if (id == null) return 0;
            if (id.contains("BluestonePowerBlock")) return 15;
            if (id.contains("BluestoneComparator")) {
                ComparatorData cd = activeComparators.get(posKey(p));
                // Stored levels are clamped to 0..15. A missing comparator, or a daylight sensor
                // still at its initial -1, yields 0.
                return Math.max(0, Math.min(15, cd == null ? 0 : cd.lastSignalRange));
            }
            if (id.contains("BluestoneDaylightSensor")) {
                DaylightData dd = activeDaylightSensors.get(posKey(p));
                return Math.max(0, Math.min(15, dd == null ? 0 : dd.lastLevel));
            }
            // Power blocks, comparators and daylight sensors return before this point because
            // their level does not come from the block state.
            String state = bt.getStateForBlock(bt);
            if (state == null) return 0;
            if (id.contains("BluestoneLever") || id.contains("BluestoneButton"))
                return state.contains("Pressed") ? 15 : 0;
            if (id.contains("BluestonePressurePlate"))
                return state.contains("Open") ? 15 : 0;
            // Pulse blocks are classified as sources but report no level through this method.
            if (id.contains("BluestonePulse")) return 0;
            if (id.contains("BluestoneObserver"))
                return state.contains("Active") ? 15 : 0;
            if (id.contains("BluestoneBeamSensor"))
                return state.contains("Active") ? 15 : 0;
            if (id.contains("BluestoneRailSensor"))
                return railModule.sensorLevel(world, p);
            return 0;
        }

        @Override public List<Vector3i> neighbors(Vector3i p) { return getAdjacentPositionsList(p); }

        @Override public Vector3i repeaterBack(Vector3i p) {
            Vector3i fwd = getRepeaterForwardVector(world, p);
            // This is one step opposite the forward vector, e.g. p (5,64,5) facing (1,0,0) gives
            // (4,64,5).
            return new Vector3i(p.x - fwd.x, p.y - fwd.y, p.z - fwd.z);
        }

        @Override public Vector3i repeaterFront(Vector3i p) { return getRepeaterFrontPosition(world, p); }

        @Override public Vector3i torchInput(Vector3i p) {
            Vector3i d = getTorchInputDirection(world, p);
            return new Vector3i(p.x + d.x, p.y + d.y, p.z + d.z);
        }

        @Override public boolean isPlainSolidBlock(Vector3i p) {
            BlockType bt = WorldBlocks.getBlockType(world, p);
            if (bt == null) return false;
            String id = bt.getId();
            if (id == null || id.isEmpty()) return false;
            Boolean cached = solidByBlockId.get(id);
            if (cached != null) return cached;
            // Blocks default to solid. Air/Empty, every Bluestone block, wood and doors are not
            // solid.
            boolean solid = true;
            if (id.contains("Air") || id.contains("Empty")) solid = false;
            else if (id.contains("Bluestone")) solid = false;
            else if (woodBlockIds.contains(cleanBlockId(id))) solid = false;
            else { try { if (bt.isDoor()) solid = false; } catch (Throwable ignored) {} }
            // The result is cached per id, so it must not depend on position or state.
            solidByBlockId.put(id, solid);
            return solid;
        }

        @Override public int repeaterDelay(Vector3i p) {
            BlockType bt = WorldBlocks.getBlockType(world, p);
            return repeaterDelayFromId(bt == null ? null : bt.getId());
        }

        @Override public int counterTarget(Vector3i p) {
            BlockType bt = WorldBlocks.getBlockType(world, p);
            return counterTargetFromId(bt == null ? null : bt.getId());
        }

        @Override public void counterCountChanged(Vector3i p, int count) {
            updateBlockData("signalreset", p, "count=" + count);
        }

        @Override public int timerTicks(Vector3i p) {
            BlockType bt = WorldBlocks.getBlockType(world, p);
            int idx = timerIndexFromId(bt == null ? null : bt.getId());
            // The timer index is 1-based and clamped to the table. Index 3 gives 45 s, 450 ticks;
            // index 0 or unknown gives 15 s, 150 ticks; anything above 8 gives 600 s, 6000 ticks.
            int i = Math.max(0, Math.min(TIMER_SECONDS.length - 1, idx - 1));
            return TIMER_SECONDS[i] * 10;
        }

        @Override public void timerStateChanged(Vector3i p, int state) {
            updateBlockData("signalreset", p, "timer=" + state);
        }

        @Override public boolean timerIsToggle(Vector3i p) {
            BlockType bt = WorldBlocks.getBlockType(world, p);
            String id = bt == null ? null : bt.getId();
            return id != null && id.contains("BluestoneToggle");
        }

        @Override public boolean timerMayTick(Vector3i p) {
            return cellAwake(world, p);
        }

        @Override public long chunkKey(int x, int z) { return ChunkUtil.indexChunkFromBlock(x, z); }

        @Override public boolean chunkLoaded(long key) {
            try { return WorldBlocks.getChunkIfInMemory(world, key) != null; } catch (Exception e) { return false; }
        }

        // kind: 1 wire, 2 lid, 3 trapdoor
        @Override public void setLit(Vector3i p, boolean lit, int kind, boolean red) {
            BlockType bt = WorldBlocks.getBlockType(world, p);
            if (bt == null) return;
            if (kind == 1) {
                // The wire state is recomputed from the current neighbour mask on every change, so
                // connections follow neighbouring edits.
                String stateId = wireStateFor(computeWireMask(world, p), lit);
                try { WorldBlocks.setBlockInteractionState(world, p, bt, stateId); } catch (Exception ignored) {}
                return;
            }
            String stateId;
            if (kind == 3) {
                // Trapdoors are inverted: power closes them.
                stateId = lit ? "CloseDoorOut" : "OpenDoorOut";
            } else if (kind == 2) {
                // For lids, red selects the In states; otherwise the Out states are used. Lit
                // means open in both cases.
                stateId = (red && lit) ? "OpenDoorIn" : (red ? "CloseDoorIn" : (lit ? "OpenDoorOut" : "CloseDoorOut"));
            } else {
                // Any other kind is handled like a plain open/close on the Out states.
                stateId = lit ? "OpenDoorOut" : "CloseDoorOut";
            }
            try { WorldBlocks.setBlockInteractionState(world, p, bt, stateId); } catch (Exception ignored) {}
        }

        @Override public void setConsumerPowered(Vector3i p, boolean pow) {
            BlockType bt = WorldBlocks.getBlockType(world, p);
            if (bt == null) return;
            String id = bt.getId();
            if (id == null) return;
            // Piston heads have no role of their own and must never be driven as pistons.
            if (id.contains(PISTON_HEAD_MARK)) return;
            if (isNativeDoor(bt)) { applyDoorSignal(world, p, pow); }
            else if (id.contains("BluestoneStickyPiston")) {
                if (pow) piston.activateStickyPiston(world, p);
                else piston.retractPistonVisual(world, p, bt, id);
            }
            else if (id.contains("BluestonePiston")) {
                if (pow) piston.activatePiston(world, p);
                else piston.retractPistonVisual(world, p, bt, id);
            }
            else if (id.contains("BluestoneRailBooster")) {
                try { WorldBlocks.setBlockInteractionState(world, p, bt, pow ? "On" : "default"); } catch (Exception ignored) {}
                // The booster receives a fresh Vector3i rather than the engine's instance.
                railModule.onBoosterPowered(world, new Vector3i(p.x, p.y, p.z), pow);
            }
            else if (id.contains("BluestoneRailSwitch")) {
                try { WorldBlocks.setBlockInteractionState(world, p, bt, pow ? "On" : "default"); } catch (Exception ignored) {}
                // Switching a rail changes routes, so cached paths for this world are dropped.
                railModule.invalidatePaths(world);
            }
            else if (id.contains("BluestoneRailActivator")) {
                try { WorldBlocks.setBlockInteractionState(world, p, bt, pow ? "On" : "default"); } catch (Exception ignored) {}
            }
            else if (id.contains("BluestoneLamp")) { applyLampSignal(world, p, pow); }
            else if (id.contains("BluestoneNoteBlock")) {
                // Note blocks, ejectors and applicators act only when power arrives; losing power
                // does nothing.
                if (pow) noteBlock.playNoteBlock(world, p, -1, true);
            }
            else if (id.contains("BluestoneEjector")) { if (pow) ejector.triggerEjector(p); }
            else if (id.contains("BluestoneApplicator")) { if (pow) applicator.onApplicatorRedstoneSignal(world, p); }
        }

        @Override public boolean sourceFeeds(Vector3i s, Vector3i nb) {
            BlockType bt = WorldBlocks.getBlockType(world, s);
            String id = bt != null ? bt.getId() : null;
            // Unknown or missing blocks feed every neighbour.
            if (id == null) return true;
            if (id.contains("BluestoneComparator")) {
                Vector3i out = sensors.getComparatorOutputDirection(world, s);
                // A comparator feeds only the single neighbour on its output side.
                return s.x + out.x == nb.x && s.y + out.y == nb.y && s.z + out.z == nb.z;
            }
            if (id.contains("BluestoneBeamSensor")) {
                Vector3i fd = sensors.getBeamFaceDirection(world, s);
                // A beam sensor feeds only the neighbour opposite its face direction.
                return s.x - fd.x == nb.x && s.y - fd.y == nb.y && s.z - fd.z == nb.z;
            }
            if (id.contains("BluestoneObserver")) {
                Vector3i fd = sensors.getObserverFaceDirection(world, id, s);
                // An observer feeds every neighbour except the one it faces.
                return s.x + fd.x != nb.x || s.y + fd.y != nb.y || s.z + fd.z != nb.z;
            }
            return true;
        }

        @Override public boolean consumerAccepts(Vector3i c, Vector3i nb) {
            BlockType bt = WorldBlocks.getBlockType(world, c);
            String id = bt != null ? bt.getId() : null;
            if (id == null) return true;
            if (id.contains("BluestonePiston") || id.contains("BluestoneStickyPiston")) {
                Vector3i pd = anyPistonDir(world, c, id);
                if (pd == null) return true;
                // A piston refuses power from the face it pushes toward. If its direction cannot
                // be determined, it accepts from all sides.
                return c.x + pd.x != nb.x || c.y + pd.y != nb.y || c.z + pd.z != nb.z;
            }
            return true;
        }

        /**
         * Unlike posKey, this key includes the world name, e.g. "world|12,64,-3".
         */
        @Override public String key(Vector3i p) { return world.getName() + "|" + p.x + "," + p.y + "," + p.z; }
    }

    // Signal tracing
    static class SignalNode {
        final Vector3i pos;
        final int distance;
        final Vector3i cameFrom;
        
        SignalNode(Vector3i pos, int distance, Vector3i cameFrom) {
            this.pos = pos;
            this.distance = distance;
            this.cameFrom = cameFrom;
        }
    }

    public FenmenexBluestone(@Nonnull JavaPluginInit init) {
        super(init);
    }

    static String posKey(Vector3i p) { return p.x + "," + p.y + "," + p.z; }

}
