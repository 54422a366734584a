package de.fenmenex.bluestone;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.joml.Vector3i;

public class FenmenexBluestone extends JavaPlugin {
    final RailModule railModule = new RailModule(this);
    final PistonModule piston = new PistonModule(this);
    final NoteBlockModule noteBlock = new NoteBlockModule(this);
    final EjectorModule ejector = new EjectorModule(this);
    final SensorModule sensors = new SensorModule(this);
    final HopperModule hopper = new HopperModule(this);
    final AutoCrafterModule autoCrafter = new AutoCrafterModule(this);
    final SelfReportModule selfReport = new SelfReportModule(this);
    final ApplicatorModule applicator = new ApplicatorModule(this);

    /** One registry category: a simple substring filter + positions. */
    static class CategoryData {
        String blockIdContains = "";
        List<BlockEntry> positions = new ArrayList<>();
    }

    @Override protected void setup() {
        dataFilePath = getDataDirectory().resolve("autonomous_blocks.json");
        configFilePath = getDataDirectory().resolve("config.json");
        loadConfig();
        applyBenchRecipePack();
        loadDataFile();
        // Widen the persisted railbooster filter to every id containing "BluestoneRail".
        CategoryData _mig = persistedCategories.get("railbooster");
        if (_mig != null) {
            _mig.blockIdContains = "BluestoneRail";
        }
        rebuildPendingByChunk();
        getEntityStoreRegistry().registerSystem(new BluestoneUseBlockSystem());
        getEntityStoreRegistry().registerSystem(new RepeaterUsePreSystem());
        getEntityStoreRegistry().registerSystem(new CounterUsePreSystem());
        getEntityStoreRegistry().registerSystem(new TimerUsePreSystem());
        getEntityStoreRegistry().registerSystem(new BluestonePlaceBlockSystem());
        getEntityStoreRegistry().registerSystem(new BluestoneBreakBlockSystem());
        getEntityStoreRegistry().registerSystem(new OwnerPlaceBlockSystem());
        getEntityStoreRegistry().registerSystem(new ProtectDamageBlockSystem());
        getEntityStoreRegistry().registerSystem(new ProtectBreakBlockSystem());
        getEntityStoreRegistry().registerSystem(new ProtectContainerUsePreSystem());
        getEntityStoreRegistry().registerSystem(new PulseUseBlockSystem());
        getEntityStoreRegistry().registerSystem(new PulsePlaceBlockSystem());
        getEntityStoreRegistry().registerSystem(new PulseBreakBlockSystem());
        getEntityStoreRegistry().registerSystem(hopper.new HopperPlaceBlockSystem());
        getEntityStoreRegistry().registerSystem(hopper.new HopperBreakBlockSystem());
        getEntityStoreRegistry().registerSystem(hopper.new FilterUseBlockSystem());
        getEntityStoreRegistry().registerSystem(autoCrafter.new CrafterPlaceBlockSystem());
        getEntityStoreRegistry().registerSystem(autoCrafter.new CrafterBreakBlockSystem());
        getEntityStoreRegistry().registerSystem(autoCrafter.new CrafterUseBlockSystem());
        getEntityStoreRegistry().registerSystem(ejector.new EjectorPlaceBlockSystem());
        getEntityStoreRegistry().registerSystem(ejector.new EjectorBreakBlockSystem());
        getEntityStoreRegistry().registerSystem(ejector.new IncineratorPlaceBlockSystem());
        getEntityStoreRegistry().registerSystem(ejector.new IncineratorBreakBlockSystem());
        getEntityStoreRegistry().registerSystem(applicator.new ApplicatorUseBlockSystem());
        getEntityStoreRegistry().registerSystem(applicator.new ApplicatorPlaceBlockSystem());
        getEntityStoreRegistry().registerSystem(applicator.new ApplicatorBreakBlockSystem());
        getEntityStoreRegistry().registerSystem(new TorchPlaceBlockSystem());
        getEntityStoreRegistry().registerSystem(new TorchBreakBlockSystem());
        getEntityStoreRegistry().registerSystem(new PlatePlaceBlockSystem());
        getEntityStoreRegistry().registerSystem(new PlateBreakBlockSystem());
        getEntityStoreRegistry().registerSystem(new LampPlaceBlockSystem());
        getEntityStoreRegistry().registerSystem(new LampBreakBlockSystem());
        getEntityStoreRegistry().registerSystem(noteBlock.new NotePlaceBlockSystem());
        getEntityStoreRegistry().registerSystem(noteBlock.new NoteBreakBlockSystem());
        getEntityStoreRegistry().registerSystem(noteBlock.new NoteUsePreSystem());
        railModule.setup();
        getEntityStoreRegistry().registerSystem(new BoosterPlaceBlockSystem());
        getEntityStoreRegistry().registerSystem(new BoosterBreakBlockSystem());
        getEntityStoreRegistry().registerSystem(new CartPlaceBlockSystem());
        // The lifecycle system is registered only after railModule.setup() and only when a
        // minecart type is available. The protect system below is registered either way.
        if (railModule.getMinecartType() != null) getEntityStoreRegistry().registerSystem(railModule.createLifecycleSystem());
        getEntityStoreRegistry().registerSystem(railModule.createProtectSystem());
    }

    @Override protected void start() {
        hopper.loadFilters();
        selfReport.setup();
        try {
            Map<String, World> loaded = Universe.get().getWorlds();
            if (loaded != null && !loaded.isEmpty()) {
                // Listeners are attached here only for worlds already loaded at start. Any failure
                // is swallowed, so the tasks below are still scheduled.
                for (String wid : (Set<String>) loaded.keySet()) registerChunkLoadListener(wid);
            }
        } catch (Exception ignored) {}
        // The sweep first runs after 15 s, then every 60 s. Catching Throwable matters because a
        // scheduleAtFixedRate task that throws is never run again.
        pendingSweepTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
            () -> { try { sweepPendingRestores(); } catch (Throwable ignored) {} }, 15_000, 60_000, TimeUnit.MILLISECONDS);
        loadBlockOwners();
        buildWoodBlockIds();
        applicator.resolvePlantingIds();
        // Data is saved every 30 s, starting 30 s after start. The data file is written only while
        // dirty is set. Owners have their own dirty check.
        coreSaveTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
            () -> {
                try {
                    if (dirty) saveDataFile();
                    saveBlockOwnersIfDirty();
                } catch (Throwable ignored) {}
            }, 30_000, 30_000, TimeUnit.MILLISECONDS);
        // A position whose block is missing, or is not a wire, repeater, counter, timer or toggle,
        // is dropped from persistence. Matching blocks are reset to inactive.
        registerCallback("signalreset", (world, pos) -> {
            try {
                BlockType bt = W7.getBlockType(world, pos); String id = bt != null ? bt.getId() : null;
                if (id == null || (!id.contains("BluestoneWire") && !id.contains("BluestoneRepeater")
                        && !id.contains("BluestoneCounter") && !id.contains("BluestoneTimer")
                        && !id.contains("BluestoneToggle"))) {
                    removeFromPersistence("signalreset", pos); return; }
                setBlockInactive(world, pos);
                // Only timers and toggles also get a visual refresh after the reset.
                if (id.contains("BluestoneTimer") || id.contains("BluestoneToggle"))
                    redEngineFor(world).refreshVisual(pos);
            } catch (Exception ignored) {}
        });
        registerCallback("observer", (world, pos) -> sensors.registerObserver(world, pos, true));
        registerCallback("lever", (world, pos) -> reactivateLever(world, pos));
        registerCallback("hopper", (world, pos) -> hopper.registerHopper(world, pos));
        registerCallback("autocrafter", (world, pos) -> autoCrafter.registerCrafter(world, pos));
        registerCallback("ejector", (world, pos) -> ejector.registerEjector(world, pos));
        registerCallback("incinerator", (world, pos) -> {
            // A restored incinerator starts at level 0 and has no active entry until something
            // drives it again.
            activeIncinerators.remove(posKey(pos)); ejector.applyIncineratorLevel(world, pos, 0); });
        registerCallback("applicator", (world, pos) -> {
            // The owner is mapped only when one was stored. Otherwise applicatorOwnerMap gets no
            // entry for this position.
            String ky = posKey(pos); java.util.UUID o = applicator.loadOwner(pos);
            if (o != null) applicatorOwnerMap.put(ky, o); });
        registerCallback("torch", (world, pos) -> registerTorch(world, pos));
        registerCallback("pressureplate", (world, pos) -> registerPlate(world, pos));
        registerCallback("lamp", (world, pos) -> registerLamp(world, pos));
        registerCallback("noteblock", (world, pos) -> noteBlock.registerNoteBlock(world, pos));
        // The block check runs on the world's own thread through world.execute. A position no
        // longer holding a rail part is removed from persistence.
        registerCallback("railbooster", (world, pos) -> world.execute(() -> {
            try {
                BlockType rbT = W7.getBlockType(world, pos);
                if (rbT != null && isRailPartId(rbT.getId())) redRegister(world, pos);
                else removeFromPersistence("railbooster", pos);
            } catch (Exception ignored) {}
        }));
        registerCallback("piston", (world, pos) -> {
            try {
                BlockType pT = W7.getBlockType(world, pos);
                if (pT == null) return; String pId = pT.getId(); if (pId == null) return;
                // Heads are rejected before the piston test because a head id could also contain
                // "BluestonePiston" and would otherwise have its visual retracted.
                if (pId.contains("PistonHead")) return;
                if (pId.contains("BluestonePiston") || pId.contains("BluestoneStickyPiston"))
                    piston.retractPistonVisual(world, pos, pT, pId);
            } catch (Exception ignored) {}
        });
        registerCallback("pulse", (world, pos) -> {
            String ky = posKey(pos);
            // A second restore for a position that is already running is ignored, so no second
            // pulse cycle starts.
            if (activePulseGenerators.containsKey(ky)) return;
            // An index equal to PULSE_FREQUENCIES.length means "always on".
            int startFreq = 0; String stored = getBlockData("pulse", pos);
            // A stored index outside 0..PULSE_FREQUENCIES.length, or text that is not a number,
            // falls back to 0 (500 ms). With six entries, "6" is always on and "7" becomes 0.
            if (stored != null) { try { startFreq = Integer.parseInt(stored);
                if (startFreq < 0 || startFreq > PULSE_FREQUENCIES.length) startFreq = 0; } catch (NumberFormatException e) { startFreq = 0; } }
            frequencyMap.put(ky, startFreq);
            PulseData pd = new PulseData(world, pos, startFreq);
            // Always-on generators are marked on before startPulseCycle runs, so the first cycle
            // already sees them as on.
            if (startFreq >= PULSE_FREQUENCIES.length) pd.isCurrentlyOn = true;
            activePulseGenerators.put(ky, pd);
            startPulseCycle(pd);
        });
        registerCallback("comparator", (world, pos) -> {
            String ky = posKey(pos);
            // A duplicate registration keeps the existing ComparatorData and its last state.
            if (activeComparators.containsKey(ky)) return;
            activeComparators.put(ky, new ComparatorData(world, pos));
        });
        registerCallback("daylight", (world, pos) -> {
            String ky = posKey(pos);
            if (activeDaylightSensors.containsKey(ky)) return;
            activeDaylightSensors.put(ky, new DaylightData(world, pos));
        });
        // Scan rates: observers and daylight sensors every 500 ms, comparators and hoppers every
        // 200 ms, plates every 250 ms, beams every 50 ms, and the signal tick every 100 ms. Each
        // task catches Throwable so one failure does not stop all later runs.
        observerScanTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
            () -> { try { if (!activeObservers.isEmpty()) runPerWorldBatched(activeObservers.values(), d -> d.world, sensors::scanObserver); } catch (Throwable ignored) {} },
            500, 500, TimeUnit.MILLISECONDS);
        comparatorScanTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
            () -> { try { runPerWorldBatched(activeComparators.values(), cd -> cd.world, sensors::updateComparator); } catch (Throwable ignored) {} },
            200, 200, TimeUnit.MILLISECONDS);
        registerCallback("beam", (world, pos) -> sensors.registerBeam(world, pos, true));
        beamScanTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
            () -> { try { if (activeBeams.isEmpty()) return; runPerWorldBatched(activeBeams.values(), bd -> bd.world, sensors::scanBeam); } catch (Throwable ignored) {} },
            50, 50, TimeUnit.MILLISECONDS);
        daylightScanTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
            () -> { try { if (activeDaylightSensors.isEmpty()) return; runPerWorldBatched(activeDaylightSensors.values(), dd -> dd.world, sensors::updateDaylightSensor); } catch (Throwable ignored) {} },
            500, 500, TimeUnit.MILLISECONDS);
        // Pull and push are separate tasks with the same period, so their relative order within a
        // period is not fixed.
        hopperPullTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
            () -> { try { runPerWorldBatched(activeHoppers.values(), hopperData -> hopperData.world, hopper::pullItem); } catch (Throwable ignored) {} },
            200, 200, TimeUnit.MILLISECONDS);
        autoCrafter.start();
        hopperPushTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
            () -> { try { runPerWorldBatched(activeHoppers.values(), hopperData -> hopperData.world, hopper::pushItem); } catch (Throwable ignored) {} },
            200, 200, TimeUnit.MILLISECONDS);
        plateScanTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
            () -> { try { if (!activePlates.isEmpty()) scanAllPlates(); } catch (Throwable ignored) {} },
            250, 250, TimeUnit.MILLISECONDS);
        redTickTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
            () -> { try { redTickAll(); } catch (Throwable ignored) {} },
            100, 100, TimeUnit.MILLISECONDS);
        railModule.start();
        int totalEntries = 0; for (CategoryData d : persistedCategories.values()) { totalEntries += d.positions.size(); }
    }

    /**
     * These are pulse periods in milliseconds for indices 0..5. Index 6, equal to the length,
     * means always on.
     */
    static final long[] PULSE_FREQUENCIES = {500L, 1000L, 1500L, 2000L, 2500L, 3000L};
    Map<String, CategoryData> persistedCategories = new java.util.HashMap<>();
    Path dataFilePath;
    Path configFilePath;
    /**
     * This flag is volatile because the 30 s save task reads it on a scheduler thread.
     */
    volatile boolean dirty = false;
    ScheduledFuture<?> coreSaveTask = null;
    ScheduledFuture<?> pendingSweepTask = null;
    /**
     * Concurrent maps are needed because the scheduled scans iterate these maps while callbacks
     * add and remove entries.
     */
    final java.util.concurrent.ConcurrentHashMap<String, ObserverData> activeObservers = new java.util.concurrent.ConcurrentHashMap<>();
    ScheduledFuture<?> observerScanTask = null;

    /**
     * frequencyIndex ranges from 0 to PULSE_FREQUENCIES.length inclusive, and the top value means
     * always on.
     */
    static class PulseData {
        final World world;
        final Vector3i pos;
        int frequencyIndex;
        boolean isCurrentlyOn;
        int tickCounter;
        PulseData(World world, Vector3i pos, int frequencyIndex) {
            this.world = world;
            this.pos = pos;
            this.frequencyIndex = frequencyIndex;
            this.isCurrentlyOn = false;
            this.tickCounter = 0;
        }
    }
    final java.util.concurrent.ConcurrentHashMap<String, PulseData> activePulseGenerators = new java.util.concurrent.ConcurrentHashMap<>();
    final java.util.concurrent.ConcurrentHashMap<String, Integer> frequencyMap = new java.util.concurrent.ConcurrentHashMap<>();
    static class ComparatorData {
        final World world;
        final Vector3i pos;
        int lastSignalRange = 0;
        List<Vector3i> lastActivated = null;
        volatile long generation = 0;
        ComparatorData(World world, Vector3i pos) {
            this.world = world;
            this.pos = pos;
        }
    }
    final java.util.concurrent.ConcurrentHashMap<String, ComparatorData> activeComparators = new java.util.concurrent.ConcurrentHashMap<>();
    ScheduledFuture<?> comparatorScanTask;
    static class DaylightData {
        final World world;
        final Vector3i pos;
        /**
         * -1 marks that no level has been recorded yet.
         */
        volatile int lastLevel = -1;
        DaylightData(World world, Vector3i pos) {
            this.world = world;
            this.pos = pos;
        }
    }
    final java.util.concurrent.ConcurrentHashMap<String, DaylightData> activeDaylightSensors = new java.util.concurrent.ConcurrentHashMap<>();
    ScheduledFuture<?> daylightScanTask;
    final java.util.concurrent.ConcurrentHashMap<String, BeamData> activeBeams = new java.util.concurrent.ConcurrentHashMap<>();
    ScheduledFuture<?> beamScanTask;
    final java.util.Map<String, HopperData> activeHoppers = new java.util.concurrent.ConcurrentHashMap<>();
    ScheduledFuture<?> hopperPullTask;
    ScheduledFuture<?> hopperPushTask;
    final java.util.concurrent.ConcurrentHashMap<String, IncineratorData> activeIncinerators = new java.util.concurrent.ConcurrentHashMap<>();

    final java.util.concurrent.ConcurrentHashMap<String, java.util.UUID> applicatorOwnerMap = new java.util.concurrent.ConcurrentHashMap<>();
    final java.util.concurrent.ConcurrentHashMap<String, PlateData> activePlates = new java.util.concurrent.ConcurrentHashMap<>();
    ScheduledFuture<?> plateScanTask = null;
    ScheduledFuture<?> redTickTask = null;

    /**
     * The key is "x,y,z". For example, (10, -5, 3) gives "10,-5,3".
     */
    static String posKey(int x, int y, int z) { return x + "," + y + "," + z; }

    /**
     * The six face neighbours come in the order +x, -x, +y, -y, +z, -z. The list version below
     * keeps the same order.
     */
    Vector3i[] getAdjacentPositions(Vector3i pos) {
        return new Vector3i[] {
            new Vector3i(pos.x + 1, pos.y, pos.z), new Vector3i(pos.x - 1, pos.y, pos.z),
            new Vector3i(pos.x, pos.y + 1, pos.z), new Vector3i(pos.x, pos.y - 1, pos.z),
            new Vector3i(pos.x, pos.y, pos.z + 1), new Vector3i(pos.x, pos.y, pos.z - 1)
        };
    }
    List<Vector3i> getAdjacentPositionsList(Vector3i pos) {
        List<Vector3i> l = new ArrayList<>(6);
        l.add(new Vector3i(pos.x + 1, pos.y, pos.z)); l.add(new Vector3i(pos.x - 1, pos.y, pos.z));
        l.add(new Vector3i(pos.x, pos.y + 1, pos.z)); l.add(new Vector3i(pos.x, pos.y - 1, pos.z));
        l.add(new Vector3i(pos.x, pos.y, pos.z + 1)); l.add(new Vector3i(pos.x, pos.y, pos.z - 1));
        return l;
    }
    /** Facing vector for a horizontal block rotation. */
    Vector3i getDirectionVector(Rotation rot) {
        switch (rot) {
            case Ninety: return new Vector3i(-1, 0, 0);
            case OneEighty: return new Vector3i(0, 0, 1);
            case TwoSeventy: return new Vector3i(1, 0, 0);
            // Any rotation other than the three above faces -z, the same as None.
            case None: default: return new Vector3i(0, 0, -1);
        }
    }

    /**
     * Only x and z select the chunk. Any exception is reported as not loaded.
     */
    boolean isChunkLoaded(World world, Vector3i pos) {
        try { return W7.getChunkIfLoaded(world, ChunkUtil.indexChunkFromBlock(pos.x, pos.z)) != null;
        } catch (Exception e) { return false; }
    }

}
