package de.fenmenex.bluestone;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.world.World;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

public class FenmenexBluestone extends JavaPlugin {

    static final String BUTTON_BLOCK_BASE = "BluestoneLever";
    static final String KNOPF_BLOCK_BASE = "BluestoneButton";
    static final String WIRE_BLOCK_BASE = "BluestoneWire";
    static final String REPEATER_BLOCK_BASE = "BluestoneRepeater";
    static final String REPEATER_EW_BLOCK   = "BluestoneRepeaterEW";
    static final String REPEATER_W_BLOCK    = "BluestoneRepeaterW";
    static final String COUNTER_BLOCK_BASE = "BluestoneCounter";
    static final String COUNTER_EW_BLOCK   = "BluestoneCounterEW";
    static final String COUNTER_W_BLOCK    = "BluestoneCounterW";
    static final String TIMER_BLOCK_BASE = "BluestoneTimer";
    static final String TIMER_EW_BLOCK   = "BluestoneTimerEW";
    static final String TIMER_W_BLOCK    = "BluestoneTimerW";
    static final String TOGGLE_BLOCK_BASE = "BluestoneToggle";
    static final String TOGGLE_EW_BLOCK   = "BluestoneToggleEW";
    static final String TOGGLE_W_BLOCK    = "BluestoneToggleW";
    /**
     * Eight durations in seconds, from 15 s to 10 min. The timer suffix parsers loop up to this
     * array's length, so adding or removing entries changes which "S<k>" suffixes are recognised.
     */
    static final int[] TIMER_SECONDS = { 15, 30, 45, 60, 120, 180, 300, 600 };
    static final String PISTON_BLOCK_BASE          = "BluestonePiston";
    static final String PISTON_UP_BLOCK            = "BluestonePistonUp";
    static final String PISTON_DOWN_BLOCK          = "BluestonePistonDown";
    static final String STICKY_PISTON_BLOCK_BASE   = "BluestoneStickyPiston";
    static final String STICKY_PISTON_UP_BLOCK     = "BluestoneStickyPistonUp";
    static final String STICKY_PISTON_DOWN_BLOCK   = "BluestoneStickyPistonDown";
    static final String PISTON_CORE_CATEGORY = "piston";
    static final int    MAX_SIGNAL_DISTANCE = 15;
    static final long   REPEATER_DELAY_MS = 200L;

    static final long KNOPF_PULSE_MS = 1500L;
    static final long PISTON_DELAY_MS = 30L;
    static final int  MAX_PISTON_PUSH = 12;

    static final boolean PISTON_HONEY_GLUE = true;
    static final String HONEY_BLOCK_MARK = "FenmenexHoneyBlock";
    static final String BEDROCK_BLOCK = "Rock_Bedrock";

    static final int     NO_BREAK_PARTICLES = 4;

    static final int     SWAP_KEEP_ENTITY = 6;

    static final boolean PISTON_PUSH_ENTITIES = true;

    static final boolean PISTON_PUSH_PLAYERS = true;

    static final boolean PISTON_DESTROY_FRAGILE = true;

    static final boolean PISTON_STOP_AT_BLOCK_ENTITIES = true;
    static final String OBSERVER_BLOCK_BASE = "BluestoneObserver";
    static final String OBSERVER_UP_BLOCK   = "BluestoneObserverUp";
    static final String OBSERVER_DOWN_BLOCK = "BluestoneObserverDown";
    static final long OBSERVER_SCAN_MS      = 500L;
    static final long OBSERVER_PULSE_MS     = 50L;

    static final long OBSERVER_BURST_GAP_MS = 200L;

    static final long OBSERVER_RESTORE_PULSE_DELAY_MS = 1500L;

    static final int  OBSERVER_BURST_MAX    = 16;
    static final String PRESSURE_PLATE_BLOCK_BASE = "BluestonePressurePlate";
    static final String PRESSURE_PLATE_FULL_MARK = "BluestonePressurePlateBlock";

    static final String TORCH_BLOCK_BASE = "BluestoneTorch";

    static final String PULSE_BLOCK_BASE = "BluestonePulse";
    static final String PULSE_UP_BLOCK   = "BluestonePulseUp";
    static final String PULSE_DOWN_BLOCK = "BluestonePulseDown";
    static final String COMPARATOR_BLOCK_BASE = "BluestoneComparator";
    static final String COMPARATOR_UP_BLOCK   = "BluestoneComparatorUp";
    static final String COMPARATOR_DOWN_BLOCK = "BluestoneComparatorDown";
    /**
     * Six periods in milliseconds, from 0.5 s to 3 s.
     */
    static final long[] PULSE_FREQUENCIES = { 500L, 1000L, 1500L, 2000L, 2500L, 3000L };
    static final long COMPARATOR_SCAN_INTERVAL_MS = 200L;
    static final String CORE_CATEGORY_PULSE = "pulse";
    static final String CORE_CATEGORY_COMPARATOR = "comparator";
    static final String HOPPER_BLOCK_BASE = "BluestoneHopper";

    static final String CRAFTER_BLOCK_BASE = "BluestoneAutoCrafter";

    static final String CRAFTER_CORE_CATEGORY = "autocrafter";
    static final String HOPPER_DOWN_SUFFIX = "Down";

    static final long PULL_INTERVAL_MS            = 200L;

    static final long PUSH_INTERVAL_MS            = 200L;
    static final long TRANSFER_DELAY_MS           = 400L;
    static final String HOPPER_CORE_CATEGORY = "hopper";
    static final double PICKUP_RADIUS = 10.5;
    static final String EJECTOR_BLOCK_BASE  = "BluestoneEjector";
    static final String EJECTOR_UP_SUFFIX   = "Up";
    static final String EJECTOR_DOWN_SUFFIX = "Down";
    static final long EJECT_COOLDOWN_MS     = 200L;
    static final String EJECTOR_CORE_CATEGORY = "ejector";
    static final String APPLICATOR_BLOCK_BASE = "BluestoneApplicator";

    static final String APPLICATOR_UP_BLOCK   = "BluestoneApplicatorUp";
    static final String APPLICATOR_DOWN_BLOCK = "BluestoneApplicatorDown";
    static final String APPLICATOR_CORE_CATEGORY = "applicator";
    static final String INCINERATOR_BLOCK_BASE = "BluestoneIncinerator";
    static final String INCINERATOR_CORE_CATEGORY = "incinerator";

    static final int INCINERATOR_MAX_LEVEL      = 4;

    static final int INCINERATOR_DECAY_TICKS    = 6;

    static final int INCINERATOR_ITEMS_PER_LEVEL = 8;
    static final String SEED_ITEM_PREFIX     = "Plant_Seeds_";
    static final String SAPLING_ITEM_PREFIX  = "Plant_Sapling_";
    static final String EMPTY_BUCKET_ITEM    = "Container_Bucket";
    static final String DAYLIGHT_BLOCK_BASE = "BluestoneDaylightSensor";
    static final String CORE_CATEGORY_DAYLIGHT = "daylight";
    static final long DAYLIGHT_SCAN_INTERVAL_MS = 500L;
    static final String BEAM_BLOCK_BASE      = "BluestoneBeamSensor";
    static final String CORE_CATEGORY_BEAM   = "beam";
    static final int    BEAM_MAX_RANGE       = 15;
    static final long   BEAM_SCAN_INTERVAL_MS = 50L;

    static final int    BEAM_DRAW_EVERY   = 5;
    static final long   BEAM_LINE_RECHECK_MS = 2000L;

    static final long   BEAM_HIDE_MS     = 500L;

    static final int    BEAM_VIEW_RADIUS  = 64;
    static final float  BEAM_LIFETIME_S   = 0.6F;

    static final float  BEAM_BAR_THIN     = 0.018F;

    static final float  BEAM_BAR_FLAT     = 0.07F;

    static final byte   BEAM_SHAPE_FLAGS  = 0;

    static final String OWNER_FILE = "plugins/FenmenexBluestone/owners.properties";

    static final String BLOCK_OWNER_FILE = "plugins/FenmenexBluestone/block_owners.properties";
    static final String TORCH_UP_BLOCK          = "BluestoneTorchUp";
    static final String TORCH_DOWN_BLOCK        = "BluestoneTorchDown";
    static final long PLATE_SCAN_INTERVAL_MS   = 250L;
    static final String LAMP_BLOCK_BASE = "BluestoneLamp";

    static final String BOOSTER_BLOCK_BASE = "BluestoneRailBooster";
    static final String SENSOR_BLOCK_BASE = "BluestoneRailSensor";
    static final String SWITCH_BLOCK_BASE = "BluestoneRailSwitch";
    static final String CART_ITEM_ID = "BluestoneCart";
    static final String RAILBOOSTER_CATEGORY = "railbooster";
    static final String RAIL_PART_PERSIST_MATCH = "BluestoneRail";
    /**
     * Field initialisers run in declaration order. Each module constructor therefore receives this
     * plugin before the maps, caches and sets declared further down exist, and a constructor that
     * reads one of those fields sees null.
     */
    final RailModule railModule = new RailModule(this);
    final PistonModule piston = new PistonModule(this);
    final NoteBlockModule noteBlock = new NoteBlockModule(this);
    final EjectorModule ejector = new EjectorModule(this);

    final SensorModule sensors = new SensorModule(this);
    final HopperModule hopper = new HopperModule(this);
    final AutoCrafterModule autoCrafter = new AutoCrafterModule(this);
    final SelfReportModule selfReport = new SelfReportModule(this);

    final ApplicatorModule applicator = new ApplicatorModule(this);
    static final String ACTIVATOR_BLOCK_BASE = "BluestoneRailActivator";
    static final String LAMP_ON_BLOCK = "BluestoneLampOn";

    static final String LAMP_COLOR_ON_SUFFIX = "_On";
    /**
     * This is a substring test, so any id containing one of the four rail part names matches,
     * whatever comes before or after it. Null never matches.
     */
    static boolean isRailPartId(String id) {
        return id != null && (id.contains(BOOSTER_BLOCK_BASE) || id.contains(SENSOR_BLOCK_BASE)
                || id.contains(SWITCH_BLOCK_BASE) || id.contains(ACTIVATOR_BLOCK_BASE));
    }

    /**
     * A coloured lamp counts as lit only when it has both the "BluestoneLamp_" marker and the
     * "_On" ending. These literals repeat LAMP_ON_BLOCK and LAMP_COLOR_ON_SUFFIX and must change
     * together with them.
     */
    static boolean isLampOnId(String id) {
        return id != null && (id.contains("BluestoneLampOn") || (id.contains("BluestoneLamp_") && id.endsWith("_On")));
    }

    /**
     * Maps any lamp id to its unlit form. "BluestoneLampOn", unknown ids and null all give the
     * plain base. A coloured "BluestoneLamp_Red_On" loses "_On" and becomes "BluestoneLamp_Red".
     * An unlit coloured id is returned unchanged.
     */
    static String lampOffIdFor(String id) {
        if (id == null) return LAMP_BLOCK_BASE;
        if (id.contains("BluestoneLampOn")) return LAMP_BLOCK_BASE;
        if (id.contains("BluestoneLamp_")) {
            if (id.endsWith(LAMP_COLOR_ON_SUFFIX))
                return id.substring(0, id.length() - LAMP_COLOR_ON_SUFFIX.length());
            return id;
        }
        return LAMP_BLOCK_BASE;
    }

    /**
     * Goes through the unlit form first, so lit and unlit input give the same result. The plain
     * lamp yields "BluestoneLampOn", and a coloured lamp yields its unlit id plus "_On".
     */
    static String lampOnIdFor(String id) {
        String base = lampOffIdFor(id);
        return LAMP_BLOCK_BASE.equals(base) ? "BluestoneLampOn" : base + LAMP_COLOR_ON_SUFFIX;
    }

    static final String NOTE_BLOCK_BASE = "BluestoneNoteBlock";
    static final String NOTE_CATEGORY = "noteblock";
    static final int NOTE_COUNT = 25;

    static final long NOTE_FLASH_MS = 150L;

    /**
     * Holds one name per pitch, covering two octaves from F#3 to F#5. The length must stay equal
     * to NOTE_COUNT (25).
     */
    static final String[] NOTE_NAMES = {
            "F#3", "G3", "G#3", "A3", "A#3", "B3",
            "C4", "C#4", "D4", "D#4", "E4", "F4",
            "F#4", "G4", "G#4", "A4", "A#4", "B4",
            "C5", "C#5", "D5", "D#5", "E5", "F5", "F#5"
    };
    /**
     * Both caches are concurrent maps, so separate threads may fill and read them without an
     * outside lock.
     */
    final java.util.concurrent.ConcurrentHashMap<String, Integer> noteSoundIndexCache =
            new java.util.concurrent.ConcurrentHashMap<>();

    final java.util.concurrent.ConcurrentHashMap<String, Integer> noteVolumeCache =
            new java.util.concurrent.ConcurrentHashMap<>();
    static final String NOTE_VOL_PREFIX = "vol=";
    /**
     * The allowed volume range is 10 to 100, and the default sits at the top of it.
     */
    static final int NOTE_VOL_MIN = 10;
    static final int NOTE_VOL_MAX = 100;
    static final int NOTE_VOL_DEFAULT = 100;
    static final String POWERBLOCK_BLOCK_BASE = "BluestonePowerBlock";
    static final String POWERBLOCK_CORE_CATEGORY = "powerblock";
    static final String DATA_FILE_NAME = "autonomous_blocks.json";
    static final String CONFIG_FILE_NAME = "config.json";

    static final String SIGNAL_RESET_CATEGORY = "signalreset";

    static final String COUNTER_DATA_PREFIX = "count=";

    static final String TIMER_DATA_PREFIX   = "timer=";
    static final long CHUNK_LOAD_VALIDATION_DELAY_MS = 200L;
    static final long DIRTY_SAVE_INTERVAL_MS = 30000L;
    static final long PENDING_SWEEP_INITIAL_DELAY_MS = 15000L;
    static final long PENDING_SWEEP_INTERVAL_MS = 60000L;
    /**
     * Normalises a raw block id by dropping one leading "*" and everything from
     * "_State_Definitions" on. For example, "*BluestoneRepeaterD3_State_Definitions_On" becomes
     * "BluestoneRepeaterD3". A match at index 0 is left in place because only state > 0 cuts. Null
     * stays null.
     */
    static String cleanBlockId(String id) {
        if (id == null) return null;
        if (id.startsWith("*")) id = id.substring(1);
        int state = id.indexOf("_State_Definitions");
        return state > 0 ? id.substring(0, state) : id;
    }

    /**
     * Reads the delay step 1..4 from a trailing "D2", "D3" or "D4" after cleaning. Anything else,
     * including null, counts as 1.
     */
    static int repeaterDelayFromId(String blockId) {
        String id = cleanBlockId(blockId);
        if (id == null) return 1;
        if (id.endsWith("D4")) return 4;
        if (id.endsWith("D3")) return 3;
        if (id.endsWith("D2")) return 2;
        return 1;
    }

    /**
     * Returns 2..6 from a trailing "C<n>", and 1 otherwise, including for null. For example,
     * "BluestoneCounterC5" gives 5.
     */
    static int counterTargetFromId(String blockId) {
        String id = cleanBlockId(blockId);
        if (id == null) return 1;
        for (int t = 6; t >= 2; t--) if (id.endsWith("C" + t)) return t;
        return 1;
    }

    /**
     * Strips the two-character "C2".."C6" suffix, so "BluestoneCounterEWC4" gives
     * "BluestoneCounterEW". Ids without such a suffix come back cleaned but otherwise unchanged.
     * The fixed length of 2 is correct only because the target is a single digit.
     */
    static String counterOrientationBaseId(String blockId) {
        String id = cleanBlockId(blockId);
        if (id == null) return null;
        for (int t = 6; t >= 2; t--) {
            if (id.endsWith("C" + t)) return id.substring(0, id.length() - 2);
        }
        return id;
    }

    /**
     * Returns the number from a trailing "S2".."S<length>", or 1 when there is no such suffix or
     * the id is null. The result therefore always lies in 1..TIMER_SECONDS.length, counting from
     * 1.
     */
    static int timerIndexFromId(String blockId) {
        String id = cleanBlockId(blockId);
        if (id == null) return 1;
        for (int k = TIMER_SECONDS.length; k >= 2; k--) if (id.endsWith("S" + k)) return k;
        return 1;
    }

    /**
     * Uses the same two-character strip as the counter, so it holds only while TIMER_SECONDS has
     * at most 9 entries. A suffix such as "S10" would be three characters long.
     */
    static String timerOrientationBaseId(String blockId) {
        String id = cleanBlockId(blockId);
        if (id == null) return null;
        for (int k = TIMER_SECONDS.length; k >= 2; k--) {
            if (id.endsWith("S" + k)) return id.substring(0, id.length() - 2);
        }
        return id;
    }

    /**
     * Removes a "D2".."D4" suffix. A plain id, which reads as delay 1, is returned as is after
     * cleaning.
     */
    static String repeaterOrientationBaseId(String blockId) {
        String id = cleanBlockId(blockId);
        if (id == null) return null;
        if (id.endsWith("D2") || id.endsWith("D3") || id.endsWith("D4")) {
            return id.substring(0, id.length() - 2);
        }
        return id;
    }
    public interface AutonomousBlockCallback {
        void onBlockRestored(World world, org.joml.Vector3i pos);
    }

    static class BlockEntry {
        int x, y, z;

        String world;
        String data;

        BlockEntry() {}

        BlockEntry(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        BlockEntry(int x, int y, int z, String data) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.data = data;
        }
    }

    static class CategoryData {
        String blockIdContains = "";
        List<BlockEntry> positions = new ArrayList<>();
    }

    static class BluestoneConfig {

        boolean applicatorToolDurability = true;

        boolean benchRecipeEnabled = true;

        /**
         * Gson writes every non-transient field, so this text lands in config.json next to
         * benchRecipeEnabled as an inline explanation of the setting.
         */
        String _benchRecipeEnabled = "true = the Bluestone Bench can be crafted at the Workbench "
                + "(Crafting tab). false = that recipe is removed at the next server start; "
                + "existing benches keep working and all Bluestone parts are still crafted at "
                + "the Bluestone Bench.";
    }

    final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    Path dataFilePath;

    Path configFilePath;

    BluestoneConfig config = new BluestoneConfig();

    Map<String, CategoryData> persistedCategories = new HashMap<>();

    /**
     * Marked volatile so that a change made on one thread is visible to whichever thread reads it
     * next.
     */
    volatile boolean dirty = false;

    volatile boolean saveFailWarned = false;
    final Map<String, AutonomousBlockCallback> coreCallbacks = new ConcurrentHashMap<>();

    final Map<String, Map<String, List<BlockEntry>>> pendingByChunk = new ConcurrentHashMap<>();

    /**
     * This is a concurrent key set, so adds, removes and lookups from different threads need no
     * outside lock.
     */
    final ConcurrentHashMap.KeySetView<String, Boolean> activeBlocks = ConcurrentHashMap.newKeySet();

    ScheduledFuture<?> coreSaveTask = null;
    ScheduledFuture<?> pendingSweepTask = null;

    final ConcurrentHashMap.KeySetView<String, Boolean> chunkListenerWorlds = ConcurrentHashMap.newKeySet();
    static class ObserverData {
        final World world;
        final org.joml.Vector3i pos;
        String lastBlockSnapshot;
        boolean isActive;

        volatile long generation = 0L;
        long nextSlotMs;
        ObserverData(World world, org.joml.Vector3i pos, String snapshot) {
            this.world = world;
            this.pos = pos;
            this.lastBlockSnapshot = snapshot;
            this.isActive = false;
        }
    }

    final ConcurrentHashMap<String, ObserverData> activeObservers = new ConcurrentHashMap<>();

    ScheduledFuture<?> observerScanTask = null;
    static class PulseData {
        final World world;
        final org.joml.Vector3i pos;
        int frequencyIndex;
        boolean isCurrentlyOn;
        int tickCounter;
        PulseData(World world, org.joml.Vector3i pos, int frequencyIndex) {
            this.world = world;
            this.pos = pos;
            this.frequencyIndex = frequencyIndex;
            this.isCurrentlyOn = false;
            this.tickCounter = 0;
        }
    }

    final ConcurrentHashMap<String, PulseData> activePulseGenerators = new ConcurrentHashMap<>();

    final ConcurrentHashMap<String, Integer> frequencyMap = new ConcurrentHashMap<>();
    static class ComparatorData {
        final World world;
        final org.joml.Vector3i pos;
        int lastSignalRange;
        List<org.joml.Vector3i> lastActivated;

        volatile long generation = 0L;
        ComparatorData(World world, org.joml.Vector3i pos) {
            this.world = world;
            this.pos = pos;
            this.lastSignalRange = 0;
            this.lastActivated = null;
        }
    }

    final ConcurrentHashMap<String, ComparatorData> activeComparators = new ConcurrentHashMap<>();

    ScheduledFuture<?> comparatorScanTask;
    static class DaylightData {
        final World world;
        final org.joml.Vector3i pos;
        volatile int lastLevel;
        DaylightData(World world, org.joml.Vector3i pos) {
            this.world = world;
            this.pos = pos;
            // Starts at -1, which differs from any level of 0 or above.
            this.lastLevel = -1;
        }
    }

    final ConcurrentHashMap<String, DaylightData> activeDaylightSensors = new ConcurrentHashMap<>();

    ScheduledFuture<?> daylightScanTask;
    static class BeamData {
        final World world;
        final org.joml.Vector3i pos;
        org.joml.Vector3i dir;
        org.joml.Vector3i peer;
        boolean isActive;
        boolean lineClear;
        long lastLineCheck;
        long lastPairTry;
        long hideUntil;
        int angleStep;
        int drawTick;
        boolean humming;
        BeamData(World world, org.joml.Vector3i pos) { this.world = world; this.pos = pos; }
    }

    final ConcurrentHashMap<String, BeamData> activeBeams = new ConcurrentHashMap<>();

    ScheduledFuture<?> beamScanTask;
    final Map<String, Object[]> beamViewerCache = new ConcurrentHashMap<>();
    static final long REDSTONE_TICK_MS = 100L;
    final Set<Integer> farmlandBlockIds = new HashSet<>();
    int crystalSoilBlockId = Integer.MIN_VALUE;

    final Map<String, String> seedCropCache = new ConcurrentHashMap<>();
    final Map<String, String> bucketFillFluid = new HashMap<>();

    final Map<String, String> bucketFillEmpty = new HashMap<>();

    final Map<String, Map<Integer, String>> bucketScoop = new HashMap<>();
    final Map<String, Integer> fluidIdCache = new HashMap<>();

    final Map<String, Byte> fluidLevelCache = new HashMap<>();
    static class HopperData {
        final World world;
        final org.joml.Vector3i pos;
        long lastPullTime;
        long lastPushTime;
        long itemsDetectedSince;
        int lastDir = -1;
        int lastInDir = -1;
        HopperData(World world, org.joml.Vector3i pos) {
            this.world = world;
            this.pos = pos;
            this.lastPullTime = 0;
            this.lastPushTime = 0;
            this.itemsDetectedSince = 0;
        }
    }

    final Map<String, HopperData> activeHoppers = new ConcurrentHashMap<>();

    ScheduledFuture<?> hopperPullTask;
    ScheduledFuture<?> hopperPushTask;
    static class EjectorData {
        final World world;
        final org.joml.Vector3i pos;
        long lastEjectTime;
        EjectorData(World world, org.joml.Vector3i pos) {
            this.world = world;
            this.pos = pos;
            this.lastEjectTime = 0;
        }
    }

    final Map<String, EjectorData> activeEjectors = new ConcurrentHashMap<>();
    static class IncineratorData {
        final World world;
        final org.joml.Vector3i pos;
        int level;
        int idleTicks;
        IncineratorData(World world, org.joml.Vector3i pos) {
            this.world = world;
            this.pos = pos;
            this.level = 0;
            this.idleTicks = 0;
        }
    }

    final ConcurrentHashMap<String, IncineratorData> activeIncinerators = new ConcurrentHashMap<>();

    final ConcurrentHashMap<String, UUID> applicatorOwnerMap = new ConcurrentHashMap<>();

    final ConcurrentHashMap<String, UUID> blockOwnerMap = new ConcurrentHashMap<>();

    volatile boolean blockOwnersDirty = false;

    final java.util.Set<String> woodBlockIds =
            java.util.concurrent.ConcurrentHashMap.newKeySet();
    static class PlateData {
        final World world;
        final org.joml.Vector3i pos;
        boolean isPressed;
        PlateData(World world, org.joml.Vector3i pos) {
            this.world = world;
            this.pos = pos;
            this.isPressed = false;
        }
    }

    final ConcurrentHashMap<String, PlateData> activePlates = new ConcurrentHashMap<>();

    ScheduledFuture<?> plateScanTask = null;
    static class LampData {
        final World world;
        final org.joml.Vector3i pos;
        boolean isOn;
        LampData(World world, org.joml.Vector3i pos) {
            this.world = world;
            this.pos = pos;
            this.isOn = false;
        }
    }

    final ConcurrentHashMap<String, LampData> activeLamps = new ConcurrentHashMap<>();

}
