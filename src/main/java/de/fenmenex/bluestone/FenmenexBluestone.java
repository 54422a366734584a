/*
 * Runs a server plugin that simulates signal circuits built from custom "Bluestone" blocks and
 * ties them to doors, pistons, lamps, rail parts, hoppers and other machines. Place, use and break
 * events arrive through ECS event systems. These defer their world changes by 50–100 ms onto the
 * world thread and register cells with a per-world RedstoneEngine. RedHost is the engine's view of
 * the world: it reads block ids and states and writes lit states and consumer effects back. Device
 * cells are persisted by category in a JSON registry, indexed by world and 32-block chunk, and
 * restored when chunks load or by a periodic sweep, while fixed-rate tasks save dirty data, scan
 * sensors, plates and hoppers, and drive the 100 ms engine tick.
 */
package de.fenmenex.bluestone;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.spatial.SpatialStructure;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Vector3dUtil;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.asset.type.blockhitbox.BlockBoundingBoxes;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockBreakingDropType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemTool;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemToolSpec;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.blockset.BlockSetModule;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.interaction.BlockHarvestUtils;
import com.hypixel.hytale.server.core.modules.interaction.DoorBlockUtils;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.FillerBlockUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Owns the state shared by every part of the plugin: the feature modules below each receive this
 * instance and reach back into its maps and helpers, and the ECS systems are inner classes that
 * read the same fields. setup() must run before start(). setup loads the config, the recipe pack
 * and the registry and registers the systems; start attaches chunk listeners, restore callbacks
 * and the scheduled tasks that shutdown() later cancels. Most runtime maps are keyed by
 * coordinates alone, while engine keys also carry the world name.
 */
public class FenmenexBluestone extends JavaPlugin {

    /**
     * Base ids of the custom block families. Most checks in the code match ids with contains() on
     * literal text equal to these values rather than through the constants, so changing a value
     * means changing those literals as well. Directed parts have orientation variants: an "EW" id
     * faces +x and a "W" id faces -x (see getRepeaterForwardVector), while the plain id follows
     * the block's stored rotation.
     */
    static final String LEVER_BLOCK_BASE = "BluestoneLever";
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
     * Timer durations in seconds by tier. Tier N (1..8) reads TIMER_SECONDS[N-1] and is encoded in
     * the block id as the suffix "S<N>", with no suffix for tier 1. RedHost.timerTicks multiplies
     * the seconds by 10, so tier 4 (60 s) becomes 600 engine ticks at ten ticks per second.
     */
    static final int[] TIMER_SECONDS = { 15, 30, 45, 60, 120, 180, 300, 600 };
    /**
     * Piston ids. The Up and Down variants push along y and are recognised by id in anyPistonDir,
     * while the plain ids push along the block's yaw.
     */
    static final String PISTON_BLOCK_BASE          = "BluestonePiston";
    static final String PISTON_UP_BLOCK            = "BluestonePistonUp";
    static final String PISTON_DOWN_BLOCK          = "BluestonePistonDown";
    static final String STICKY_PISTON_BLOCK_BASE   = "BluestoneStickyPiston";
    static final String STICKY_PISTON_UP_BLOCK     = "BluestoneStickyPistonUp";
    static final String STICKY_PISTON_DOWN_BLOCK   = "BluestoneStickyPistonDown";
    static final String PISTON_CORE_CATEGORY = "piston";
    static final int    MAX_SIGNAL_DISTANCE = 15;
    static final long   REPEATER_DELAY_MS = 200L;

    /**
     * Delay after a button is used before handleKnopfTimeout puts it back into its default state,
     * which ends the level-15 output that RedHost.sourceLevel reports while the button is Pressed.
     */
    static final long KNOPF_PULSE_MS = 1500L;
    static final long PISTON_DELAY_MS = 30L;
    static final int  MAX_PISTON_PUSH = 12;

    static final boolean PISTON_HONEY_GLUE = true;
    static final String HONEY_BLOCK_MARK = "FenmenexHoneyBlock";
    static final String BEDROCK_BLOCK = "Rock_Bedrock";

    /**
     * Setting argument passed to WorldBlocks.setBlock when this code swaps one variant for
     * another, as in piston, observer, timer, counter, repeater and pulse swaps and head removal;
     * what it selects is decided inside WorldBlocks.
     */
    static final int     NO_BREAK_PARTICLES = 4;

    /**
     * Setting argument passed to WorldBlocks.setBlock when a lamp is switched between its on and
     * off variants, in both registerLamp and applyLampSignal.
     */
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
     * Pulse periods in milliseconds, selected by PulseData.frequencyIndex 0..5. Index 6, one past
     * the end, is the off setting: pulseTickWorld switches the block off and holds it there, and
     * cyclePulseFrequency reports "off". A period is converted to ticks by dividing by
     * REDSTONE_TICK_MS, so 500 ms becomes 5 ticks and 3000 ms becomes 30.
     */
    static final long[] PULSE_FREQUENCIES = {500L, 1000L, 1500L, 2000L, 2500L, 3000L};
    /**
     * Period of comparatorScanTask, which runs sensors.updateComparator for every active
     * comparator, with the work batched per world.
     */
    static final long COMPARATOR_SCAN_INTERVAL_MS = 200L;
    static final String CORE_CATEGORY_PULSE = "pulse";
    static final String CORE_CATEGORY_COMPARATOR = "comparator";
    static final String HOPPER_BLOCK_BASE = "BluestoneHopper";

    static final String CRAFTER_BLOCK_BASE = "BluestoneAutoCrafter";

    static final String CRAFTER_CORE_CATEGORY = "autocrafter";
    static final String HOPPER_DOWN_SUFFIX = "Down";

    /**
     * Periods of the two hopper tasks started in start(). Pull and push are separate fixed-rate
     * tasks over the same activeHoppers map, each batched per world.
     */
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

    /**
     * Applicator owner file. The path is relative to the process working directory rather than to
     * getDataDirectory(), and removeApplicatorOwner edits the same path written out as a literal.
     */
    static final String OWNER_FILE = "plugins/FenmenexBluestone/owners.properties";

    /**
     * Relative path of the block-owner store. loadBlockOwners and saveBlockOwnersIfDirty repeat it
     * as a literal, and the save writes a ".tmp" sibling first.
     */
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
     * The feature modules are built in field initializers, so they exist before setup(), and each
     * works on this instance's shared maps. setup() registers their inner ECS systems and calls
     * railModule.setup(); start() starts the rail and auto-crafter modules; shutdown() stops the
     * rail, self-report and auto-crafter modules before anything else.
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
     * Substring test, so any id containing one of the four rail markers counts, state variants
     * included; a null id is false. The booster place and break systems, railEnsureTracked and the
     * railbooster restore callback all gate on it.
     */
    static boolean isRailPartId(String id) {
        return id != null && (id.contains(BOOSTER_BLOCK_BASE) || id.contains(SENSOR_BLOCK_BASE)
                || id.contains(SWITCH_BLOCK_BASE) || id.contains(ACTIVATOR_BLOCK_BASE));
    }

    /**
     * Two lamp naming schemes are recognised. The plain lamp switches between "BluestoneLamp" and
     * "BluestoneLampOn", and a coloured lamp "BluestoneLamp_<colour>" adds "_On" when lit. For
     * example "BluestoneLamp_X_On" is on and "BluestoneLamp_X" is off.
     */
    static boolean isLampOnId(String id) {
        return id != null && (id.contains("BluestoneLampOn") || (id.contains("BluestoneLamp_") && id.endsWith("_On")));
    }

    /**
     * Maps any lamp id to its off variant; null or a non-lamp id yields the plain off lamp.
     * Traces: "BluestoneLampOn" gives "BluestoneLamp"; "BluestoneLamp_X_On" loses its
     * three-character suffix and gives "BluestoneLamp_X"; "BluestoneLamp_X" comes back unchanged.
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
     * Builds the on id from the off id, so calling it on an id that is already on gives the same
     * result: "BluestoneLamp_X_On" → off "BluestoneLamp_X" → "BluestoneLamp_X_On", and the plain
     * base "BluestoneLamp" maps to "BluestoneLampOn".
     */
    static String lampOnIdFor(String id) {
        String base = lampOffIdFor(id);
        return LAMP_BLOCK_BASE.equals(base) ? "BluestoneLampOn" : base + LAMP_COLOR_ON_SUFFIX;
    }

    static final String NOTE_BLOCK_BASE = "BluestoneNoteBlock";
    static final String NOTE_CATEGORY = "noteblock";
    /**
     * Matches the 25 entries of NOTE_NAMES, two octaves from F#3 to F#5 in semitone steps.
     */
    static final int NOTE_COUNT = 25;

    static final long NOTE_FLASH_MS = 150L;

    static final String[] NOTE_NAMES = {
            "F#3", "G3", "G#3", "A3", "A#3", "B3",
            "C4", "C#4", "D4", "D#4", "E4", "F4",
            "F#4", "G4", "G#4", "A4", "A#4", "B4",
            "C5", "C#5", "D5", "D#5", "E5", "F5", "F#5"
    };
    final java.util.concurrent.ConcurrentHashMap<String, Integer> noteSoundIndexCache =
            new java.util.concurrent.ConcurrentHashMap<>();

    final java.util.concurrent.ConcurrentHashMap<String, Integer> noteVolumeCache =
            new java.util.concurrent.ConcurrentHashMap<>();
    static final String NOTE_VOL_PREFIX = "vol=";
    static final int NOTE_VOL_MIN = 10;
    static final int NOTE_VOL_MAX = 100;
    static final int NOTE_VOL_DEFAULT = 100;
    static final String POWERBLOCK_BLOCK_BASE = "BluestonePowerBlock";
    static final String POWERBLOCK_CORE_CATEGORY = "powerblock";
    /**
     * Registry file name. setup() resolves it inside the data directory, and loadDataFile and
     * saveDataFile derive the ".tmp" and ".corrupt" siblings from the same name written out
     * literally.
     */
    static final String DATA_FILE_NAME = "autonomous_blocks.json";
    static final String CONFIG_FILE_NAME = "config.json";

    /**
     * Category shared by wires, repeaters, counters, timers and toggles. Its restore callback
     * switches the cell off and refreshes timers, buildRestoreWork restores it ahead of every
     * other category, and its data string carries the counter or timer state.
     */
    static final String SIGNAL_RESET_CATEGORY = "signalreset";

    /**
     * Data format "count=<n>". RedHost.counterCountChanged writes it and restoreCounterCount
     * parses the integer after the prefix, so "count=3" seeds a count of 3 into the engine.
     */
    static final String COUNTER_DATA_PREFIX = "count=";

    /**
     * Data format "timer=<n>". RedHost.timerStateChanged writes it and restoreTimerRemaining reads
     * it, seeding the engine only when n is above zero.
     */
    static final String TIMER_DATA_PREFIX   = "timer=";
    /**
     * Wait between a chunk pre-load event and the restore of its entries. restoreOneEntry skips
     * any entry whose chunk is not in memory, so the restore is posted this long after the event
     * and then run on the world thread.
     */
    static final long CHUNK_LOAD_VALIDATION_DELAY_MS = 200L;
    /**
     * Period of coreSaveTask (30 s) and of pendingSweepTask, which first runs 15 s after start()
     * and then every 60 s.
     */
    static final long DIRTY_SAVE_INTERVAL_MS = 30000L;
    static final long PENDING_SWEEP_INITIAL_DELAY_MS = 15000L;
    static final long PENDING_SWEEP_INTERVAL_MS = 60000L;
    /**
     * Strips a leading "*" and everything from "_State_Definitions" on, leaving the base id.
     * Example: "*BluestoneWire_State_Definitions_P5" gives "BluestoneWire". The marker is cut only
     * when it starts after index 0; null passes through as null.
     */
    static String cleanBlockId(String id) {
        if (id == null) return null;
        if (id.startsWith("*")) id = id.substring(1);
        int state = id.indexOf("_State_Definitions");
        return state > 0 ? id.substring(0, state) : id;
    }

    /**
     * Delay 1..4 from the suffix "D2", "D3" or "D4"; no suffix, any other suffix or a null id
     * means 1. Example: "BluestoneRepeaterWD3" gives 3. The id is cleaned first, so a
     * state-definition tail does not hide the suffix.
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
     * Counter target 1..6 from the suffix "C2" to "C6", tested from 6 down; anything else, null
     * included, is 1. Example: "BluestoneCounterEWC4" gives 4.
     */
    static int counterTargetFromId(String blockId) {
        String id = cleanBlockId(blockId);
        if (id == null) return 1;
        for (int t = 6; t >= 2; t--) if (id.endsWith("C" + t)) return t;
        return 1;
    }

    /**
     * Removes a two-character "C<n>" suffix to get the orientation id, so "BluestoneCounterEWC4"
     * gives "BluestoneCounterEW". cycleCounterTarget appends the new suffix to this base; an id
     * without a suffix comes back unchanged.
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
     * Timer tier from the suffix "S2" up to "S<TIMER_SECONDS.length>", tested from the highest
     * down; other ids give tier 1. Example: "BluestoneTimerWS8" gives 8.
     */
    static int timerIndexFromId(String blockId) {
        String id = cleanBlockId(blockId);
        if (id == null) return 1;
        for (int k = TIMER_SECONDS.length; k >= 2; k--) if (id.endsWith("S" + k)) return k;
        return 1;
    }

    /**
     * Cuts a two-character "S<k>" suffix, so "BluestoneTimerWS8" gives "BluestoneTimerW". Cutting
     * exactly two characters matches the eight entries of TIMER_SECONDS, which keep k to one
     * digit.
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
     * Strips only "D2", "D3" or "D4": "BluestoneRepeaterEWD4" gives "BluestoneRepeaterEW", and a
     * delay-1 id comes back unchanged.
     */
    static String repeaterOrientationBaseId(String blockId) {
        String id = cleanBlockId(blockId);
        if (id == null) return null;
        if (id.endsWith("D2") || id.endsWith("D3") || id.endsWith("D4")) {
            return id.substring(0, id.length() - 2);
        }
        return id;
    }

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

    /**
     * One persisted device cell. world is null for entries written without a world; those live
     * under the "?" chunk key until adoptLegacyEntry fills the name in. data is a free-form string
     * per category, such as a pulse frequency index or "count=3". The class defines no equals or
     * hashCode, so lists and sets match entries by identity.
     */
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

    /**
     * One registry category. blockIdContains is the substring restoreOneEntry requires in the
     * block id before it restores an entry, so a cell now holding some other block is not revived.
     * After rebuildPendingByChunk the entries in positions are the same objects as in
     * pendingByChunk, but entries added at runtime by registerAutonomousBlock are separate copies,
     * which is why the data setters write to both.
     */
    static class CategoryData {
        String blockIdContains = "";      // filter for block-ids that belong to this category
        List<BlockEntry> positions = new ArrayList<>();
    }

    /**
     * Written to config.json by Gson. loadConfig reads only the two booleans; the underscore
     * string is never read back and only documents the flag inside the saved file.
     */
    static class BluestoneConfig {

        boolean applicatorToolDurability = true;

        boolean benchRecipeEnabled = true;

        String _benchRecipeEnabled = "true = the Bluestone Bench can be crafted at the Workbench "
                + "(Crafting tab). false = that recipe is removed at the next server start; "
                + "existing benches keep working and all Bluestone parts are still crafted at "
                + "the Bluestone Bench.";
    }

    /**
     * Pretty-printing Gson used for the registry, the config and the generated recipe JSON.
     */
    final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    Path dataFilePath;

    Path configFilePath;

    BluestoneConfig config = new BluestoneConfig();

    /**
     * Category name → CategoryData, the exact content of autonomous_blocks.json. tryParseDataFile
     * replaces the whole map, so a reference to the old map held across loadDataFile would point
     * at stale data.
     */
    Map<String, CategoryData> persistedCategories = new HashMap<>();

    /**
     * Set by every change to the registry. coreSaveTask and shutdown() save only while it is set,
     * and saveDataFile clears it only after the move succeeds, so a failed save is tried again on
     * the next cycle.
     */
    volatile boolean dirty = false;

    /**
     * Limits the save-failure warning to one message per run of failures; a successful save clears
     * it.
     */
    volatile boolean saveFailWarned = false;

    /** Restore callbacks per category key. */
    final java.util.Map<String, AutonomousBlockCallback> coreCallbacks =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Pending entries: chunk key → category → entries. */
    final java.util.Map<String, java.util.Map<String, java.util.List<BlockEntry>>> pendingByChunk =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Keys "category:x,y,z" of cells registered or restored during this run. restoreOneEntry
     * treats a present key as already active and skips the entry, apart from re-registering lamps
     * on boot restores; coreRemoveInternal drops the key. The key has no world part.
     */
    final ConcurrentHashMap.KeySetView<String, Boolean> activeBlocks = ConcurrentHashMap.newKeySet();

    /**
     * Handles of the save and sweep tasks; shutdown() cancels them and sets them back to null.
     */
    ScheduledFuture<?> coreSaveTask = null;
    ScheduledFuture<?> pendingSweepTask = null;

    /** Worlds whose chunk listener is registered. */
    final java.util.concurrent.ConcurrentHashMap.KeySetView<String, Boolean> chunkListenerWorlds =
            java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Per-observer state owned by the sensors module and kept in activeObservers under posKey.
     */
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
    final java.util.concurrent.ConcurrentHashMap<String, ObserverData> activeObservers = new java.util.concurrent.ConcurrentHashMap<>();
    /** Scheduled task for observer scanning. */
    ScheduledFuture<?> observerScanTask = null;

    /**
     * One pulse generator. frequencyIndex selects a PULSE_FREQUENCIES entry, 6 being off;
     * tickCounter is the phase within the current period and isCurrentlyOn records whether the
     * block was last switched on. pulseTickWorld advances both.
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

    /** Active pulse generators: posKey -> PulseData. */
    final java.util.concurrent.ConcurrentHashMap<String, PulseData> activePulseGenerators =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** Frequency per position: posKey -> frequency value. */
    final java.util.concurrent.ConcurrentHashMap<String, Integer> frequencyMap =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * One comparator. lastSignalRange is what RedHost.sourceLevel reports, clamped to 0..15. At
     * shutdown the generation is incremented and every cell in lastActivated is switched off
     * through setBlockInactive.
     */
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
    /** Scheduled task for comparator scanning. */
    ScheduledFuture<?> comparatorScanTask = null;
    /**
     * One daylight sensor. lastLevel stays -1 until the sensors module writes a reading, and
     * RedHost.sourceLevel clamps it to 0..15, so a sensor that has not been read yet emits 0.
     */
    static class DaylightData {
        final World world;
        final Vector3i pos;
        volatile int lastLevel = -1;
        DaylightData(World world, Vector3i pos) {
            this.world = world;
            this.pos = pos;
        }
    }

    /** Active daylight sensors: posKey -> DaylightData. */
    final java.util.concurrent.ConcurrentHashMap<String, DaylightData> activeDaylightSensors =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** Scheduled task for daylight scanning. */
    ScheduledFuture<?> daylightScanTask = null;
    /**
     * Per-beam state; the sensors module reads and writes these fields.
     */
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

    /**
     * Active beams: posKey -> BeamData.
     */
    final java.util.concurrent.ConcurrentHashMap<String, BeamData> activeBeams =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** Scheduled task for beam scanning. */
    ScheduledFuture<?> beamScanTask = null;
    final Map<String, Object[]> beamViewerCache = new ConcurrentHashMap<>();
    /**
     * Period of redTickTask. Pulse periods are divided by it and timer seconds multiplied by 10,
     * both treating one engine tick as 100 ms.
     */
    static final long REDSTONE_TICK_MS = 100L;
    final Set<Integer> farmlandBlockIds = new HashSet<>();
    int crystalSoilBlockId = Integer.MIN_VALUE;

    final Map<String, String> seedCropCache = new ConcurrentHashMap<>();
    final Map<String, String> bucketFillFluid = new HashMap<>();

    final Map<String, String> bucketFillEmpty = new HashMap<>();

    final Map<String, Map<Integer, String>> bucketScoop = new HashMap<>();
    final Map<String, Integer> fluidIdCache = new HashMap<>();

    final Map<String, Byte> fluidLevelCache = new HashMap<>();
    /**
     * Per-hopper timing and direction state owned by the hopper module; lastDir and lastInDir
     * start at -1.
     */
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
    /** Active hoppers: posKey -> HopperData. */
    final java.util.Map<String, HopperData> activeHoppers = new java.util.concurrent.ConcurrentHashMap<>();
    /** Pull-phase task for hoppers. */
    ScheduledFuture<?> hopperPullTask = null;
    /** Push-phase task for hoppers. */
    ScheduledFuture<?> hopperPushTask = null;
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

    /** Active ejectors: posKey -> EjectorData. */
    final java.util.Map<String, EjectorData> activeEjectors = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Incinerator level and idle count. The incinerator restore callback drops the entry and sets
     * the block level back to 0, so levels do not carry over a chunk reload.
     */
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
    /** Applicator owners: posKey -> player UUID. */
    final java.util.concurrent.ConcurrentHashMap<String, java.util.UUID> applicatorOwnerMap =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** Block owners: posKey -> player UUID. */
    final java.util.concurrent.ConcurrentHashMap<String, java.util.UUID> blockOwnerMap =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Set by setBlockOwner and clearBlockOwner. saveBlockOwnersIfDirty clears it before writing
     * and sets it again if the write fails, so a change made while a save is running is still
     * written on the next cycle.
     */
    volatile boolean blockOwnersDirty = false;

    /**
     * Block ids judged to be wood by buildWoodBlockIds in start(). conductsSignal and
     * RedHost.isPlainSolidBlock both treat these ids as non-conducting, comparing them against
     * cleanBlockId(id).
     */
    final Set<String> woodBlockIds = ConcurrentHashMap.newKeySet();
    /**
     * A pressure plate. isPressed records the state scanPlate last wrote, so the block state is
     * written only when it changes.
     */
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
    /** Active pressure plates: posKey -> PlateData. */
    final java.util.concurrent.ConcurrentHashMap<String, PlateData> activePlates =
            new java.util.concurrent.ConcurrentHashMap<>();

    ScheduledFuture<?> plateScanTask = null;
    /**
     * A lamp. isOn follows the variant last applied by registerLamp or applyLampSignal.
     */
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

    // Component index: world name -> key -> component position.
    final java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.ConcurrentHashMap<String, Vector3i>>
        redComponents = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * World name → World, filled by redRegister and redRegisterDoorCell. redTickAll uses it to
     * find the thread of each engine, and redUnregister(pos) uses it to queue wire updates.
     */
    final java.util.concurrent.ConcurrentHashMap<String, com.hypixel.hytale.server.core.universe.world.World> redWorlds =
            new java.util.concurrent.ConcurrentHashMap<>();
    ScheduledFuture<?> redTickTask = null;
    // block type id -> role / solid flag
    final Map<String, Integer> roleByBlockId = new ConcurrentHashMap<>();
    /**
     * This map and roleByBlockId cache per block-type id what RedHost computes the first time it
     * sees that id. shutdown() does not clear them, so a classification holds for the life of this
     * plugin instance.
     */
    final Map<String, Boolean> solidByBlockId = new ConcurrentHashMap<>();
    /**
     * A player counts as an audience when within this many blocks of a cell on both x and z; the
     * test is a square, not a circle. Example: a player at x=200 is near a cell at x=10 (a gap of
     * 190) but not one at x=5 (a gap of 195).
     */
    static final int VIEWER_RADIUS_BLOCKS = 192;
    /**
     * How long viewerPositions reuses the positions it last collected for a world.
     */
    static final long VIEWER_CACHE_TTL_MS = 500L;

    /**
     * Creates the engine for a world on first use. Its RedHost is bound to the World object passed
     * that first time, and later calls with the same world name reuse that engine and host.
     */
    RedstoneEngine redEngineFor(World world) {
        return redEngines.computeIfAbsent(world.getName(), n -> new RedstoneEngine(new RedHost(world)));
    }

    /** Touches the neighborhood of a position in this world's engine, if the world has one. */
    void redTouchPlain(World world, Vector3i pos) {
        // Only pokes an engine that already exists; unlike redEngineFor it never creates one, so a
        // plain block placed or broken in a world without circuits changes nothing. Errors are
        // swallowed.
        try { RedstoneEngine e = redEngines.get(world.getName()); if (e != null) e.touchNeighborhood(pos); }
        catch (Exception ignored) {}
    }

    /**
     * Same format as RedHost.key, so keys built here match the engine's own consumer keys.
     * Example: world "w" and (1,2,3) give "w|1,2,3".
     */
    static String worldPosKey(World world, Vector3i p) {
        return world.getName() + "|" + p.x + "," + p.y + "," + p.z;
    }

    /** Is this consumer currently powered (per the engine grid)? No engine for the world reads unpowered. */
    boolean engineConsumerPowered(World world, Vector3i pos) {
        // Reads the engine's consumer state rather than the blocks around the cell; a world
        // without an engine reads as unpowered.
        RedstoneEngine eng = redEngines.get(world.getName());
        return eng != null && eng.isConsumerPowered(worldPosKey(world, pos));
    }

    /**
     * Rail boosters use the same engine consumer flag as every other consumer.
     */
    boolean railBoosterPowered(World world, Vector3i pos) {
        return engineConsumerPowered(world, pos);
    }

    /**
     * Creates the world's engine if needed and marks the cell for re-evaluation; any failure is
     * swallowed.
     */
    void railMarkDirty(World world, Vector3i pos) {
        try { redEngineFor(world).markDirty(pos); } catch (Exception ignored) {}
    }

    /** Registers an untracked rail block as autonomous block and engine component. */
    void railEnsureTracked(World world, Vector3i pos) {
        // Cells already tracked under "railbooster" and cells whose block is not a rail part are
        // left alone. Otherwise the cell is persisted with the wider "BluestoneRail" filter, with
        // no callback of its own, and joins the engine.
        try {
            if (isTracked("railbooster", pos)) return;
            BlockType bt = WorldBlocks.getBlockType(world, pos);
            if (bt == null || !isRailPartId(bt.getId())) return;
            registerAutonomousBlock("railbooster", world, pos, "BluestoneRail", null);
            redRegister(world, pos);
        } catch (Exception ignored) {}
    }

    /** Container a cart exchanges items with; hoppers other than the down hopper are excluded. */
    ItemContainer railCartExchangeContainer(World world, Vector3i pos) {
        // A hopper id that does not contain "Down" yields null, so among hoppers a cart trades
        // only with down hoppers; every other container goes through railOpenContainer. A failed
        // block lookup also yields null.
        try {
            BlockType bt = WorldBlocks.getBlockType(world, pos);
            String id = bt != null ? bt.getId() : null;
            if (id != null && id.contains("BluestoneHopper") && !id.contains("Down")) return null;
        } catch (Exception e) { return null; }
        return railOpenContainer(world, pos);
    }

    /**
     * Yields null when no container is found at the cell, when a player currently has it open, or
     * on any error; otherwise the container itself.
     */
    ItemContainer railOpenContainer(World world, Vector3i pos) {
        try {
            ItemContainerBlock cb = sensors.containerAt(world, pos);
            // a container a player is viewing is closed to machines
            if (cb == null || hopper.isBeingViewed(cb)) return null;
            return cb.getItemContainer();
        } catch (Exception e) { return null; }
    }

    /**
     * Order of steps: remember the World by name, add the cell to the world's component index,
     * mark it dirty in the engine, queue a door search on the world thread, then recompute the
     * shape of the cell and its neighbouring wires. Null arguments do nothing, and registering a
     * cell again only overwrites its index entry.
     */
    void redRegister(World world, Vector3i pos) {
        if (world == null || pos == null) return;
        String wn = world.getName();
        redWorlds.putIfAbsent(wn, world);
        redComponents.computeIfAbsent(wn, k -> new ConcurrentHashMap<>()).put(posKey(pos), new Vector3i(pos.x, pos.y, pos.z));
        redEngineFor(world).markDirty(pos);
        // doors next to the new component (or one conducting block away) become components too
        try { redDiscoverAdjacentDoors(world, pos); } catch (Exception ignored) {}
        try { updateWireAndNeighbors(world, pos); } catch (Exception ignored) {}
    }
    /**
     * Removes the cell from this world's index and engine; the shapes of neighbouring wires are
     * recomputed 50 ms later rather than at once.
     */
    void redUnregister(World world, Vector3i pos) {
        if (world == null || pos == null) return;
        ConcurrentHashMap<String, Vector3i> m = redComponents.get(world.getName());
        if (m != null) m.remove(posKey(pos));
        RedstoneEngine eng = redEngines.get(world.getName());
        if (eng != null) eng.forget(pos);
        // The neighbours, not the cell itself, are reshaped, since the cell no longer belongs to
        // the circuit.
        scheduleWireNeighborUpdate(world, pos);
    }

    /** Updates the wires around a position 50 ms later on the world's thread. */
    void scheduleWireNeighborUpdate(World world, Vector3i pos) {
        // Copies the position so the delayed task is not affected if the caller later changes the
        // vector. The outer task runs on the scheduler and posts the update to the world thread.
        final Vector3i c = new Vector3i(pos.x, pos.y, pos.z);
        try {
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> world.execute(() -> {
                try { updateWireNeighbors(world, c); } catch (Exception ignored) {}
            }), 50L, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {}
    }

    /** Unregisters a position from every world's registry and engine. */
    void redUnregister(Vector3i pos) {
        // For callers that do not know the world. Index keys carry no world, so a component at the
        // same coordinates is removed in every world, every engine forgets the cell, and wire
        // updates are queued only in worlds whose index held it.
        if (pos == null) return;
        String key = posKey(pos);
        for (java.util.Map.Entry<String, ConcurrentHashMap<String, Vector3i>> e : redComponents.entrySet()) {
            if (e.getValue().remove(key) != null) {
                World w = redWorlds.get(e.getKey());
                if (w != null) scheduleWireNeighborUpdate(w, pos);
            }
        }
        for (RedstoneEngine eng : redEngines.values()) eng.forget(pos);
    }

    /** A door that is not one of our own 'Bluestone' blocks. */
    boolean isNativeDoor(BlockType bt) {
        // Every id containing "Bluestone" is excluded before BlockType.isDoor is asked, so the
        // plugin's own blocks, which reuse door states, are never handled as doors. A throwing
        // check counts as not a door.
        if (bt == null) return false;
        String id = bt.getId();
        if (id == null || id.contains("Bluestone")) return false;
        try { return bt.isDoor(); } catch (Throwable t) { return false; }
    }

    /** Registers native doors next to the placed cell, or one conducting block further away.
     *  Runs on the world's thread and only reads loaded chunks. */
    void redDiscoverAdjacentDoors(World world, Vector3i placed) {
        // Runs later on the world thread and reads only chunks in memory. Trace: a lever placed at
        // P with stone at P+x and a door at P+2x; the stone conducts, its neighbours are searched,
        // and the door is registered. A door directly beside P is registered too, and if P is
        // itself a door nothing is searched.
        world.execute(() -> {
            try {
                // A placed cell in a chunk that is not in memory ends the search at once.
                if (!chunkInMemory(world, placed.x, placed.z)) return;
                BlockType pbt = WorldBlocks.getBlockType(world, placed);
                if (isNativeDoor(pbt)) return;
                for (Vector3i n : getAdjacentPositions(placed)) {
                    if (!chunkInMemory(world, n.x, n.z)) continue;
                    BlockType nbt = WorldBlocks.getBlockType(world, n);
                    if (isNativeDoor(nbt)) {
                        registerDoorCells(world, n);
                    } else if (conductsSignal(nbt)) {
                        // a conducting block between: look for doors on its other sides
                        for (Vector3i nn : getAdjacentPositions(n)) {
                            // The search through a conducting block skips the cell it started
                            // from.
                            if (nn.equals(placed) || !chunkInMemory(world, nn.x, nn.z)) continue;
                            if (isNativeDoor(WorldBlocks.getBlockType(world, nn))) registerDoorCells(world, nn);
                        }
                    }
                }
            } catch (Exception ignored) {}
        });
    }

    /** A block that passes a signal on: not air/empty, not ours, not wood and not a door. */
    boolean conductsSignal(BlockType bt) {
        // Ids that are empty or contain "Air", "Empty" or "Bluestone", wood ids and doors do not
        // conduct; anything else does, and a throwing isDoor check counts as conducting. Door
        // discovery and doorHasRegisteredNeighbor rely on it to look through one block.
        if (bt == null) return false;
        String id = bt.getId();
        if (id == null || id.isEmpty() || id.contains("Air") || id.contains("Empty") || id.contains("Bluestone")) return false;
        if (woodBlockIds.contains(cleanBlockId(id))) return false;
        try { return !bt.isDoor(); } catch (Throwable t) { return true; }
    }

    /**
     * Registers a door's base cell, and the cell above if it is a door too, as signal consumers,
     * then closes the door if nothing powers it.
     */
    void registerDoorCells(World world, Vector3i pos) {
        // Resolves the door's base block first, since getBaseBlock reports the base of a
        // multi-cell block. The base, and the cell above when it is also a door, become engine
        // components; then the door is closed unless a neighbour emits a signal.
        BlockPosition base = WorldBlocks.getBaseBlock(world, new BlockPosition(pos.x, pos.y, pos.z));
        Vector3i basePos = base != null ? new Vector3i(base.x, base.y, base.z) : new Vector3i(pos.x, pos.y, pos.z);
        redRegisterDoorCell(world, basePos);
        Vector3i up = new Vector3i(basePos.x, basePos.y + 1, basePos.z);
        if (isNativeDoor(WorldBlocks.getBlockType(world, up))) redRegisterDoorCell(world, up);
        closeDoorIfUnpowered(world, basePos);
    }

    /**
     * Same index and dirty steps as redRegister, but without door discovery and without reshaping
     * the cell itself, so registering a door never starts another door search.
     */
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
        // When powered and closed, the preferred side comes from where the signal is: from the
        // front gives OpenDoorIn, otherwise OpenDoorOut. If that side cannot swing, the other is
        // used; if neither can, the state becomes DoorBlocked. When both can, the door swings away
        // from an entity standing in the preferred side's cells. When unpowered and open,
        // OpenDoorIn closes with CloseDoorIn and any other open state with CloseDoorOut.
        try {
            BlockPosition bp = WorldBlocks.getBaseBlock(world, new BlockPosition(pos.x, pos.y, pos.z));
            Vector3i basePos = bp != null ? new Vector3i(bp.x, bp.y, bp.z) : pos;
            BlockType bt = WorldBlocks.getBlockType(world, basePos);
            if (!isNativeDoor(bt)) return;
            String st = bt.getStateForBlock(bt);
            boolean open = st != null && st.contains("Open");
            // Only a change is applied: a powered open door and an unpowered closed door are left
            // as they are.
            if (powered && !open) {
                String dir = determineDoorOpenState(world, basePos, findAdjacentDoorSignal(world, pos));
                String alt = "OpenDoorIn".equals(dir) ? "OpenDoorOut" : "OpenDoorIn";
                boolean dirFree = doorSwingCellFree(world, basePos, dir);
                boolean altFree = doorSwingCellFree(world, basePos, alt);
                if (!dirFree) {
                    if (altFree) dir = alt;
                    else {
                        WorldBlocks.setBlockInteractionState(world, basePos, bt, "DoorBlocked");
                        return;
                    }
                } else if (altFree && swingCellsHaveEntity(world, doorSwingCells(world, basePos, bt, dir))
                        && !swingCellsHaveEntity(world, doorSwingCells(world, basePos, bt, alt))) {
                    // both sides free: swing away from entities standing in the way
                    dir = alt;
                }
                // Soft blocks in the chosen swing are broken, with drops, before the open state is
                // set.
                breakSoftBlocksInDoorSwing(world, basePos, bt, dir);
                WorldBlocks.setBlockInteractionState(world, basePos, bt, dir);
                WorldBlocks.getBlockType(world, basePos);
            } else if (!powered && open) {
                WorldBlocks.setBlockInteractionState(world, basePos, bt,
                        "OpenDoorIn".equals(st) ? "CloseDoorIn" : "CloseDoorOut");
            }
        } catch (Exception ignored) {}
    }

    /** Native check whether the door can swing into the given open state. */
    boolean doorSwingCellFree(World world, Vector3i base, String stateKey) {
        // Delegates to DoorBlockUtils.canOpenDoor; any throw counts as no room to swing.
        try {
            return DoorBlockUtils.canOpenDoor(world.getChunkStore(), base, stateKey);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Cells of the door's hitbox in the given state, without the base column. Empty if the
     *  chunk is not loaded. */
    List<Vector3i> doorSwingCells(World world, Vector3i base, BlockType bt, String stateKey) {
        // Walks the filler cells of the hitbox the door would have in the target state, at the
        // base block's current rotation. A missing state, hitbox or chunk gives an empty list.
        List<Vector3i> out = new ArrayList<>();
        try {
            BlockType target = bt.getBlockForState(stateKey);
            if (target == null) return out;
            BlockBoundingBoxes boxes = BlockBoundingBoxes.getAssetMap().getAsset(target.getHitboxTypeIndex());
            if (boxes == null) return out;
            if (WorldBlocks.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(base.x, base.z)) == null) return out;
            int rotation = WorldBlocks.getRotationIndex(world, base.x, base.y, base.z);
            FillerBlockUtil.forEachFillerBlock(boxes.get(rotation), (x, y, z) -> {
                // Cells with x and z offset 0 are the door's own column, so they are left out at
                // every height.
                if (x == 0 && z == 0) return;
                out.add(new Vector3i(base.x + x, base.y + y, base.z + z));
            });
        } catch (Throwable ignored) {}
        return out;
    }

    /** Does a player or other entity stand in any of the given cells? */
    boolean swingCellsHaveEntity(World world, List<Vector3i> cells) {
        // Checks the player spatial structure and then the general entity one. For each cell it
        // collects entities within 2 blocks of the cell centre and counts one when it is within
        // 0.8 of the centre on x and z and its feet lie less than 1.9 below and less than 1 above
        // the cell's y. Example: a player at y=63.0 blocks cells at y 63 and 64. An empty list or
        // any error reports no entity.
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
            return false;
        }
        return false;
    }

    /** Breaks non-solid blocks (material Empty, e.g. plants) in the door's swing space with drops. */
    void breakSoftBlocksInDoorSwing(World world, Vector3i base, BlockType bt, String stateKey) {
        // Cells are collected first and broken afterwards, so the walk over the hitbox never sees
        // blocks it has just removed. Only blocks whose material is Empty are broken; the base
        // cell, air-like ids and empty cells are skipped.
        try {
            BlockType target = bt.getBlockForState(stateKey);
            if (target == null) return;
            BlockBoundingBoxes boxes = BlockBoundingBoxes.getAssetMap().getAsset(target.getHitboxTypeIndex());
            if (boxes == null) return;
            if (WorldBlocks.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(base.x, base.z)) == null) return;
            int rotation = WorldBlocks.getRotationIndex(world, base.x, base.y, base.z);
            List<Vector3i> soft = new ArrayList<>();
            FillerBlockUtil.forEachFillerBlock(boxes.get(rotation), (x, y, z) -> {
                if (x == 0 && y == 0 && z == 0) return;
                Vector3i cell = new Vector3i(base.x + x, base.y + y, base.z + z);
                BlockType cbt = WorldBlocks.getBlockType(world, cell);
                if (cbt == null || cbt == BlockType.EMPTY) return;
                String id = cbt.getId();
                if (id == null || id.isEmpty() || id.contains("Empty") || id.contains("Air")) return;
                if (cbt.getMaterial() == BlockMaterial.Empty) soft.add(cell);
            });
            for (Vector3i cell : soft) destroyBlockWithDrops(world, cell);
        } catch (Throwable ignored) {}
    }

    /** Closes an open door when neither its cell nor a door cell above it has a powered neighbor. */
    void closeDoorIfUnpowered(World world, Vector3i pos) {
        // The door stays open while its cell, or a door cell directly above it, has an emitting
        // neighbour per findAdjacentDoorSignal. Otherwise OpenDoorIn closes with CloseDoorIn and
        // any other open state with CloseDoorOut.
        try {
            BlockType bt = WorldBlocks.getBlockType(world, pos);
            if (!isNativeDoor(bt)) return;
            String st = bt.getStateForBlock(bt);
            if (st == null || !st.contains("Open")) return;
            if (findAdjacentDoorSignal(world, pos) != null) return;
            Vector3i up = new Vector3i(pos.x, pos.y + 1, pos.z);
            if (isNativeDoor(WorldBlocks.getBlockType(world, up)) && findAdjacentDoorSignal(world, up) != null) return;
            WorldBlocks.setBlockInteractionState(world, pos, bt,
                    "OpenDoorIn".equals(st) ? "CloseDoorIn" : "CloseDoorOut");
        } catch (Exception ignored) {}
    }

    /** Is a registered component next to the door's two cells, directly or through one conducting block? */
    boolean doorHasRegisteredNeighbor(World world, Vector3i pos) {
        // Two passes over the base cell and the cell above: first any neighbour that is in the
        // component index, then, for each conducting neighbour in a loaded chunk, that neighbour's
        // own neighbours other than the two door cells. An empty index answers false at once. The
        // place system uses the result to decide whether a newly placed door joins the circuit.
        ConcurrentHashMap<String, Vector3i> m = redComponents.get(world.getName());
        if (m == null || m.isEmpty()) return false;
        BlockPosition base = WorldBlocks.getBaseBlock(world, new BlockPosition(pos.x, pos.y, pos.z));
        Vector3i basePos = base != null ? new Vector3i(base.x, base.y, base.z) : new Vector3i(pos.x, pos.y, pos.z);
        Vector3i up = new Vector3i(basePos.x, basePos.y + 1, basePos.z);
        Vector3i[] cells = {basePos, up};
        for (Vector3i cell : cells) {
            for (Vector3i n : getAdjacentPositions(cell)) {
                if (m.containsKey(posKey(n))) return true;
            }
        }
        for (Vector3i cell : cells) {
            for (Vector3i n : getAdjacentPositions(cell)) {
                // The second pass reaches one block further, matching the reach of
                // redDiscoverAdjacentDoors.
                if (!chunkInMemory(world, n.x, n.z) || !conductsSignal(WorldBlocks.getBlockType(world, n))) continue;
                for (Vector3i nn : getAdjacentPositions(n)) {
                    if (!nn.equals(basePos) && !nn.equals(up) && m.containsKey(posKey(nn))) return true;
                }
            }
        }
        return false;
    }

    /** Unregisters a door cell once neither a door nor one of our blocks stands there. */
    void redForgetDoorCellIfGone(World world, Vector3i pos) {
        // The cell is kept while a door or one of the plugin's blocks stands there, and
        // unregistered only otherwise, so callers can aim it at the cells above and below a broken
        // door without dropping live components.
        try {
            BlockType bt = WorldBlocks.getBlockType(world, pos);
            String id = bt != null ? bt.getId() : null;
            if (id != null && id.contains("Bluestone")) return;
            if (isNativeDoor(bt)) return;
            redUnregister(world, pos);
        } catch (Exception ignored) {}
    }

    /** First neighbor of a position that currently emits a signal, or null. */
    Vector3i findAdjacentDoorSignal(World world, Vector3i pos) {
        // Reads block states, not engine state. Neighbours are tried in getAdjacentPositions order
        // (+x, -x, +y, -y, +z, -z) and the first match is returned, which also decides the door's
        // opening side. A lit torch counts because setLit draws a lit torch with a Close state; a
        // wire counts when isWirePoweredState says so.
        for (Vector3i n : getAdjacentPositions(pos)) {
            BlockType bt = WorldBlocks.getBlockType(world, n);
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
                if (id.contains("BluestoneTorch") && st.contains("Close")) return n;
                if ((id.contains("BluestoneLever") || id.contains("BluestoneButton"))
                        && st.contains("Pressed")) return n;
            }
        }
        return null;
    }

    <T> void runPerWorldBatched(Iterable<T> items,
                                java.util.function.Function<T, World> worldOf,
                                java.util.function.Consumer<T> action) {
        // Groups items by World identity and posts one task per world. Inside that task every
        // item's action runs with its own exception guard, so one failing item does not stop the
        // batch; items whose world is null are dropped.
        java.util.Map<World, List<T>> byWorld = new java.util.IdentityHashMap<>();
        for (T it : items) {
            World w = worldOf.apply(it);
            if (w != null) byWorld.computeIfAbsent(w, k -> new ArrayList<>()).add(it);
        }
        for (java.util.Map.Entry<World, List<T>> e : byWorld.entrySet()) {
            List<T> batch = e.getValue();
            try {
                e.getKey().execute(() -> {
                    for (T t : batch) { try { action.accept(t); } catch (Exception ignored) {} }
                });
            } catch (Exception ignored) {}
        }
    }

    /**
     * Per-world player x/z positions and the time they were collected, reused for
     * VIEWER_CACHE_TTL_MS.
     */
    final java.util.Map<String, double[][]> viewerPosByWorld = new java.util.concurrent.ConcurrentHashMap<>();
    final java.util.Map<String, Long> viewerPosAt = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Minimum gap between two engine ticks of one world. A tick arriving less than 60 ms after the
     * last one returns early, so queued ticks that end up running back to back do not both advance
     * the engine.
     */
    static final long RED_TICK_MIN_SPACING_NANOS = 60_000_000L;

    /**
     * Returns the cached array while it is under 500 ms old. Otherwise it scans every entity that
     * has a Player and a TransformComponent and stores their x and z; a failed scan still stores
     * what was collected, possibly nothing. redTickAll calls it on the world thread at the start
     * of each tick.
     */
    double[][] viewerPositions(World w) {
        String wn = w.getName(); long now = System.currentTimeMillis();
        Long ts = viewerPosAt.get(wn); double[][] cached = viewerPosByWorld.get(wn);
        if (ts != null && cached != null && now - ts < VIEWER_CACHE_TTL_MS) return cached;
        java.util.ArrayList<double[]> list = new java.util.ArrayList<>(4);
        try {
            Store<EntityStore> es = w.getEntityStore().getStore();
            ComponentType<EntityStore, TransformComponent> transformType = TransformComponent.getComponentType();
            es.forEachChunk(Query.<EntityStore>and(Player.getComponentType(), transformType), (chunk, buf) -> {
                for (int i = 0; i < chunk.size(); i++) {
                    TransformComponent t = chunk.getComponent(i, transformType);
                    if (t != null) list.add(new double[]{t.getPosition().x, t.getPosition().z});
                }
            });
        } catch (Exception ignored) {}
        // Each element is {x, z}; audienceNear reads index 0 as x and index 1 as z.
        double[][] out = list.toArray(new double[0][]);
        viewerPosByWorld.put(wn, out); viewerPosAt.put(wn, now);
        return out;
    }

    /**
     * Refreshes the cache when stale, then applies the square VIEWER_RADIUS_BLOCKS test; a world
     * without players has no audience.
     */
    boolean audienceNear(World w, Vector3i p) {
        for (double[] pos : viewerPositions(w)) {
            if (Math.abs(pos[0] - p.x) <= VIEWER_RADIUS_BLOCKS && Math.abs(pos[1] - p.z) <= VIEWER_RADIUS_BLOCKS) return true;
        }
        return false;
    }

    /**
     * Never rescans. Before the first scan of a world it answers true, so nothing is suppressed
     * until positions are known.
     */
    boolean audienceNearCached(World w, Vector3i p) {
        double[][] cached = viewerPosByWorld.get(w.getName());
        if (cached == null) return true;
        for (double[] pos : cached) {
            if (Math.abs(pos[0] - p.x) <= VIEWER_RADIUS_BLOCKS && Math.abs(pos[1] - p.z) <= VIEWER_RADIUS_BLOCKS) return true;
        }
        return false;
    }

    /**
     * True when players are near and the chunk is in memory; timers advance and plates are scanned
     * only under this test.
     */
    boolean cellAwake(World w, Vector3i p) { return audienceNear(w, p) && chunkInMemory(w, p.x, p.z); }

    /**
     * Same audience test, but the chunk check goes through isChunkLoaded, which uses
     * getChunkIfLoaded rather than getChunkIfInMemory.
     */
    boolean cellTicking(World w, Vector3i p) { return audienceNear(w, p) && isChunkLoaded(w, p); }

    /**
     * Per-world time of the last engine tick, used for the spacing check.
     */
    final java.util.Map<String, Long> redLastTickNanos = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * restoreBatchOnWorldThread restores at most this many entries in one world-thread task.
     */
    static final int RESTORE_ENTRIES_PER_TICK = 100;
    /**
     * Folder name and pack id of the generated recipe pack registered with AssetModule.
     */
    static final String BENCH_RECIPE_PACK = "FenmenexBluestoneRecipes";
    static final String BENCH_RECIPE_PACK_ID = "de.fenmenex:" + BENCH_RECIPE_PACK;
    /**
     * Id marker of piston heads. RedHost gives them no role and ignores them as consumers, and
     * isBlockProtectedFrom maps them back to their piston.
     */
    static final String PISTON_HEAD_MARK = "PistonHead";

    /**
     * Posts one task per engine. On the world thread the spacing check, the viewer refresh, pulse
     * generators, incinerators and the engine tick then run in that order, so pulses started by
     * pulseTickWorld are pushed into the engine before eng.tick(). Engines whose world name has no
     * entry in redWorlds are skipped.
     */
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
                        // Drops this tick when the previous one of the same world ran under 60 ms
                        // ago.
                        if (last != null && now - last < RED_TICK_MIN_SPACING_NANOS) return;
                        redLastTickNanos.put(k, now);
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
        /**
         * The engine's window on one world: the engine hands over plain positions, reads go
         * through WorldBlocks, and writes apply visuals and consumer effects.
         */
        private final World world;
        RedHost(World world) { this.world = world; }

        /**
         * Returns a fresh copy of the world's index, so the engine can iterate while cells are
         * registered or removed.
         */
        @Override public Iterable<Vector3i> components() {
            ConcurrentHashMap<String, Vector3i> m = redComponents.get(world.getName());
            return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
        }

        /**
         * Roles are cached per block-type id, so a block's role is classified once; a cell without
         * a block or id has role 0.
         */
        @Override public int role(Vector3i p) {
            BlockType bt = WorldBlocks.getBlockType(world, p);
            if (bt == null) return 0;
            String id = bt.getId();
            if (id == null) return 0;
            Integer cached = roleByBlockId.get(id);
            if (cached != null) return cached;
            int r = classifyRole(bt, id);
            roleByBlockId.put(id, r);
            return r;
        }

        // Roles: 0 none, 1 wire, 2 repeater, 3 torch, 4 source, 5 consumer, 6 counter, 7 timer/toggle
        private int classifyRole(BlockType bt, String id) {
            // The order matters: piston heads are excluded before the piston test could match
            // them, and torches are tested before the source list. Rail sensors are sources while
            // the other rail parts are consumers, native doors are consumers, and everything else,
            // plain blocks included, is role 0.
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

        /**
         * Power blocks give 15. Comparators and daylight sensors report what their scan tasks
         * stored, clamped to 0..15. Levers and buttons emit while Pressed, plates while Open,
         * observers and beam sensors while Active, and rail sensors ask the rail module.
         */
        @Override public int sourceLevel(Vector3i p) {
            BlockType bt = WorldBlocks.getBlockType(world, p);
            if (bt == null) return 0;
            String id = bt.getId();
            if (id == null) return 0;
            if (id.contains("BluestonePowerBlock")) return 15;
            if (id.contains("BluestoneComparator")) {
                ComparatorData cd = activeComparators.get(posKey(p));
                return Math.max(0, Math.min(15, cd == null ? 0 : cd.lastSignalRange));
            }
            if (id.contains("BluestoneDaylightSensor")) {
                DaylightData dd = activeDaylightSensors.get(posKey(p));
                return Math.max(0, Math.min(15, dd == null ? 0 : dd.lastLevel));
            }
            String state = bt.getStateForBlock(bt);
            if (state == null) return 0;
            if (id.contains("BluestoneLever") || id.contains("BluestoneButton"))
                return state.contains("Pressed") ? 15 : 0;
            if (id.contains("BluestonePressurePlate"))
                return state.contains("Open") ? 15 : 0;
            // Pulse blocks report 0 because pulseTickWorld drives them through engine.pulseSource
            // instead of a steady level.
            if (id.contains("BluestonePulse")) return 0;
            if (id.contains("BluestoneObserver"))
                return state.contains("Active") ? 15 : 0;
            if (id.contains("BluestoneBeamSensor"))
                return state.contains("Active") ? 15 : 0;
            if (id.contains("BluestoneRailSensor"))
                return railModule.sensorLevel(world, p);
            return 0;
        }

        /**
         * The same six neighbours in the same order as getAdjacentPositions.
         */
        @Override public List<Vector3i> neighbors(Vector3i p) { return getAdjacentPositionsList(p); }

        /**
         * The input cell is one step against the forward vector: forward (1,0,0) at (5,0,5) gives
         * (4,0,5).
         */
        @Override public Vector3i repeaterBack(Vector3i p) {
            Vector3i fwd = getRepeaterForwardVector(world, p);
            return new Vector3i(p.x - fwd.x, p.y - fwd.y, p.z - fwd.z);
        }

        @Override public Vector3i repeaterFront(Vector3i p) { return getRepeaterFrontPosition(world, p); }

        /**
         * Input cell of a torch: its position plus the direction from getTorchInputDirection.
         */
        @Override public Vector3i torchInput(Vector3i p) {
            Vector3i d = getTorchInputDirection(world, p);
            return new Vector3i(p.x + d.x, p.y + d.y, p.z + d.z);
        }

        /**
         * A plain solid block is one that carries a signal between components: not air or empty,
         * not a plugin block, not wood and not a door. It applies the same rules as conductsSignal
         * but caches the answer per id.
         */
        @Override public boolean isPlainSolidBlock(Vector3i p) {
            BlockType bt = WorldBlocks.getBlockType(world, p);
            if (bt == null) return false;
            String id = bt.getId();
            if (id == null || id.isEmpty()) return false;
            Boolean cached = solidByBlockId.get(id);
            if (cached != null) return cached;
            boolean solid = true;
            if (id.contains("Air") || id.contains("Empty")) solid = false;
            else if (id.contains("Bluestone")) solid = false;
            else if (woodBlockIds.contains(cleanBlockId(id))) solid = false;
            else { try { if (bt.isDoor()) solid = false; } catch (Throwable ignored) {} }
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

        /**
         * Persists the counter's count in its signalreset data as "count=<n>", which
         * restoreCounterCount reads back after a reload.
         */
        @Override public void counterCountChanged(Vector3i p, int count) {
            updateBlockData("signalreset", p, "count=" + count);
        }

        /**
         * Example: "BluestoneTimerS3" is tier 3, index 2, 45 s, so 450 ticks. The index is clamped
         * to the table, so tier 1 gives 15 s and 150 ticks.
         */
        @Override public int timerTicks(Vector3i p) {
            BlockType bt = WorldBlocks.getBlockType(world, p);
            int idx = timerIndexFromId(bt == null ? null : bt.getId());
            int i = Math.max(0, Math.min(TIMER_SECONDS.length - 1, idx - 1));
            return TIMER_SECONDS[i] * 10;
        }

        /**
         * Persists timer state as "timer=<n>" for restoreTimerRemaining.
         */
        @Override public void timerStateChanged(Vector3i p, int state) {
            updateBlockData("signalreset", p, "timer=" + state);
        }

        /**
         * Toggles share role 7 with timers; the engine asks here which behaviour a cell uses.
         */
        @Override public boolean timerIsToggle(Vector3i p) {
            BlockType bt = WorldBlocks.getBlockType(world, p);
            String id = bt == null ? null : bt.getId();
            return id != null && id.contains("BluestoneToggle");
        }

        /**
         * A timer advances only while players are near and its chunk is in memory.
         */
        @Override public boolean timerMayTick(Vector3i p) {
            return cellAwake(world, p);
        }

        @Override public long chunkKey(int x, int z) { return ChunkUtil.indexChunkFromBlock(x, z); }

        /**
         * A chunk counts as loaded only while it is in memory; errors count as unloaded.
         */
        @Override public boolean chunkLoaded(long key) {
            try { return WorldBlocks.getChunkIfInMemory(world, key) != null; } catch (Exception e) { return false; }
        }

        // role: 1 wire, 2 repeater, 3 torch, 6 counter, 7 timer or toggle
        @Override public void setLit(Vector3i p, boolean lit, int role, boolean locked) {
            // Wires rebuild their state from the current connection mask, so lighting a wire also
            // refreshes its shape. The other roles map to door-style states: a torch inverted, a
            // locked repeater on the In pair, everything else on the Out pair. Failures to set a
            // state are ignored.
            BlockType bt = WorldBlocks.getBlockType(world, p);
            if (bt == null) return;
            if (role == 1) {
                String stateId = wireStateFor(computeWireMask(world, p), lit);
                try { WorldBlocks.setBlockInteractionState(world, p, bt, stateId); } catch (Exception ignored) {}
                return;
            }
            String stateId;
            if (role == 3) {
                // A torch is drawn inverted: a lit torch takes the Close state.
                stateId = lit ? "CloseDoorOut" : "OpenDoorOut";
            } else if (role == 2) {
                // For a locked repeater the In states are used; otherwise the Out states. Lit
                // means open in both cases.
                stateId = (locked && lit) ? "OpenDoorIn" : (locked ? "CloseDoorIn" : (lit ? "OpenDoorOut" : "CloseDoorOut"));
            } else {
                // Counters, timers and toggles use a plain open/close on the Out states.
                stateId = lit ? "OpenDoorOut" : "CloseDoorOut";
            }
            try { WorldBlocks.setBlockInteractionState(world, p, bt, stateId); } catch (Exception ignored) {}
        }

        @Override public void setConsumerPowered(Vector3i p, boolean pow) {
            // Dispatch by id. Doors open or close through applyDoorSignal, pistons extend on power
            // and retract visually without it, rail parts switch between "On" and "default" with
            // the extra rail updates, and lamps swap variants. Note blocks, ejectors and
            // applicators act only when pow is true and do nothing when power drops; piston heads
            // are ignored.
            BlockType bt = WorldBlocks.getBlockType(world, p);
            if (bt == null) return;
            String id = bt.getId();
            if (id == null) return;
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
                // A booster also tells the rail module so carts on it react; a switch drops the
                // cached rail paths, since a switch change alters routes.
                try { WorldBlocks.setBlockInteractionState(world, p, bt, pow ? "On" : "default"); } catch (Exception ignored) {}
                railModule.onBoosterPowered(world, new Vector3i(p.x, p.y, p.z), pow);
            }
            else if (id.contains("BluestoneRailSwitch")) {
                try { WorldBlocks.setBlockInteractionState(world, p, bt, pow ? "On" : "default"); } catch (Exception ignored) {}
                railModule.invalidatePaths(world);
            }
            else if (id.contains("BluestoneRailActivator")) {
                try { WorldBlocks.setBlockInteractionState(world, p, bt, pow ? "On" : "default"); } catch (Exception ignored) {}
            }
            else if (id.contains("BluestoneLamp")) { applyLampSignal(world, p, pow); }
            else if (id.contains("BluestoneNoteBlock")) {
                if (pow) noteBlock.playNoteBlock(world, p, -1, true);
            }
            else if (id.contains("BluestoneEjector")) { if (pow) ejector.triggerEjector(p); }
            else if (id.contains("BluestoneApplicator")) { if (pow) applicator.onApplicatorRedstoneSignal(world, p); }
        }

        /**
         * Restricts which neighbour a directed source feeds: comparators only the cell in their
         * output direction, beam sensors only the cell behind their face, observers every cell
         * except the observed one. Other sources, and cells without an id, feed all neighbours.
         */
        @Override public boolean sourceFeeds(Vector3i s, Vector3i nb) {
            BlockType bt = WorldBlocks.getBlockType(world, s);
            String id = bt != null ? bt.getId() : null;
            if (id == null) return true;
            if (id.contains("BluestoneComparator")) {
                Vector3i out = sensors.getComparatorOutputDirection(world, s);
                return s.x + out.x == nb.x && s.y + out.y == nb.y && s.z + out.z == nb.z;
            }
            if (id.contains("BluestoneBeamSensor")) {
                Vector3i fd = sensors.getBeamFaceDirection(world, s);
                return s.x - fd.x == nb.x && s.y - fd.y == nb.y && s.z - fd.z == nb.z;
            }
            if (id.contains("BluestoneObserver")) {
                Vector3i fd = sensors.getObserverFaceDirection(world, id, s);
                return s.x + fd.x != nb.x || s.y + fd.y != nb.y || s.z + fd.z != nb.z;
            }
            return true;
        }

        /**
         * A piston ignores power from the cell it pushes into, its own head cell; every other
         * consumer accepts any side.
         */
        @Override public boolean consumerAccepts(Vector3i c, Vector3i nb) {
            BlockType bt = WorldBlocks.getBlockType(world, c);
            String id = bt != null ? bt.getId() : null;
            if (id == null) return true;
            if (id.contains("BluestonePiston") || id.contains("BluestoneStickyPiston")) {
                Vector3i pd = anyPistonDir(world, c, id);
                if (pd == null) return true;
                return c.x + pd.x != nb.x || c.y + pd.y != nb.y || c.z + pd.z != nb.z;
            }
            return true;
        }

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

    /**
     * Coordinates only, without the world, e.g. "1,2,3". Maps keyed this way (observers, pulses,
     * plates, lamps, owners and others) hold one entry per coordinate triple, shared by all
     * worlds.
     */
    static String posKey(Vector3i p) { return p.x + "," + p.y + "," + p.z; }

    /**
     * Runs before start(). The config is read first because applyBenchRecipePack depends on its
     * flag; the registry is then parsed, its railbooster filter widened, and the chunk index
     * rebuilt before the systems are registered. The rail module is set up before its lifecycle
     * and protect systems are created.
     */
    @Override protected void setup() {
        dataFilePath = getDataDirectory().resolve("autonomous_blocks.json");
        configFilePath = getDataDirectory().resolve("config.json");
        loadConfig();
        applyBenchRecipePack();
        loadDataFile();
        // Widen the persisted railbooster filter to every id containing "BluestoneRail".
        CategoryData railboosterData = persistedCategories.get("railbooster");
        if (railboosterData != null) {
            railboosterData.blockIdContains = "BluestoneRail";
        }
        // Builds the per-chunk pending index from the freshly loaded registry; every restore path
        // reads from that index.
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
        // The cart lifecycle system is registered only when the rail module found its cart entity
        // type.
        if (railModule.getMinecartType() != null) getEntityStoreRegistry().registerSystem(railModule.createLifecycleSystem());
        getEntityStoreRegistry().registerSystem(railModule.createProtectSystem());
    }

    @Override protected void start() {
        // Hopper filters and the self-report module are prepared before worlds are touched.
        hopper.loadFilters();
        selfReport.setup();
        try {
            Map<String, World> loaded = Universe.get().getWorlds();
            if (loaded != null && !loaded.isEmpty()) {
                // Only worlds present now are subscribed here; sweepPendingRestores subscribes the
                // rest as they appear.
                for (String wid : loaded.keySet()) registerChunkLoadListener(wid);
            }
        } catch (Exception ignored) {}
        // The sweep restores entries of chunks that were already in memory and so will not fire a
        // load event, and subscribes new worlds; it first runs 15 s after start and then every 60
        // s.
        pendingSweepTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
            () -> { try { sweepPendingRestores(); } catch (Throwable ignored) {} }, PENDING_SWEEP_INITIAL_DELAY_MS, PENDING_SWEEP_INTERVAL_MS, TimeUnit.MILLISECONDS);
        // Owners, wood ids and planting ids are resolved before the save task starts; that task
        // writes the registry and the owner file every 30 s when they are dirty.
        loadBlockOwners();
        buildWoodBlockIds();
        applicator.resolvePlantingIds();
        coreSaveTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
            () -> {
                try {
                    if (dirty) saveDataFile();
                    saveBlockOwnersIfDirty();
                } catch (Throwable ignored) {}
            }, DIRTY_SAVE_INTERVAL_MS, DIRTY_SAVE_INTERVAL_MS, TimeUnit.MILLISECONDS);
        // Restore of signal cells: an entry whose block is no longer a wire, repeater, counter,
        // timer or toggle is dropped from the registry; otherwise the cell is switched off.
        // restoreOneEntry has already seeded counter and timer state and registered the cell
        // before this callback runs.
        registerCallback("signalreset", (world, pos) -> {
            try {
                BlockType bt = WorldBlocks.getBlockType(world, pos); String id = bt != null ? bt.getId() : null;
                if (id == null || (!id.contains("BluestoneWire") && !id.contains("BluestoneRepeater")
                        && !id.contains("BluestoneCounter") && !id.contains("BluestoneTimer")
                        && !id.contains("BluestoneToggle"))) {
                    removeFromPersistence("signalreset", pos); return; }
                setBlockInactive(world, pos);
                // Timers and toggles get their drawn state back from the engine after
                // setBlockInactive switched them off.
                if (id.contains("BluestoneTimer") || id.contains("BluestoneToggle"))
                    redEngineFor(world).refreshVisual(pos);
            } catch (Exception ignored) {}
        });
        // Observers and beams are re-registered with true, while the place systems pass nothing
        // for observers and false for beams; what the flag changes lies in the sensors module.
        registerCallback("observer", (world, pos) -> sensors.registerObserver(world, pos, true));
        // A restored lever keeps its entry only while it is still Pressed.
        registerCallback("lever", (world, pos) -> reactivateLever(world, pos));
        registerCallback("hopper", (world, pos) -> hopper.registerHopper(world, pos));
        registerCallback("autocrafter", (world, pos) -> autoCrafter.registerCrafter(world, pos));
        registerCallback("ejector", (world, pos) -> ejector.registerEjector(world, pos));
        registerCallback("incinerator", (world, pos) -> {
            activeIncinerators.remove(posKey(pos)); ejector.applyIncineratorLevel(world, pos, 0); });
        // Applicator owners are reloaded from the owner file into applicatorOwnerMap; a missing
        // owner leaves the map untouched.
        registerCallback("applicator", (world, pos) -> {
            String ky = posKey(pos); java.util.UUID o = applicator.loadOwner(pos);
            if (o != null) applicatorOwnerMap.put(ky, o); });
        registerCallback("torch", (world, pos) -> registerTorch(world, pos));
        registerCallback("pressureplate", (world, pos) -> registerPlate(world, pos));
        registerCallback("lamp", (world, pos) -> registerLamp(world, pos));
        registerCallback("noteblock", (world, pos) -> noteBlock.registerNoteBlock(world, pos));
        // Deferred to the world thread: a restored rail part rejoins the engine, or its entry is
        // dropped when the block is no longer a rail part.
        registerCallback("railbooster", (world, pos) -> world.execute(() -> {
            try {
                BlockType rbT = WorldBlocks.getBlockType(world, pos);
                if (rbT != null && isRailPartId(rbT.getId())) redRegister(world, pos);
                else removeFromPersistence("railbooster", pos);
            } catch (Exception ignored) {}
        }));
        // Every restored piston is drawn retracted; heads and other blocks are skipped.
        registerCallback("piston", (world, pos) -> {
            try {
                BlockType pT = WorldBlocks.getBlockType(world, pos);
                if (pT == null) return; String pId = pT.getId(); if (pId == null) return;
                if (pId.contains("PistonHead")) return;
                if (pId.contains("BluestonePiston") || pId.contains("BluestoneStickyPiston"))
                    piston.retractPistonVisual(world, pos, pT, pId);
            } catch (Exception ignored) {}
        });
        // A generator already running at these coordinates is left alone.
        registerCallback("pulse", (world, pos) -> {
            String ky = posKey(pos);
            if (activePulseGenerators.containsKey(ky)) return;
            // An index equal to PULSE_FREQUENCIES.length means "always on".
            int startFreq = 0; String stored = getBlockData("pulse", pos);
            // The stored data is the frequency index; a value outside 0..6 or text that is not a
            // number falls back to 0.
            if (stored != null) { try { startFreq = Integer.parseInt(stored);
                if (startFreq < 0 || startFreq > PULSE_FREQUENCIES.length) startFreq = 0; } catch (NumberFormatException e) { startFreq = 0; } }
            frequencyMap.put(ky, startFreq);
            PulseData pd = new PulseData(world, pos, startFreq);
            // With index 6 isCurrentlyOn starts true, so the first tick switches the block off and
            // then holds it.
            if (startFreq >= PULSE_FREQUENCIES.length) pd.isCurrentlyOn = true;
            activePulseGenerators.put(ky, pd);
            startPulseCycle(pd);
        });
        // Comparators and daylight sensors only get a fresh data object here; their scan tasks
        // fill in the level.
        registerCallback("comparator", (world, pos) -> {
            String ky = posKey(pos);
            if (activeComparators.containsKey(ky)) return;
            activeComparators.put(ky, new ComparatorData(world, pos));
        });
        registerCallback("daylight", (world, pos) -> {
            String ky = posKey(pos);
            if (activeDaylightSensors.containsKey(ky)) return;
            activeDaylightSensors.put(ky, new DaylightData(world, pos));
        });
        // Sensor tasks: observers every 500 ms, comparators every 200 ms, beams every 50 ms and
        // daylight sensors every 500 ms, each batched per world through runPerWorldBatched, with
        // empty maps skipping the work.
        observerScanTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
            () -> { try { if (!activeObservers.isEmpty()) runPerWorldBatched(activeObservers.values(), d -> d.world, sensors::scanObserver); } catch (Throwable ignored) {} },
            OBSERVER_SCAN_MS, OBSERVER_SCAN_MS, TimeUnit.MILLISECONDS);
        comparatorScanTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
            () -> { try { runPerWorldBatched(activeComparators.values(), cd -> cd.world, sensors::updateComparator); } catch (Throwable ignored) {} },
            COMPARATOR_SCAN_INTERVAL_MS, COMPARATOR_SCAN_INTERVAL_MS, TimeUnit.MILLISECONDS);
        registerCallback("beam", (world, pos) -> sensors.registerBeam(world, pos, true));
        beamScanTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
            () -> { try { if (activeBeams.isEmpty()) return; runPerWorldBatched(activeBeams.values(), bd -> bd.world, sensors::scanBeam); } catch (Throwable ignored) {} },
            BEAM_SCAN_INTERVAL_MS, BEAM_SCAN_INTERVAL_MS, TimeUnit.MILLISECONDS);
        daylightScanTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
            () -> { try { if (activeDaylightSensors.isEmpty()) return; runPerWorldBatched(activeDaylightSensors.values(), dd -> dd.world, sensors::updateDaylightSensor); } catch (Throwable ignored) {} },
            DAYLIGHT_SCAN_INTERVAL_MS, DAYLIGHT_SCAN_INTERVAL_MS, TimeUnit.MILLISECONDS);
        // Hoppers pull and push in separate 200 ms tasks; the auto-crafter module starts between
        // the two.
        hopperPullTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
            () -> { try { runPerWorldBatched(activeHoppers.values(), hopperData -> hopperData.world, hopper::pullItem); } catch (Throwable ignored) {} },
            PULL_INTERVAL_MS, PULL_INTERVAL_MS, TimeUnit.MILLISECONDS);
        autoCrafter.start();
        hopperPushTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
            () -> { try { runPerWorldBatched(activeHoppers.values(), hopperData -> hopperData.world, hopper::pushItem); } catch (Throwable ignored) {} },
            PUSH_INTERVAL_MS, PUSH_INTERVAL_MS, TimeUnit.MILLISECONDS);
        // Plates are scanned every 250 ms; then the 100 ms engine tick and the rail module start.
        plateScanTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
            () -> { try { if (!activePlates.isEmpty()) scanAllPlates(); } catch (Throwable ignored) {} },
            PLATE_SCAN_INTERVAL_MS, PLATE_SCAN_INTERVAL_MS, TimeUnit.MILLISECONDS);
        redTickTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
            () -> { try { redTickAll(); } catch (Throwable ignored) {} },
            REDSTONE_TICK_MS, REDSTONE_TICK_MS, TimeUnit.MILLISECONDS);
        railModule.start();
    }

    /**
     * Same format as posKey(Vector3i), for callers holding plain ints.
     */
    static String posKey(int x, int y, int z) { return x + "," + y + "," + z; }

    /**
     * Fixed order +x, -x, +y, -y, +z, -z, which the first-match searches such as
     * findAdjacentDoorSignal depend on.
     */
    Vector3i[] getAdjacentPositions(Vector3i pos) {
        return new Vector3i[] {
            new Vector3i(pos.x + 1, pos.y, pos.z), new Vector3i(pos.x - 1, pos.y, pos.z),
            new Vector3i(pos.x, pos.y + 1, pos.z), new Vector3i(pos.x, pos.y - 1, pos.z),
            new Vector3i(pos.x, pos.y, pos.z + 1), new Vector3i(pos.x, pos.y, pos.z - 1)
        };
    }
    /**
     * The same six neighbours in the same order, as a mutable list for the engine.
     */
    List<Vector3i> getAdjacentPositionsList(Vector3i pos) {
        List<Vector3i> l = new ArrayList<>(6);
        l.add(new Vector3i(pos.x + 1, pos.y, pos.z)); l.add(new Vector3i(pos.x - 1, pos.y, pos.z));
        l.add(new Vector3i(pos.x, pos.y + 1, pos.z)); l.add(new Vector3i(pos.x, pos.y - 1, pos.z));
        l.add(new Vector3i(pos.x, pos.y, pos.z + 1)); l.add(new Vector3i(pos.x, pos.y, pos.z - 1));
        return l;
    }
    /** Facing vector for a horizontal block rotation. */
    Vector3i getDirectionVector(Rotation rot) {
        // Yaw to facing: None gives north (0,0,-1), Ninety west (-1,0,0), OneEighty south (0,0,1),
        // TwoSeventy east (1,0,0); any other value falls to north.
        switch (rot) {
            case Ninety: return new Vector3i(-1, 0, 0);
            case OneEighty: return new Vector3i(0, 0, 1);
            case TwoSeventy: return new Vector3i(1, 0, 0);
            case None: default: return new Vector3i(0, 0, -1);
        }
    }

    /**
     * Uses getChunkIfLoaded, whereas chunkInMemory uses getChunkIfInMemory; both answer false on
     * errors.
     */
    boolean isChunkLoaded(World world, Vector3i pos) {
        try { return WorldBlocks.getChunkIfLoaded(world, ChunkUtil.indexChunkFromBlock(pos.x, pos.z)) != null;
        } catch (Exception e) { return false; }
    }

    @Override
    protected void shutdown() {
        // Sub-module shutdowns first; each is isolated so one failing does not skip the others.
        try { railModule.shutdown(); } catch (Exception e) { /* shutdown must continue and complete */ }
        try { selfReport.shutdown(); } catch (Exception e) { /* fail-safe: shutdown must continue */ }
        try { autoCrafter.shutdown(); } catch (Exception e) { /* fail-safe: shutdown must continue */ }
        // Shutdown order: stop the modules, stop the save and sweep tasks, write the registry and
        // owners if dirty, then cancel each scan task and clear its map; engines, indexes and
        // restore state are cleared last.
        if (coreSaveTask != null) { coreSaveTask.cancel(false); coreSaveTask = null; }
        if (pendingSweepTask != null) { pendingSweepTask.cancel(false); pendingSweepTask = null; }
        chunkListenerWorlds.clear();
        // With coreSaveTask cancelled above, this is the last registry write of the run.
        if (dirty) saveDataFile();
        saveBlockOwnersIfDirty();
        blockOwnerMap.clear();
        // Each scan task is cancelled without interrupting a run in progress, then its map is
        // cleared.
        if (observerScanTask != null) observerScanTask.cancel(false);
        activeObservers.clear();
        activePulseGenerators.clear();
        frequencyMap.clear();
        if (comparatorScanTask != null) comparatorScanTask.cancel(false);
        if (daylightScanTask != null) daylightScanTask.cancel(false);
        // Bump each comparator's generation and deactivate the blocks it activated.
        for (var q : activeComparators.values()) {
            q.generation++;
            if (q.lastActivated != null) {
                try {
                    // The switch-off runs later on the world thread and walks the comparator's
                    // lastActivated list at that time; setBlockInactive leaves a piston extended
                    // while it still has a signal.
                    q.world.execute(() -> {
                        for (var pos : q.lastActivated) setBlockInactive(q.world, pos);
                    });
                } catch (Exception e) { /* world no longer active */ }
            }
        }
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
        // The engine tick stops before the engines are cleared, so no tick runs against a cleared
        // engine after this point.
        if (redTickTask != null) { redTickTask.cancel(false); redTickTask = null; }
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
        // Steps: remember the callback, where a null callback leaves an earlier one in place;
        // create the category with the given filter if it is missing, leaving an existing filter
        // unchanged; add the cell unless an entry with the same coordinates exists; add a separate
        // pending copy only for a new cell; mark the cell active and the registry dirty.
        // Duplicates are found by coordinates alone.
        if (callback != null) coreCallbacks.put(type, callback);
        String worldName = world != null ? world.getName() : null;
        CategoryData data = persistedCategories.computeIfAbsent(type, k -> {
            CategoryData d = new CategoryData();
            d.blockIdContains = blockIdContains;
            return d;
        });
        boolean found = false;
        // An existing entry at these coordinates in any world counts as found.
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
        // Chunks here are 32 blocks wide: x=70, z=-5 in world "w" give "w|2,-1", since 70>>5 is 2
        // and the arithmetic shift rounds -5 down to -1.
        String pk = coreChunkKey(worldName, pos.x >> 5, pos.z >> 5);
        List<BlockEntry> entries = pendingByChunk
                .computeIfAbsent(pk, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(type, k -> new ArrayList<>());
        // An existing cell gets no second pending copy, so repeated registration of one cell does
        // not grow the pending list.
        if (!found) {
            BlockEntry pendingEntry = new BlockEntry(pos.x, pos.y, pos.z);
            pendingEntry.world = worldName;
            entries.add(pendingEntry);
        }
        // The active key is set even for an existing cell, so restoreOneEntry skips it later in
        // this run.
        activeBlocks.add(coreActiveKey(type, pos));
        dirty = true;
    }

    /**
     * Overload that also stores a data string for the block.
     */
    public void registerAutonomousBlock(String type, com.hypixel.hytale.server.core.universe.world.World world,
            org.joml.Vector3i pos, String blockIdContains, AutonomousBlockCallback callback, String data) {
        // Registers first, then writes data into the persisted entry and into the pending copy
        // under the same world's chunk key, marks dirty and mirrors the data to the self-report
        // module. A null data string leaves any existing data untouched.
        registerAutonomousBlock(type, world, pos, blockIdContains, callback);
        if (data != null) {
            String worldName = world != null ? world.getName() : null;
            CategoryData cat = persistedCategories.get(type);
            if (cat != null) {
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
        // Finds the persisted entry by coordinates and takes its world name to locate the pending
        // copy; an unknown category does nothing. If no entry matches, worldName stays null and
        // the "?" key is searched; the registry is still marked dirty and the data still mirrored.
        CategoryData cat = persistedCategories.get(type);
        if (cat == null) return;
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
        // Returns the data of the first entry with these coordinates in any world, or null when
        // the category or cell is unknown.
        CategoryData cat = persistedCategories.get(type);
        if (cat == null) return null;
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
        // Takes the same removal path as unregisterAutonomousBlock; restore callbacks use it when
        // the block at a cell is gone.
        coreRemoveInternal(type, pos.x, pos.y, pos.z);
    }

    /** True if this (type, pos) is already tracked. */
    public boolean isTracked(String type, org.joml.Vector3i pos) {
        // Answers from activeBlocks, so a cell that is persisted but not yet restored in this run
        // reads as untracked.
        return activeBlocks.contains(coreActiveKey(type, pos));
    }

    /** True if a pending entry for this (type, world, pos) exists under the
     * world-scoped or the legacy null-world key. */
    boolean hasPendingEntry(String type, String world, org.joml.Vector3i pos) {
        // Tries the world-scoped key first and then the "?" key of legacy entries; an error while
        // walking a list ends that key's check without a match.
        for (String pk : new String[] { coreChunkKey(world, pos.x >> 5, pos.z >> 5), coreChunkKey(null, pos.x >> 5, pos.z >> 5) }) {
            var chunkMap = pendingByChunk.get(pk);
            List<BlockEntry> l = chunkMap != null ? chunkMap.get(type) : null;
            if (l == null) continue;
            try {
                for (BlockEntry e : l) if (e.x == pos.x && e.y == pos.y && e.z == pos.z) return true;
            } catch (Exception ignored) { }
        }
        return false;
    }

    /** Appends an entry to the persisted category and a separate copy to the
     * pending queue, without a dedup check; returns the pending copy. */
    BlockEntry addPendingEntry(String type, String world, org.joml.Vector3i pos, String blockIdContains, String data) {
        // Unlike registerAutonomousBlock this never checks for an existing entry and does not mark
        // the cell active; a caller that wants no duplicate can test hasPendingEntry first.
        CategoryData cat = persistedCategories.computeIfAbsent(type, k -> {
            CategoryData d = new CategoryData();
            d.blockIdContains = blockIdContains;
            return d;
        });
        var catEntry = new BlockEntry(pos.x, pos.y, pos.z, data);
        catEntry.world = world;
        cat.positions.add(catEntry);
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
        // First world whose index holds these coordinates; when two worlds use the same
        // coordinates the answer depends on map iteration order.
        String pk = posKey(pos);
        for (var e : redComponents.entrySet()) if (e.getValue().containsKey(pk)) {
            return redWorlds.get(e.getKey());
        }
        return null;
    }

    /** Re-applies the cell's last visual state from the engine onto its block
     * and marks it dirty in the engine. Skips cells whose chunk is not in memory. */
    void resyncCellVisual(World world, org.joml.Vector3i pos) {
        // Acts only for a world that has an engine and a chunk in memory. Wire-like roles (wire,
        // repeater, torch, counter, timer or toggle) get their last drawn state back and their
        // neighbours reshaped, lamps take the engine's consumer flag, and every handled cell is
        // then marked dirty so the engine re-evaluates it.
        try {
            RedstoneEngine e = redEngines.get(world.getName());
            if (e == null || !chunkInMemory(world, pos.x, pos.z)) return;
            RedHost host = new RedHost(world);
            int role = host.role(pos);
            // Role numbers follow classifyRole: 1 wire, 2 repeater, 3 torch, 6 counter, 7 timer or
            // toggle.
            if (role == 1 || role == 3 || role == 2
                    || role == 6 || role == 7) {
                Boolean vis = e.lastVisualLit(pos);
                if (vis != null) try {
                    host.setLit(pos, vis, role, e.lastVisualLocked(pos));
                } catch (Exception ex) { }
                updateWireNeighbors(world, pos);
            } else if (role == 5) {
                // Lamp: apply the engine's consumer signal.
                com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType bt = WorldBlocks.getBlockType(world, pos);
                String bid = bt != null ? bt.getId() : null;
                if (bid != null && bid.contains("BluestoneLamp"))
                    applyLampSignal(world, pos, e.isConsumerPowered(host.key(pos)));
            }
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
        // Replaces any earlier callback for the category. restoreOneEntry looks callbacks up at
        // restore time, so a callback registered after the registry was loaded still applies to
        // later restores.
        coreCallbacks.put(type, callback);
    }

    // ── internal helpers ─────────────────────────────────────────────────────

    void coreRemoveInternal(String type, int x, int y, int z) {
        // Removes the first persisted entry with these coordinates and remembers its world, then
        // cleans the pending lists under both that world's key and the "?" key.
        String entryWorld = null;
        CategoryData cat = persistedCategories.get(type);
        if (cat != null) {
            Iterator<BlockEntry> it = cat.positions.iterator();
            while (it.hasNext()) {
                BlockEntry e = it.next();
                if (e.x == x && e.y == y && e.z == z) {
                    entryWorld = e.world;
                    it.remove();
                    break;
                }
            }
        }
        // world-scoped pending key -- and the legacy null-world fallback key
        // must be cleaned too, otherwise a legacy entry's pending state leaks.
        removePending(type, coreChunkKey(entryWorld, x >> 5, z >> 5), x, y, z);
        removePending(type, coreChunkKey(null, x >> 5, z >> 5), x, y, z);
        // The active key has no world part, so removal here also clears the active flag of the
        // same coordinates in other worlds.
        activeBlocks.remove(type + ":" + x + "," + y + "," + z);
        dirty = true;
    }

    /** Adopts a legacy coordinate-only entry into world-scoped tracking. */
    void adoptLegacyEntry(String type, BlockEntry e, String worldName) {
        // Sets the world on the persisted entry if it still has none, moves the pending entry from
        // the "?" list to the world's list, and marks dirty. The entry object is reused rather
        // than copied.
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
            // Removal from the legacy list comes before the world is set, so the entry is never
            // listed under both keys.
            removePending(type, coreChunkKey(null, e.x >> 5, e.z >> 5), e.x, e.y, e.z);
            e.world = worldName;
            String pk = coreChunkKey(worldName, e.x >> 5, e.z >> 5);
            pendingByChunk.computeIfAbsent(pk, k -> new ConcurrentHashMap<>())
                    .computeIfAbsent(type, k -> new ArrayList<>()).add(e);
            dirty = true;
        } catch (Exception ignored) { }
    }

    /**
     * Removes only the first matching entry of the category's list; a missing chunk map or list is
     * a no-op.
     */
    void removePending(String type, String pk, int x, int y, int z) {
        var chunkMap = pendingByChunk.get(pk);
        if (chunkMap == null) return;
        List<BlockEntry> l = chunkMap.get(type);
        if (l == null) return;
        Iterator<BlockEntry> it = l.iterator();
        while (it.hasNext()) {
            BlockEntry e = it.next();
            if (e.x == x && e.y == y && e.z == z) { it.remove(); return; }
        }
    }

    /** Pending key: "world|cx,cz". world may be null for entries without scope. */
    static String coreChunkKey(String world, int cx, int cz) {
        // Examples: ("w", 2, -1) gives "w|2,-1" and (null, 2, -1) gives "?|2,-1".
        // sweepPendingRestores parses these keys back by splitting at the first "|".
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
        // Newly generated chunks cannot hold persisted devices and are skipped. Entries are copied
        // out of the pending lists, so later changes to those lists do not alter this restore.
        if (event.isNewlyGenerated()) return;
        WorldChunk chunk = event.getChunk();
        if (chunk == null) return;
        World world = event.getWorld();
        if (world == null) return;
        int cx = chunk.getX(), cz = chunk.getZ();

        // Collect this chunk's core entries under the world-scoped AND the
        // legacy null-world key; the legacy ones are tracked separately.
        java.util.Map<String, java.util.List<BlockEntry>> entries = new HashMap<>();
        java.util.Set<BlockEntry> legacyEntries = new java.util.HashSet<>();
        for (String pk : new String[] {
            coreChunkKey(world.getName(), cx, cz), coreChunkKey(null, cx, cz) }) {
            java.util.Map<String, java.util.List<BlockEntry>> m = pendingByChunk.get(pk);
            if (m == null) continue;
            boolean isLegacy = pk.startsWith("?|");
            for (var catEntry : m.entrySet()) {
                // Empty category lists are left out of the restore.
                if (catEntry.getValue().isEmpty()) continue;
                java.util.List<BlockEntry> copy = new ArrayList<>(catEntry.getValue());
                entries.computeIfAbsent(catEntry.getKey(), k -> new ArrayList<>()).addAll(copy);
                if (isLegacy) legacyEntries.addAll(copy);
            }
        }

        // Door rediscovery and the visual resync are queued even when the chunk has no pending
        // entries, since registered components may already sit in or near it.
        rediscoverDoorsAroundChunk(world, cx, cz);
        scheduleChunkResync(world, cx, cz);

        // The restore runs with boot set, so an entry whose block is gone is deleted unless it is
        // a legacy entry.
        if (!entries.isEmpty()) {
        List<RestoreWork> work = buildRestoreWork(entries, legacyEntries);
        // Deferred by 200 ms and run on the world thread.
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            try { world.execute(() -> restoreBatchOnWorldThread(world, work, true, 0)); }
            catch (Exception e) { }
        }, CHUNK_LOAD_VALIDATION_DELAY_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** Schedules a chunk resync shortly after the loading event. */
    void scheduleChunkResync(World world, int cx, int cz) {
        // Skipped when the world has no engine or no components; otherwise the resync is posted
        // 200 ms later to the world thread.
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
        // A chunk spans 32 blocks on each axis: cx=2 covers x 64..95. Components outside the chunk
        // are skipped; the rest get the same per-role handling as resyncCellVisual, sharing one
        // RedHost for the pass.
        try {
            var map = redComponents.get(world.getName());
            RedstoneEngine e = redEngines.get(world.getName());
            if (map == null || e == null) return;
            int x0 = cx << 5, x1 = x0 + 31, z0 = cz << 5, z1 = z0 + 31;
            RedHost host = null;
            for (Vector3i bp : map.values()) {
                if (bp.x < x0 || bp.x > x1 || bp.z < z0 || bp.z > z1) continue;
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
                        com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType bt = WorldBlocks.getBlockType(world, p);
                        String bid = bt != null ? bt.getId() : null;
                        if (bid != null && bid.contains("BluestoneLamp"))
                            applyLampSignal(world, p, e.isConsumerPowered(host.key(p)));
                    } catch (Exception lx) { }
                }
                e.markDirty(p);
            }
        } catch (Exception ex) { /* fail-safe: one failing block must never break the tick */ }
    }

    // Re-discovers adjacent doors for all components inside the chunk (plus a
    // 2-block margin), shortly delayed.
    void rediscoverDoorsAroundChunk(World world, int chunkX, int chunkZ) {
        // Door discovery reaches two cells away through one conducting block, which the 2-block
        // margin matches: for chunk 0 the x range is -2..33. After 200 ms each nearby component
        // runs redDiscoverAdjacentDoors, which posts its own work to the world thread.
        try {
            ConcurrentHashMap<String, Vector3i> components = redComponents.get(world.getName());
            if (components == null || components.isEmpty()) return;
            int minX = (chunkX << 5) - 2;
            int maxX = (chunkX << 5) + 31 + 2;
            int minZ = (chunkZ << 5) - 2;
            int maxZ = (chunkZ << 5) + 31 + 2;
            List<Vector3i> nearby = new ArrayList<>();
            for (Vector3i pos : components.values()) {
                if (pos.x >= minX && pos.x <= maxX && pos.z >= minZ && pos.z <= maxZ) {
                    nearby.add(pos);
                }
            }
            if (nearby.isEmpty()) return;
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                for (Vector3i p : nearby) {
                    try { redDiscoverAdjacentDoors(world, p); } catch (Exception ignored) {}
                }
            }, 200L, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {}
    }

    // Registers the chunk-load listener once per world.
    void registerChunkLoadListener(String worldName) {
        // chunkListenerWorlds.add returns false for a world already known, so each world is
        // subscribed once; a failed registration removes the name so a later sweep tries again.
        if (worldName == null || !chunkListenerWorlds.add(worldName)) return;
        try {
            this.getEventRegistry().register(ChunkPreLoadProcessEvent.class, worldName, this::onChunkPreLoad);
        } catch (Exception ignored) {
            chunkListenerWorlds.remove(worldName); // a later call may try again
        }
    }

    // Restores pending entries of all chunks that are already loaded.
    void sweepPendingRestores() {
        // Also subscribes worlds that appeared since start(). Each pending key is parsed back into
        // world and chunk, and malformed keys are skipped; only chunks already in memory are
        // restored here, the others wait for their load event.
        Map<String, World> worlds;
        try { worlds = Universe.get().getWorlds(); } catch (Exception e) { return; }
        if (worlds == null || worlds.isEmpty()) return;

        for (String wn : worlds.keySet()) {
            registerChunkLoadListener(wn);
        }

        for (Map.Entry<String, Map<String, List<BlockEntry>>> ce : pendingByChunk.entrySet()) {
            String k = ce.getKey();
            int pipe = k.indexOf('|');
            // A key without "|" cannot be parsed and is skipped.
            if (pipe < 0) continue;
            String wname = k.substring(0, pipe);
            String[] xz = k.substring(pipe + 1).split(",");
            if (xz.length != 2) continue;
            int cx, cz;
            try {
                cx = Integer.parseInt(xz[0]);
                cz = Integer.parseInt(xz[1]);
            } catch (NumberFormatException nfe) { continue; }

            // "?" = entry without a known world: try every world.
            if ("?".equals(wname)) {
                // A legacy entry is offered to every world whose chunk at those coordinates is in
                // memory; restoreOneEntry adopts it into a world where the block matches.
                for (World w : worlds.values()) {
                    if (w == null) continue;
                    try {
                        if (WorldBlocks.getChunkIfInMemory(w, ChunkUtil.indexChunk(cx, cz)) == null) continue;
                        restorePendingInLoadedChunk(w, ce.getValue(), true);
                    } catch (Exception ignored) {}
                }
                continue;
            }
            World world = worlds.get(wname);
            if (world == null) continue;
            try {
                // A named world's entries are restored only when their chunk is in memory;
                // otherwise they stay pending.
                if (WorldBlocks.getChunkIfInMemory(world, ChunkUtil.indexChunk(cx, cz)) == null) continue; // not loaded
                restorePendingInLoadedChunk(world, ce.getValue(), false);
            } catch (Exception ignored) {}
        }
    }

    // Copies the pending entries of a loaded chunk and restores them on the world
    // thread. With legacy set, every entry is treated as a legacy entry.
    void restorePendingInLoadedChunk(World world, Map<String, List<BlockEntry>> chunkPending, boolean legacy) {
        // boot is false here, so an entry whose block does not match is kept for a later chance
        // instead of being deleted.
        java.util.Map<String, List<BlockEntry>> table = new java.util.HashMap<>();
        // BlockEntry defines no equals or hashCode, so this set and the later
        // legacyEntries.contains match by object identity: only the very instances copied from
        // this chunk's lists are treated as legacy.
        java.util.Set<BlockEntry> legacyEntries = new HashSet<>();
        for (java.util.Map.Entry<String, List<BlockEntry>> ce : chunkPending.entrySet()) {
            List<BlockEntry> lst;
            try { lst = new ArrayList<>(ce.getValue()); } catch (Exception e) { continue; }
            if (lst.isEmpty()) continue;
            table.put(ce.getKey(), lst);
            // With legacy set, every copied entry object is marked legacy.
            if (legacy) legacyEntries.addAll(lst);
        }
        if (table.isEmpty()) return;
        final List<RestoreWork> works = buildRestoreWork(table, legacyEntries);
        try {
            world.execute(() -> restoreBatchOnWorldThread(world, works, false, 0));
        } catch (Exception ignored) {}
    }

    // One queued restore.
    static final class RestoreWork {
        /**
         * One restore job: the category, the entry object itself and whether it is a legacy entry.
         */
        final String category; final BlockEntry entry; final boolean legacy;
        RestoreWork(String category, BlockEntry entry, boolean legacy) {
            this.category = category; this.entry = entry; this.legacy = legacy;
        }
    }

    // signalreset entries first; the stable sort keeps the order of the rest.
    static List<RestoreWork> buildRestoreWork(Map<String, List<BlockEntry>> table, Set<BlockEntry> legacyEntries) {
        // The sort key is "not signalreset" and Boolean.compare puts false before true, so signal
        // cells come first. For categories {lamp, signalreset, piston} the order becomes
        // signalreset, then lamp and piston in their map order.
        List<Map.Entry<String, List<BlockEntry>>> ordered = new ArrayList<>(table.entrySet());
        ordered.sort((a, b) -> Boolean.compare(!"signalreset".equals(a.getKey()), !"signalreset".equals(b.getKey())));
        List<RestoreWork> out = new ArrayList<>();
        for (Map.Entry<String, List<BlockEntry>> ce : ordered) {
            for (BlockEntry entry : ce.getValue()) {
                out.add(new RestoreWork(ce.getKey(), entry, legacyEntries.contains(entry)));
            }
        }
        return out;
    }

    // Restores in batches of 100; the rest is re-queued on the world thread after 1 ms.
    void restoreBatchOnWorldThread(World world, List<RestoreWork> works, boolean boot, int start) {
        // Example: 250 jobs run as 0..99, then 100..199, then 200..249, each later batch posted
        // back to the world thread 1 ms after the previous one, so one large chunk does not hold
        // the world thread for every entry at once. A failing entry is skipped.
        int end = Math.min(works.size(), start + RESTORE_ENTRIES_PER_TICK);
        for (int i = start; i < end; i++) {
            RestoreWork w = works.get(i);
            try { restoreOneEntry(world, w.category, w.entry, w.legacy, boot); } catch (Exception ignored) {}
        }
        if (end < works.size()) {
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                try { world.execute(() -> restoreBatchOnWorldThread(world, works, boot, end)); } catch (Exception ignored) {}
            }, 1L, TimeUnit.MILLISECONDS);
        }
    }

    // Restores one persisted entry on the world thread.
    void restoreOneEntry(World world, String category, BlockEntry entry, boolean legacy, boolean boot) {
        // Trace: an active key returns at once, with lamps re-registered on boot restores. A chunk
        // not in memory returns without change. The block id must contain the category filter; if
        // it does not, a boot restore of a non-legacy entry deletes it and every other case keeps
        // it. A match adopts legacy entries, marks the key active, restores the self-report
        // marker, and seeds engine state before redRegister and the category callback.
        Vector3i pos = new Vector3i(entry.x, entry.y, entry.z);
        String k = category + ":" + entry.x + "," + entry.y + "," + entry.z;
        if (activeBlocks.contains(k)) {
            // Already active: only lamps are registered again.
            if (boot) {
                if ("lamp".equals(category)) {
                    try { registerLamp(world, pos); } catch (Exception ignored) {}
                }
            }
            return;
        }
        // Nothing is decided while the chunk is out of memory, so the entry stays pending for a
        // later load or sweep.
        if (!chunkInMemory(world, pos.x, pos.z)) return;
        CategoryData catData = persistedCategories.get(category);
        String filter = (catData != null) ? catData.blockIdContains : null;
        AutonomousBlockCallback callback = coreCallbacks.get(category);
        boolean match = false;
        try {
            com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType bt = WorldBlocks.getBlockType(world, pos);
            // A category without a filter never matches.
            if (bt != null && bt.getId() != null && filter != null) {
                match = bt.getId().contains(filter);
            }
        } catch (Exception ignored) {}
        if (!match) {
            // Block is gone: drop the entry, but never a legacy one.
            if (boot && !legacy) {
                coreRemoveInternal(category, entry.x, entry.y, entry.z);
            }
            return;
        }
        if (legacy) {
            adoptLegacyEntry(category, entry, world.getName());
        }
        // The key is marked active before registration, so a second restore of the same cell in
        // this run stops at the first check.
        activeBlocks.add(k);
        try {
            com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType bt = WorldBlocks.getBlockType(world, pos);
            selfReport.ensureMarker(world, pos, bt, category);
        } catch (Exception ignored) {}
        // Counter/timer state is restored before redRegister.
        try {
            com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType rbt = WorldBlocks.getBlockType(world, pos);
            String rid = (rbt != null) ? rbt.getId() : null;
            if (rid != null && (rid.contains("BluestoneApplicator") || rid.contains("BluestoneEjector") || rid.contains("BluestoneCounter") || rid.contains("BluestoneTimer") || rid.contains("BluestoneToggle"))) {
                // Applicators, ejectors, counters, timers and toggles adopt the engine's boot
                // edge, and counters and timers get their saved count or countdown, before
                // redRegister marks the cell dirty.
                redEngineFor(world).adoptBootEdge(pos);
                if (rid.contains("BluestoneCounter")) restoreCounterCount(world, pos);
                if (rid.contains("BluestoneTimer") || rid.contains("BluestoneToggle")) restoreTimerRemaining(world, pos);
            }
        } catch (Exception ignored) {}
        // The cell rejoins the engine before its category callback runs, so callbacks see a
        // registered component.
        redRegister(world, pos);
        if (callback != null) {
            try {
                callback.onBlockRestored(world, pos);
            } catch (Exception ignored) {}
        }
    }

    // True if the chunk holding the block is loaded; false on any error.
    boolean chunkInMemory(World world, int worldX, int worldZ) {
        try {
            return WorldBlocks.getChunkIfInMemory(world,
                com.hypixel.hytale.math.util.ChunkUtil.indexChunkFromBlock(worldX, worldZ)) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Order: a missing data file with a parseable ".tmp" takes the tmp over as the data file; a
     * readable data file is used as is; an unreadable one is copied to ".corrupt" and the ".tmp"
     * is tried next; otherwise the registry starts empty. Any other error also leaves an empty
     * registry.
     */
    void loadDataFile() {
        try {
            if (!Files.exists(dataFilePath)) {
                // A finished .tmp without rename is taken over.
                Path tmp = dataFilePath.resolveSibling("autonomous_blocks.json.tmp");
                if (Files.exists(tmp) && tryParseDataFile(Files.readString(tmp))) {
                    Files.move(tmp, dataFilePath);
                    return;
                }
                persistedCategories = new HashMap<>();
                return;
            }
            String json = Files.readString(dataFilePath);
            if (tryParseDataFile(json)) return;

            // Unreadable file: keep it as .corrupt, then try the .tmp.
            try {
                // The broken file is copied rather than moved, so it stays in place until the next
                // save overwrites it.
                Files.copy(dataFilePath, dataFilePath.resolveSibling("autonomous_blocks.json.corrupt"),
                    StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {}
            Path tmp = dataFilePath.resolveSibling("autonomous_blocks.json.tmp");
            if (Files.exists(tmp) && tryParseDataFile(Files.readString(tmp))) {
                System.out.println("[FenmenexBluestone] WARNING: autonomous_blocks.json was unreadable"
                    + " \u2014 recovered from .tmp; the broken file was kept as"
                    + " autonomous_blocks.json.corrupt");
                return;
            }
            System.out.println("[FenmenexBluestone] WARNING: autonomous_blocks.json is unreadable"
                + " \u2014 starting with an empty device registry; the broken file was kept as"
                + " autonomous_blocks.json.corrupt");
            persistedCategories = new HashMap<>();
        } catch (Exception e) {
            persistedCategories = new HashMap<>();
        }
    }

    // Parses the registry JSON. Returns false (and leaves persistedCategories
    // unchanged) if it cannot be parsed or is null.
    boolean tryParseDataFile(String json) {
        // Only a successful, non-null parse replaces persistedCategories; every other case returns
        // false and leaves the current map.
        try {
            Type t = new TypeToken<Map<String, CategoryData>>(){}.getType();
            Map<String, CategoryData> parsed = gson.fromJson(json, t);
            if (parsed == null) return false;
            persistedCategories = parsed;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts from the defaults and overrides only the keys present; an error midway keeps the
     * fields read so far. saveConfig then writes the result back, adding any missing keys and the
     * explanation field.
     */
    void loadConfig() {
        BluestoneConfig c = new BluestoneConfig();
        try {
            if (Files.exists(configFilePath)) {
                JsonObject obj = gson.fromJson(Files.readString(configFilePath), JsonObject.class);
                if (obj != null && obj.has("applicatorToolDurability")) {
                    c.applicatorToolDurability = obj.get("applicatorToolDurability").getAsBoolean();
                }
                if (obj != null && obj.has("benchRecipeEnabled")) {
                    c.benchRecipeEnabled = obj.get("benchRecipeEnabled").getAsBoolean();
                }
            }
        } catch (Exception ignored) {}
        config = c;
        saveConfig(); // normalize + document the file
    }

    /**
     * Creates the data directory if needed; a failing write is ignored.
     */
    void saveConfig() {
        try {
            Path parent = configFilePath.getParent();
            if (parent != null && !Files.exists(parent)) Files.createDirectories(parent);
            Files.writeString(configFilePath, gson.toJson(config));
        } catch (Exception ignored) {}
    }

    // Bench-recipe pack: an asset pack written beside the plugin file. Enabled:
    // written and registered. Disabled: unregistered and its files deleted.
    void applyBenchRecipePack() {
        // The pack lives next to the plugin file. Enabled: writes a manifest and one recipe, 6
        // Wood_Trunk and 4 Rock resources plus 3 Ingredient_Life_Essence_Concentrated for one
        // FenmenexBluestoneBench in 3 s at the Workbench crafting category, without needing
        // knowledge. Disabled: unregisters the pack and deletes its folder. Errors leave the
        // plugin running without the pack change.
        final String id = "de.fenmenex:FenmenexBluestoneRecipes";
        final String version = "1.0.0";
        try {
            Path packDir = getFile().getParent().resolve("FenmenexBluestoneRecipes");
            AssetModule assets = AssetModule.get();
            if (config.benchRecipeEnabled) {
                Files.createDirectories(packDir.resolve("Server/Item/Recipes/FenmenexBluestone"));
                Files.createDirectories(packDir.resolve("Common"));
                Files.writeString(packDir.resolve("manifest.json"),
                    "{\"Group\":\"de.fenmenex\",\"Name\":\"FenmenexBluestoneRecipes\","
                    + "\"Version\":\"" + version + "\",\"ServerVersion\":\"*\"}");
                JsonObject recipe = new JsonObject();
                JsonArray input = new JsonArray();
                JsonObject wood = new JsonObject();
                wood.addProperty("ResourceTypeId", "Wood_Trunk");
                wood.addProperty("Quantity", 6);
                input.add(wood);
                JsonObject rock = new JsonObject();
                rock.addProperty("ResourceTypeId", "Rock");
                rock.addProperty("Quantity", 4);
                input.add(rock);
                JsonObject essence = new JsonObject();
                essence.addProperty("ItemId", "Ingredient_Life_Essence_Concentrated");
                essence.addProperty("Quantity", 3);
                input.add(essence);
                recipe.add("Input", input);
                JsonObject primary = new JsonObject();
                primary.addProperty("ItemId", "FenmenexBluestoneBench");
                primary.addProperty("Quantity", 1);
                recipe.add("PrimaryOutput", primary);
                // Output mirrors PrimaryOutput.
                JsonArray output = new JsonArray();
                output.add(primary.deepCopy());
                recipe.add("Output", output);
                JsonObject bench = new JsonObject();
                bench.addProperty("Id", "Workbench");
                bench.addProperty("Type", "Crafting");
                JsonArray cats = new JsonArray();
                cats.add("Workbench_Crafting");
                bench.add("Categories", cats);
                JsonArray benches = new JsonArray();
                benches.add(bench);
                recipe.add("BenchRequirement", benches);
                recipe.addProperty("TimeSeconds", 3.0f);
                recipe.addProperty("KnowledgeRequired", false);
                Files.writeString(packDir.resolve("Server/Item/Recipes/FenmenexBluestone/FenmenexBluestoneBench.json"),
                    gson.toJson(recipe));
                // The pack is registered only once; on later starts with an already known id the
                // files are rewritten but not registered again.
                if (assets.getAssetPack(id) == null) {
                    assets.registerPack(id, packDir, getManifest(), com.hypixel.hytale.assetstore.AssetPack.PackSource.MODS);
                }
            } else {
                if (assets.getAssetPack(id) != null) {
                    assets.unregisterPack(id);
                }
                // Delete the pack directory, deepest paths first.
                if (Files.exists(packDir)) {
                    try (Stream<Path> walk = Files.walk(packDir)) {
                        walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                            try { Files.delete(p); } catch (Exception ignored) {}
                        });
                    }
                }
            }
        } catch (Exception ignored) {
            // Pack write/register failing must never block the plugin itself.
        }
    }

    /**
     * Writes the JSON to ".tmp", forces it to disk, then moves it over the data file, atomically
     * where the file system supports it and with a plain replace otherwise. If the process stops
     * mid-write the old file stays intact, and loadDataFile can take over a complete ".tmp". On an
     * IOException dirty stays set.
     */
    void saveDataFile() {
        try {
            Path parent = dataFilePath.getParent();
            if (parent != null && !Files.exists(parent)) Files.createDirectories(parent);
            String json = gson.toJson(persistedCategories);
            // Write to a .tmp file, sync it, then move it over the data file.
            Path tmp = dataFilePath.resolveSibling("autonomous_blocks.json.tmp");
            try (FileOutputStream out = new FileOutputStream(tmp.toFile())) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
                // sync() forces the bytes to disk before the move, so the renamed file is
                // complete.
                out.getFD().sync();
            }
            try {
                Files.move(tmp, dataFilePath,
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, dataFilePath, StandardCopyOption.REPLACE_EXISTING);
            }
            dirty = false;
            saveFailWarned = false;
        } catch (IOException e) {
            // Warn once until a save succeeds again.
            if (!saveFailWarned) {
                saveFailWarned = true;
                System.out.println("[FenmenexBluestone] WARNING: cannot save " + dataFilePath
                    + " (" + e + ") \u2014 placed devices will NOT survive a restart until this is fixed"
                    + " (check file permissions/disk space).");
            }
        }
    }

    /**
     * Rebuilds the chunk index from persistedCategories.
     */
    void rebuildPendingByChunk() {
        // Entries are added by reference, so each BlockEntry here is the same object as in
        // persistedCategories; entries without a world go under the "?" key.
        pendingByChunk.clear();
        for (Map.Entry<String, CategoryData> entry : persistedCategories.entrySet()) {
            String category = entry.getKey();
            for (BlockEntry bp : entry.getValue().positions) {
                String key = coreChunkKey(bp.world, bp.x >> 5, bp.z >> 5);
                pendingByChunk
                    .computeIfAbsent(key, k -> new ConcurrentHashMap<>())
                    .computeIfAbsent(category, k -> new ArrayList<>())
                    .add(bp);
            }
        }
    }

    /**
     * An id-encoded orientation wins: "EW" ids face +x and "W" ids face -x, for repeaters,
     * counters, timers and toggles alike, with "EW" tested first. Any other id uses the stored
     * yaw, so a plain repeater at rotation 0 faces (0,0,-1).
     */
    Vector3i getRepeaterForwardVector(World world, Vector3i pos) {
        com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType bt = WorldBlocks.getBlockType(world, pos);
        if (bt != null) {
            String id = bt.getId();
            if (id != null) {
                if (id.contains("BluestoneRepeaterEW")) return getDirectionVector(Rotation.TwoSeventy);
                if (id.contains("BluestoneRepeaterW")) return getDirectionVector(Rotation.Ninety);
                if (id.contains("BluestoneCounterEW")) return getDirectionVector(Rotation.TwoSeventy);
                if (id.contains("BluestoneCounterW")) return getDirectionVector(Rotation.Ninety);
                if (id.contains("BluestoneTimerEW")) return getDirectionVector(Rotation.TwoSeventy);
                if (id.contains("BluestoneTimerW")) return getDirectionVector(Rotation.Ninety);
                if (id.contains("BluestoneToggleEW")) return getDirectionVector(Rotation.TwoSeventy);
                if (id.contains("BluestoneToggleW")) return getDirectionVector(Rotation.Ninety);
            }
        }
        int rotIdx = rotationIndexAt(world, pos.x, pos.y, pos.z);
        return getDirectionVector(RotationTuple.get(rotIdx).yaw());
    }

    Vector3i getRepeaterFrontPosition(World world, Vector3i pos) {
        Vector3i forward = getRepeaterForwardVector(world, pos);
        return new Vector3i(pos.x + forward.x, pos.y + forward.y, pos.z + forward.z);
    }

    /**
     * Returns true if the signal position lies on the front side of the door,
     * using the yaw of the door's base block.
     */
    boolean isSignalFromFrontOfDoor(World world, Vector3i doorPos, Vector3i signalPos) {
        // Projects the offset onto the door's yaw: dx·sin + dz·cos below zero means front. At yaw
        // 0, sin is 0 and cos 1, so a signal at dz=-1 (north) is in front and one at dz=+1 is
        // behind. Offsets are measured from the given cell, the yaw from the base block.
        BlockPosition dBase = WorldBlocks
            .getBaseBlock(world, new BlockPosition(doorPos.x, doorPos.y, doorPos.z));
        if (dBase == null) dBase = new BlockPosition(doorPos.x, doorPos.y, doorPos.z);
        int rot = rotationIndexAt(world, dBase.x, dBase.y, dBase.z);
        double rotRad = Math.toRadians(RotationTuple.get(rot).yaw().getDegrees());
        double sinYaw = Math.sin(rotRad), cosYaw = Math.cos(rotRad);
        double dx = signalPos.x - doorPos.x;
        double dz = signalPos.z - doorPos.z;
        return (dx * sinYaw + dz * cosYaw) < 0;
    }

    /**
     * No signal cell or a signal from behind gives OpenDoorOut; a signal from the front gives
     * OpenDoorIn.
     */
    String determineDoorOpenState(World world, Vector3i pos, Vector3i signalPos) {
        if (signalPos == null) {
            return "OpenDoorOut";
        }

        if (isSignalFromFrontOfDoor(world, pos, signalPos)) {
            return "OpenDoorIn";
        }

        return "OpenDoorOut";
    }

    /**
     * Pitch Ninety pushes down and TwoSeventy up; any other pitch follows the yaw through
     * getDirectionVector.
     */
    Vector3i getPistonPushDirection(RotationTuple rotation) {
        Rotation pitch = rotation.pitch();

        if (pitch == Rotation.Ninety) {
            return new Vector3i(0, -1, 0);
        }

        if (pitch == Rotation.TwoSeventy) {
            return new Vector3i(0, 1, 0);
        }

        return getDirectionVector(rotation.yaw());
    }

    /** Direction letter (U/D/E/W/N/S) used as the suffix of a piston head ID. */
    char pistonHeadSuffix(Vector3i dir) {
        // y decides first, then x, then z; (0,0,1) gives 'S', and so does the zero vector, which
        // falls through every test.
        if (dir.y > 0) return 'U';
        if (dir.y < 0) return 'D';
        if (dir.x > 0) return 'E';
        if (dir.x < 0) return 'W';
        if (dir.z < 0) return 'N';
        return 'S';
    }



    /** Resolve the push direction for any piston block. Uses the direction encoded
     *  in the block ID for vertical pistons and falls back to the stored rotation index. */
    Vector3i anyPistonDir(World world, Vector3i pos, String blockId) {
        // Up and Down ids decide first; every other id uses the yaw of the stored rotation, which
        // rotationIndexAt reports as 0 when the chunk is absent.
        if (blockId != null) {
            if (blockId.contains("BluestonePistonUp") || blockId.contains("BluestoneStickyPistonUp"))
                return new Vector3i(0, 1, 0);
            if (blockId.contains("BluestonePistonDown") || blockId.contains("BluestoneStickyPistonDown"))
                return new Vector3i(0, -1, 0);
        }
        int rotIdx = rotationIndexAt(world, pos.x, pos.y, pos.z);
        return getDirectionVector(RotationTuple.get(rotIdx).yaw());
    }

    /** True if the given cell is free (air-like or a piston head) so the piston can extend and the
     *  head can be placed. */
    boolean pistonCellFree(World world, Vector3i cell) {
        // No block, a null or empty id, air, empty or an existing head all count as free.
        BlockType bt = WorldBlocks.getBlockType(world, cell);
        if (bt == null) return true;
        String id = bt.getId();
        return id == null || id.contains("Air") || id.contains("Empty")
                || id.isEmpty() || id.contains("PistonHead");
    }

    /** Check the piston's signal after a short delay and retract if no signal remains.
     *  Re-schedules the check while the signal is still present. */
    void schedulePistonRetractCheck(World world, Vector3i pos) {
        // Every 200 ms on the world thread: stops when the cell no longer holds an extended
        // piston, retracts it when its signal is gone, and otherwise schedules itself again, so
        // the check repeats for as long as the piston stays extended and powered.
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            world.execute(() -> {
                try {
                    BlockType cur = WorldBlocks.getBlockType(world, pos);
                    if (cur == null) return;
                    String id = cur.getId();
                    if (id == null || id.contains("PistonHead")) return;
                    if (!id.contains("BluestonePiston") && !id.contains("BluestoneStickyPiston")) return;
                    String state = cur.getStateForBlock(cur);
                    if (state == null || !state.contains("Extended")) return;

                    if (!piston.pistonHasSignal(world, pos)) {
                        piston.retractPistonVisual(world, pos, cur, id);
                    } else {
                        schedulePistonRetractCheck(world, pos);
                    }
                } catch (Exception ignored) {}
            });
        }, 200, TimeUnit.MILLISECONDS);
    }

    /** Remove the PistonHead block in front of the piston. */
    void removePistonHead(World world, Vector3i pos, Vector3i dir, String pistonId) {
        try {
            Vector3i headPos = new Vector3i(pos.x + dir.x, pos.y + dir.y, pos.z + dir.z);
            BlockType headCur = WorldBlocks.getBlockType(world, headPos);
            // Only a head whose id equals piston.pistonHeadId for this piston and direction is
            // removed, so any other block in front stays. After removal, observers watching the
            // cell are notified and a block update runs there.
            if (headCur != null && headCur.getId() != null && headCur.getId().equals(piston.pistonHeadId(pistonId, dir))) {
                WorldBlocks.setBlock(world, headPos.x, headPos.y, headPos.z, "Empty", NO_BREAK_PARTICLES);
                sensors.observerCheckCells(world, headPos);
                refreshSupport(world, headPos);
            }
        } catch (Exception ignored) {}
    }

    // Collect the ids of wood block types by scanning the loaded block types. A block qualifies if its id
    // starts with "Wood_", its BlockSoundSet is "Wood", or its item carries the "Wood" Type tag.
    void buildWoodBlockIds() {
        // A block is wood when its id starts with "Wood_", its sound set is "Wood", or its item's
        // "Type" tags include "Wood". An error on one id skips only that id.
        try {
            for (Object key : BlockType.getAssetMap().getAssetMap().keySet()) {
                if (key == null) continue;
                String id = key.toString();
                try {
                    int index = BlockType.getAssetMap().getIndex(id);
                    // An id the asset map cannot resolve to an index is skipped.
                    if (index < 0 || index == Integer.MIN_VALUE) continue;
                    BlockType bt = BlockType.getAssetMap().getAsset(index);
                    if (bt == null) continue;
                    boolean isWood = id.startsWith("Wood_") || "Wood".equals(bt.getBlockSoundSetId());
                    if (!isWood) {
                        Item it = bt.getItem();
                        if (it != null && it.getData() != null) {
                            Map<String, String[]> tags = it.getData().getRawTags();
                            String[] typeTags = tags != null ? tags.get("Type") : null;
                            if (typeTags != null) {
                                for (String t : typeTags) {
                                    if ("Wood".equals(t)) { isWood = true; break; }
                                }
                            }
                        }
                    }
                    if (isWood) woodBlockIds.add(id);
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }

    /** "Plant-type" = the id starts with "Plant_", the item is tagged Type: Plant, or the item's
     *  block has a farming config.
     */
    boolean isPlantLikeItem(Item item, String id) {
        // Any one of the three tests suffices; a missing item fails only the tag and farming
        // tests, and errors answer false.
        try {
            if (id != null && id.startsWith("Plant_")) return true;
            if (item == null) return false;
            Map<String, String[]> tags = item.getData().getRawTags();
            if (tags != null) {
                String[] typeTags = tags.get("Type");
                if (typeTags != null) {
                    for (String t : typeTags) if ("Plant".equals(t)) return true;
                }
            }
            String blockId = item.getBlockId();
            if (blockId == null) return false;
            BlockType bt = BlockType.getAssetMap().getAsset(blockId);
            return bt != null && bt.getFarming() != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /** True if the block's item is tagged Type: Soil. */
    boolean isSoilBlock(BlockType bt) {
        try {
            Item item = bt.getItem();
            if (item == null) return false;
            Map<String, String[]> tags = item.getData().getRawTags();
            if (tags == null) return false;
            String[] typeTags = tags.get("Type");
            if (typeTags == null) return false;
            for (String t : typeTags) if ("Soil".equals(t)) return true;
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Remove the per-cell tracking of the Bluestone component at pos (so it stops driving links after
     *  break). */
    void unregisterBluestoneComponentAt(World world, Vector3i pos, String id) {
        // The owner record is cleared first; the first matching id family then decides the
        // cleanup. Signal cells drop their signalreset entry, levers their lever entry, and
        // buttons only leave the engine; ids outside these families only lose their owner.
        try {
            clearBlockOwner(pos);
            if (id.contains("BluestoneWire")) { redUnregister(world, pos); removeFromPersistence("signalreset", pos); }
            else if (id.contains("BluestoneRepeater")) { redUnregister(world, pos); removeFromPersistence("signalreset", pos); }
            else if (id.contains("BluestoneCounter")) { redUnregister(world, pos); removeFromPersistence("signalreset", pos); }
            else if (id.contains("BluestoneTimer") || id.contains("BluestoneToggle")) { redUnregister(world, pos); removeFromPersistence("signalreset", pos); }
            else if (id.contains("BluestoneTorch")) { unregisterTorch(pos, world); }
            else if (id.contains("BluestoneLever")) { redUnregister(world, pos); unregisterAutonomousBlock("lever", pos); }
            else if (id.contains("BluestoneButton")) redUnregister(world, pos);
            else if (id.contains("BluestonePressurePlate")) unregisterPlate(pos, world);
            else if (id.contains("BluestonePulse")) unregisterPulseGenerator(pos);
            else if (id.contains("BluestoneComparator")) sensors.unregisterComparator(pos);
            else if (id.contains("BluestoneDaylightSensor")) sensors.unregisterDaylightSensor(pos);
            else if (id.contains("BluestoneBeamSensor")) sensors.unregisterBeam(pos);
            else if (id.contains("BluestoneObserver")) sensors.unregisterObserver(pos);
            else if (id.contains("BluestoneLamp")) unregisterLamp(pos, world);
            else if (id.contains("BluestoneNoteBlock")) noteBlock.unregisterNoteBlock(pos, world);
            else if (id.contains("BluestonePowerBlock")) unregisterPowerBlock(world, pos);
        } catch (Exception ignored) {}
    }

    /**
     * Destroy a block and drop its harvest, computed from the block's own gathering config.
     * For Bluestone components the registration is removed first. Fallback: if anything
     * fails, the cell is set to plain Empty.
     */
    void destroyBlockWithDrops(World world, Vector3i pos) {
        // Drop source priority: physics, then breaking (the only one giving a quantity, at least
        // 1), then soft, then harvest. Drops are computed from the block type before the cell is
        // cleared. With a chunk section the block is removed through BlockHarvestUtils, otherwise
        // set to Empty; door cells around it are then forgotten if gone, and the drops spawn in a
        // later world-thread task. Any failure sets the cell to Empty.
        try {
            BlockType bt = WorldBlocks.getBlockType(world, pos);
            if (bt == null) return;
            String id = bt.getId();
            if (id != null && id.contains("Bluestone")) {
                unregisterBluestoneComponentAt(world, pos, id);
            }

            // Capture the door flag before removal.
            boolean isDoor = isNativeDoor(bt);

            ChunkStore cs = world.getChunkStore();
            Store store = cs.getStore();
            Store entityStore = world.getEntityStore().getStore();
            Ref chunkRef = cs.getChunkSectionReferenceAtBlock(pos.x, pos.y, pos.z);

            Vector3i loc = new Vector3i(pos.x, pos.y, pos.z);
            // Read the drops from the block's gathering config; null-safe fallbacks for blocks
            // whose gathering is undefined.
            int quantity = 1; String itemId = null; String dropId = null;
            BlockGathering g = bt.getGathering();
            if (g != null) {
                if (g.getPhysics() != null) { itemId = g.getPhysics().getItemId(); dropId = g.getPhysics().getDropListId(); }
                else if (g.getBreaking() != null) { quantity = Math.max(1, g.getBreaking().getQuantity()); itemId = g.getBreaking().getItemId(); dropId = g.getBreaking().getDropListId(); }
                else if (g.getSoft() != null) { itemId = g.getSoft().getItemId(); dropId = g.getSoft().getDropListId(); }
                else if (g.getHarvest() != null) { itemId = g.getHarvest().getItemId(); dropId = g.getHarvest().getDropListId(); }
            }
            List drops = BlockHarvestUtils.getDrops(bt, quantity, itemId, dropId);

            if (chunkRef != null) {
                // naturallyRemoveBlock needs the chunk section reference; without one the cell is
                // simply set to Empty.
                BlockHarvestUtils.naturallyRemoveBlock(loc, bt, 0, 1, null, null, 2304, chunkRef, entityStore, store);
            } else {
                WorldBlocks.setBlock(world, pos.x, pos.y, pos.z, "Empty");
            }

            // Invalidate the cached door flags of the hit cell and the cells above and below.
            if (isDoor) {
                redForgetDoorCellIfGone(world, pos);
                redForgetDoorCellIfGone(world, new Vector3i(pos.x, pos.y + 1, pos.z));
                redForgetDoorCellIfGone(world, new Vector3i(pos.x, pos.y - 1, pos.z));
            }

            // Spawn the computed drops on the world thread.
            if (drops != null && !drops.isEmpty()) {
                Vector3d at = new Vector3d(pos.x + 0.5, pos.y + 0.5, pos.z + 0.5);
                world.execute(() -> {
                    try {
                        Store es = world.getEntityStore().getStore();
                        Holder[] holders =
                                ItemComponent.generateItemDrops(es, drops, at, Rotation3f.IDENTITY);
                        if (holders != null && holders.length > 0) es.addEntities(holders, AddReason.SPAWN);
                    } catch (Throwable t) { /* drop is best-effort */ }
                });
            }
        } catch (Throwable ignored) {
            // plain-empty fallback if anything blows up
            try { WorldBlocks.setBlock(world, pos.x, pos.y, pos.z, "Empty"); } catch (Exception ignored2) {}
        }
    }

    /** Trigger a block update at {@code pos}; failures are ignored. */
    void refreshSupport(World world, Vector3i pos) {
        try {
            WorldBlocks.performBlockUpdate(world, pos.x, pos.y, pos.z, false);
        } catch (Throwable ignored) {}
    }

    // Set to true once the lookup of the plot-ownership guard has been attempted.
    static volatile boolean PLOT_GUARD_RESOLVED = false;
    /**
     * The reflected guard method, or null when the class or method is absent; resolved once
     * together with PLOT_GUARD_RESOLVED.
     */
    static Method PLOT_CAN_MOVE = null;
    static final int CONN_CALIB = 0;

    /**
     * True if a block move from {@code from} to {@code to} should proceed. Delegates to
     * FenmenexPlotWorld via reflection so this plugin stays standalone; returns true when
     * no guard is present or the lookup fails.
     */
    boolean canMoveBlock(World world, Vector3i from, Vector3i to) {
        // Double-checked lookup: the volatile flag lets the common path skip the lock, and the
        // reflection runs once. The call passes the world name and the x and z of both cells; y is
        // not passed. A missing guard, a null world or name, any exception or a non-Boolean result
        // allows the move; only Boolean false blocks it.
        try {
            if (!PLOT_GUARD_RESOLVED) {
                synchronized (FenmenexBluestone.class) {
                    if (!PLOT_GUARD_RESOLVED) {
                        try {
                            PLOT_CAN_MOVE = Class.forName("de.fenmenex.plotworld.FenmenexPlotWorld")
                                    .getMethod("canMoveBlock", String.class,
                                            int.class, int.class, int.class, int.class);
                        } catch (Throwable ignored) { PLOT_CAN_MOVE = null; }
                        PLOT_GUARD_RESOLVED = true;
                    }
                }
            }
            if (PLOT_CAN_MOVE == null || world == null) return true;
            String w = world.getName();
            if (w == null) return true;
            Object r = PLOT_CAN_MOVE.invoke(null, w, from.x, from.z, to.x, to.z);
            return !(r instanceof Boolean) || (Boolean) r;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * A block without state data cannot toggle; otherwise the next state comes from
     * determineNewState and is applied. false means nothing changed.
     */
    boolean toggleBlockState(World world, Vector3i pos, BlockType bt) {
        try {
            if (bt.getState() == null) return false;

            String currentState = bt.getStateForBlock(bt);
            String desiredState = determineNewState(bt, currentState);
            if (desiredState == null) return false;

            WorldBlocks.setBlockInteractionState(world, pos, bt, desiredState);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Doors go through determineDoorState. Otherwise "default" or null moves to the first state
     * the block defines among Extended, Active, Off and On; Extended and Active go back to
     * default; Off and On swap when the other exists. Any other state yields null, meaning no
     * change.
     */
    String determineNewState(BlockType bt, String currentState) {
        if (bt.isDoor()) return determineDoorState(currentState);
        if (currentState == null || currentState.equals("default")) {
            if (bt.getBlockForState("Extended") != null) return "Extended";
            if (bt.getBlockForState("Active") != null) return "Active";
            if (bt.getBlockForState("Off") != null) return "Off";
            if (bt.getBlockForState("On") != null) return "On";
            return null;
        }
        if (currentState.equals("Extended")) return "default";
        if (currentState.equals("Active")) return "default";
        if (currentState.equals("Off")) {
            return bt.getBlockForState("On") != null ? "On" : null;
        }
        if (currentState.equals("On")) {
            return bt.getBlockForState("Off") != null ? "Off" : null;
        }
        return null;
    }

    /**
     * Closed, unknown or null states open with OpenDoorOut; OpenDoorIn closes with CloseDoorIn and
     * other open states with CloseDoorOut.
     */
    String determineDoorState(String currentState) {
        if (currentState == null || currentState.contains("Close")) return "OpenDoorOut";
        if (!currentState.contains("Open")) return "OpenDoorOut";
        return currentState.equals("OpenDoorIn") ? "CloseDoorIn" : "CloseDoorOut";
    }

    void setBlockActive(World world, Vector3i pos, BlockType bt) {
        // Sets OpenDoorOut, then makes sure wires and repeaters are tracked under signalreset so
        // they are switched off after a reload; other blocks are not registered here.
        String openVariant = "OpenDoorOut";
        try { WorldBlocks.setBlockInteractionState(world, pos, bt, openVariant); } catch (Exception ignored) {}
        // An activated wire or repeater must be tracked so it can be reset later. Idempotent via isTracked().
        try {
            String bId = bt != null ? bt.getId() : null;
            if (bId != null && (bId.contains("BluestoneWire") || bId.contains("BluestoneRepeater"))
                    && !isTracked("signalreset", pos)) {
                registerAutonomousBlock("signalreset", world, pos, "Bluestone", null);
            }
        } catch (Exception ignored) {}
    }

    boolean setBlockInactive(World world, Vector3i pos) {
        try {
            BlockType bt = WorldBlocks.getBlockType(world, pos);
            if (bt == null) return false;

            String bId = bt.getId();
            String state = bt.getStateForBlock(bt);

            if (bId != null && !bId.contains("PistonHead") && (bId.contains("BluestonePiston") || bId.contains("BluestoneStickyPiston"))) {
                // Check if still receiving signal — don't retract if powered
                if (piston.pistonHasSignal(world, pos)) return true;
                boolean wasExtended = state != null && state.contains("Extended");
                if (wasExtended) piston.retractPistonVisual(world, pos, bt, bId);
                return wasExtended;
            }

            if (bId != null && bId.contains("BluestoneWire")) {
                int mask = wireMaskFromState(state);
                // Example: "P13" keeps mask 13 and becomes "C13", while "P0" becomes "default".
                if (state != null && state.charAt(0) == 'P' && mask >= 0) {
                    // P-state means energized — restore to unpowered equivalent
                    WorldBlocks.setBlockInteractionState(world, pos, bt, wireStateFor(mask, false));
                    return true;
                }
                // Toggle wire in open/close state — restore to unpowered
                if (state != null && (state.contains("Open") || state.contains("Close"))) {
                    WorldBlocks.setBlockInteractionState(world, pos, bt, wireStateFor(computeWireMask(world, pos), false));
                    return true;
                }
                return false;
            }

            if (bId != null && bId.contains("BluestoneRepeater")) {
                // A repeater already in CloseDoorOut is left alone and reports false.
                if (state != null && !state.equals("CloseDoorOut") && (state.contains("Open") || state.contains("Close"))) {
                    WorldBlocks.setBlockInteractionState(world, pos, bt, "CloseDoorOut");
                    return true;
                }
                return false;
            }

            if (state != null && state.equals("OpenDoorIn")) {
                WorldBlocks.setBlockInteractionState(world, pos, bt, "CloseDoorIn");
                return true;
            }

            if (state != null && state.contains("Open")) {
                WorldBlocks.setBlockInteractionState(world, pos, bt, "CloseDoorOut");
                return true;
            }

            if (state != null && state.contains("Extended")) {
                WorldBlocks.setBlockInteractionState(world, pos, bt, "CloseDoorOut");
                return true;
            }

            if (state != null && state.equals("On")) {
                if (bt.getBlockForState("Off") != null) {
                    WorldBlocks.setBlockInteractionState(world, pos, bt, "Off");
                    return true;
                }
                WorldBlocks.setBlockInteractionState(world, pos, bt, "CloseDoorOut");
                return true;
            }

            if (state != null && state.equals("Active")) {
                WorldBlocks.setBlockInteractionState(world, pos, bt, "CloseDoorOut");
                return true;
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Engine registration comes first, then a signalreset entry is added once; repeaters, counters
     * and timers below follow the same two steps.
     */
    void handleWirePlaced(World world, Vector3i pos) {
        // register with the engine, then arm the signal reset.
        redRegister(world, pos);
        if (!isTracked("signalreset", pos)) {
            registerAutonomousBlock("signalreset", world, pos, "Bluestone", null);
        }
    }

    void handleRepeaterPlaced(World world, Vector3i pos, RotationTuple rotations) {
        // register the repeater node, then arm the signal reset.
        redRegister(world, pos);
        if (!isTracked("signalreset", pos)) {
            registerAutonomousBlock("signalreset", world, pos, "Bluestone", null);
        }
    }

    void handleCounterPlaced(World world, Vector3i pos) {
        redRegister(world, pos);
        if (!isTracked("signalreset", pos)) {
            registerAutonomousBlock("signalreset", world, pos, "Bluestone", null);
        }
    }

    /** Place a Bluestone Timer: register its engine node and arm the signal reset. */
    void handleTimerPlaced(World world, Vector3i pos) {
        redRegister(world, pos);
        if (!isTracked("signalreset", pos)) {
            registerAutonomousBlock("signalreset", world, pos, "Bluestone", null);
        }
    }

    /** If a timer's persisted block data is {@code timer=N} with N > 0 and its countdown is not
     *  running, seed the engine's timer with the remaining N. */
    void restoreTimerRemaining(World world, Vector3i pos) {
        // Parses "timer=<n>"; n of zero or less, a countdown already running, or malformed data
        // leave the engine unchanged.
        try {
            String data = getBlockData("signalreset", pos);
            if (data == null || !data.startsWith("timer=")) return;
            int remaining = Integer.parseInt(data.substring("timer=".length()).trim());
            RedstoneEngine eng = redEngineFor(world);
            if (remaining > 0 && !eng.isTimerRunning(pos)) eng.seedTimerRemaining(pos, remaining);
        } catch (Exception ignored) {}
    }

    /**
     * Advances the timer at 'pos' to its next tier by swapping the block variant,
     * keeping the rotation and the interaction state, and reports the new duration.
     */
    void cycleTimerSetting(World world, Vector3i pos, PlayerRef player, String interName) {
        // The tier cycles 1→2→…→8→1. Example: "BluestoneTimerWS8" goes to tier 1 and becomes
        // "BluestoneTimerW". If the new id is not a registered block nothing changes. The swap
        // keeps the rotation, reapplies the old interaction state unless it was "default", marks
        // the engine dirty and reports, e.g. tier 5 as "Timer: 120 s (2 min)".
        try {
            BlockType bt = WorldBlocks.getBlockType(world, pos);
            String blockId = bt != null ? bt.getId() : null;
            if (blockId == null || !blockId.contains("BluestoneTimer") || blockId.contains("PistonHead")) return;
            int newTier = (timerIndexFromId(blockId) % TIMER_SECONDS.length) + 1;   // 1..8
            String orientBase = timerOrientationBaseId(blockId);
            String newBlockId = orientBase + (newTier == 1 ? "" : "S" + newTier);
            int nidx = BlockType.getAssetMap().getIndex(newBlockId);
            if (nidx == Integer.MIN_VALUE) return;   // variant not registered -> no change
            BlockType nbt = (BlockType) (Object) BlockType.getAssetMap().getAsset(nidx);
            int rot = rotationIndexAt(world, pos.x, pos.y, pos.z);
            WorldBlocks.setBlock(world, pos.x, pos.y, pos.z, nidx, nbt, rot, 0, NO_BREAK_PARTICLES);
            // The interaction state is set on the new variant so a lit timer stays drawn lit after
            // the swap.
            if (interName != null && !interName.isEmpty() && !interName.equals("default")) {
                try { WorldBlocks.setBlockInteractionState(world, pos, nbt, interName); } catch (Exception ignored2) {}
            }
            RedstoneEngine engine = redEngines.get(world.getName());
            if (engine != null) engine.markDirty(pos);
            int sec = TIMER_SECONDS[newTier - 1];
            if (player != null) {
                player.sendMessage(Message.raw("Timer: " + sec + " s"
                        + (sec >= 60 ? " (" + (sec / 60) + " min" + (sec % 60 != 0 ? " " + (sec % 60) + " s" : "") + ")" : "")));
            }
        } catch (Exception ignored) {}
    }

    /** Restores a counter's stored count ("count=<n>") into the engine. */
    void restoreCounterCount(World world, Vector3i pos) {
        // Missing or malformed data leaves the engine's count alone.
        try {
            String v = getBlockData("signalreset", pos);
            if (v == null || !v.startsWith("count=")) return;
            int count = Integer.parseInt(v.substring("count=".length()).trim());
            redEngineFor(world).seedCounterCount(pos, count);
        } catch (Exception ignored) {}
    }

    /**
     * The target cycles 1..6: "BluestoneCounterC6" becomes "BluestoneCounter" and
     * "BluestoneCounterEW" becomes "BluestoneCounterEWC2". The swap and dirty steps match
     * cycleTimerSetting, and a target of 1 is reported as "1 pulse (direct)".
     */
    void cycleCounterTarget(World world, Vector3i pos, PlayerRef player, String interName) {
        try {
            BlockType bt = WorldBlocks.getBlockType(world, pos);
            String blockId = bt != null ? bt.getId() : null;
            if (blockId == null || !blockId.contains("BluestoneCounter") || blockId.contains("PistonHead")) return;
            int newN = (counterTargetFromId(blockId) % 6) + 1;   // 1..6
            String orient = counterOrientationBaseId(blockId);
            String newBlockId = orient + (newN == 1 ? "" : "C" + newN);
            int nidx = BlockType.getAssetMap().getIndex(newBlockId);
            if (nidx == Integer.MIN_VALUE) return;
            BlockType nbt = (BlockType) (Object) BlockType.getAssetMap().getAsset(nidx);
            int rot = rotationIndexAt(world, pos.x, pos.y, pos.z);
            WorldBlocks.setBlock(world, pos.x, pos.y, pos.z, nidx, nbt, rot, 0, NO_BREAK_PARTICLES);
            if (interName != null && !interName.isEmpty() && !interName.equals("default")) {
                try { WorldBlocks.setBlockInteractionState(world, pos, nbt, interName); } catch (Exception ignored2) {}
            }
            RedstoneEngine engine = redEngines.get(world.getName());
            if (engine != null) engine.markDirty(pos);
            if (player != null) player.sendMessage(Message.raw("Counter target: " + newN
                    + (newN == 1 ? " pulse (direct)" : " pulses")));
        } catch (Exception ignored) {}
    }

    /**
     * The delay cycles 1..4 through the D suffix; the message shows delay 3 as "Repeater delay: 3
     * ticks (0.3s)", one tick standing for 100 ms.
     */
    void cycleRepeaterDelay(World world, Vector3i pos, PlayerRef player, String interName) {
        try {
            BlockType bt = WorldBlocks.getBlockType(world, pos);
            String blockId = bt != null ? bt.getId() : null;
            if (blockId == null || !blockId.contains("BluestoneRepeater") || blockId.contains("PistonHead")) return;
            int newDelay = (repeaterDelayFromId(blockId) % 4) + 1;   // 1..4
            String orientBase = repeaterOrientationBaseId(blockId);
            String newBlockId = orientBase + (newDelay == 1 ? "" : "D" + newDelay);
            int nidx = BlockType.getAssetMap().getIndex(newBlockId);
            if (nidx == Integer.MIN_VALUE) return;
            BlockType nbt = (BlockType) (Object) BlockType.getAssetMap().getAsset(nidx);
            int rot = rotationIndexAt(world, pos.x, pos.y, pos.z);
            WorldBlocks.setBlock(world, pos.x, pos.y, pos.z, nidx, nbt, rot, 0, NO_BREAK_PARTICLES);
            if (interName != null && !interName.isEmpty() && !interName.equals("default")) {
                try { WorldBlocks.setBlockInteractionState(world, pos, nbt, interName); } catch (Exception ignored2) {}
            }
            RedstoneEngine engine = redEngines.get(world.getName());
            if (engine != null) engine.markDirty(pos);
            if (player != null) player.sendMessage(Message.raw("Repeater delay: " + newDelay
                    + (newDelay == 1 ? " tick" : " ticks") + " (0." + newDelay + "s)"));
        } catch (Exception ignored) {}
    }

    /**
     * Also used for broken levers; only the engine registration is dropped here.
     */
    void handleButtonBreak(World world, Vector3i pos) {
        // A broken button must stop acting as a power source in the engine.
        redUnregister(world, pos);
    }

    /**
     * Drops the lever from persistence unless it is still a lever in the
     * Pressed (on) state.
     */
    void reactivateLever(World world, Vector3i pos) {
        // Restore callback for levers: any other block, or a lever not Pressed, loses its lever
        // entry; a Pressed lever keeps it.
        BlockType bt = WorldBlocks.getBlockType(world, pos);
        if (bt == null) return;
        String id = bt.getId();
        if (id == null || !id.contains("BluestoneLever")) {
            removeFromPersistence("lever", pos);
            return;
        }
        String st = bt.getStateForBlock(bt);
        if (st != null && st.contains("Pressed")) return; // still on -> stays
        removeFromPersistence("lever", pos);
    }

    /**
     * Button press has timed out: reset a pressed/open button to its default state.
     */
    void handleKnopfTimeout(World world, Vector3i pos) {
        // Acts only on a block that is still a button in a Pressed or Open state, so a button
        // broken or already reset in the meantime is left alone.
        BlockType bt = WorldBlocks.getBlockType(world, pos);
        if (bt == null) return;
        String id = bt.getId();
        if (id == null || !id.contains("BluestoneButton")) return;
        String st = bt.getStateForBlock(bt);
        if (st == null || (!st.contains("Pressed") && !st.contains("Open"))) return;
        WorldBlocks.setBlockInteractionState(world, pos, bt, "default");
    }

    // ==========================================================================
    //  PULSE GENERATOR API
    // ==========================================================================

    /**
     * Register a pulse block for autonomous pulse generation, starting at frequency index 0.
     */
    void registerPulseGenerator(World world, Vector3i pos) {
        // Registers with the engine first; if a generator at these coordinates already runs, the
        // rest is skipped. A new one is persisted with data "0" and starts at 500 ms.
        redRegister(world, pos);
        String key = posKey(pos);
        if (activePulseGenerators.containsKey(key)) return;

        registerAutonomousBlock("pulse", world, pos, "BluestonePulse", null, "0");
        frequencyMap.put(key, 0);
        PulseData pd = new PulseData(world, pos, 0);
        activePulseGenerators.put(key, pd);
        startPulseCycle(pd);
    }

    /**
     * Unregister a pulse block from autonomous generation.
     */
    void unregisterPulseGenerator(Vector3i pos) {
        // Uses the world-free unregister, so every world drops these coordinates from its index
        // and engine.
        redUnregister(pos);
        String key = posKey(pos);
        activePulseGenerators.remove(key);
        unregisterAutonomousBlock("pulse", pos);
        frequencyMap.remove(key);
    }

    /**
     * Start a new pulse generation cycle.
     * Called when registering a new pulse block or when frequency changes.
     */
    void startPulseCycle(PulseData pd) { pd.tickCounter = 0; }

    /** Per-tick pulser logic for one world: the ms period is converted to ticks of 100 ms. */
    void pulseTickWorld(World world, RedstoneEngine engine) {
        // Runs on the world thread inside redTickAll. Generators of other worlds and in chunks not
        // in memory are skipped. For index 0 (500 ms) the period is 5 and fallT 2: the block
        // switches on at t=0, off at t=2, and the cycle repeats every 5 ticks. fallT is capped at
        // 4, so at 3000 ms the period is 30 and the block stays on for 4 ticks.
        if (activePulseGenerators.isEmpty()) return;
        String worldName = world.getName();
        for (PulseData pd : activePulseGenerators.values()) {
            if (!worldName.equals(pd.world.getName())) continue;
            if (!chunkInMemory(world, pd.pos.x, pd.pos.z)) continue;
            // Switched off: turn the block off once and stay off until the frequency is cycled again.
            if (pd.frequencyIndex >= PULSE_FREQUENCIES.length) {
                // The switch-off waits for players to be near; until then isCurrentlyOn stays true
                // and it is tried again each tick.
                if (pd.isCurrentlyOn && audienceNear(pd.world, pd.pos)) {
                    BlockType bt = WorldBlocks.getBlockType(world, pd.pos);
                    if (bt != null) { try { WorldBlocks.setBlockInteractionState(world, pd.pos, bt, "CloseDoorOut"); } catch (Exception ig) {} }
                    pd.isCurrentlyOn = false;
                }
                pd.tickCounter = 0; // stay in "Off" state
                continue;
            }
            // At least 2 ticks per period, so an on and an off tick always fit.
            int period = Math.max(2, (int)(PULSE_FREQUENCIES[pd.frequencyIndex] / REDSTONE_TICK_MS)); // ms -> ticks
            int fallT  = Math.max(1, Math.min(4, period / 2));                           // off after half the period, 1..4 ticks
            int t = pd.tickCounter;
            // Pauseregel: ohne Mitspieler in Reichweite erst
            // gar nicht tickeln — die Phase startet bei der Rückkehr neu.
            if (t == 0 && !pd.isCurrentlyOn && !audienceNear(pd.world, pd.pos)) continue;
            // The phase advances before it is acted on, so t is this tick's phase.
            pd.tickCounter = (t + 1) % period;
            if (t == 0) {
                BlockType bt = WorldBlocks.getBlockType(world, pd.pos);
                // The block must still be a pulse block: it is then switched on, tracked for reset
                // and pushes a pulse into the engine; otherwise the generator is removed.
                if (bt != null && bt.getId() != null && bt.getId().contains("BluestonePulse")) {
                    pd.isCurrentlyOn = true;
                    setBlockActive(world, pd.pos, bt);
                    engine.pulseSource(pd.pos);
                } else {
                    // Block broken or replaced — unregister
                    unregisterPulseGenerator(pd.pos);
                }
            } else if (t == fallT && pd.isCurrentlyOn) {
                BlockType bt = WorldBlocks.getBlockType(world, pd.pos);
                if (bt != null) { try { WorldBlocks.setBlockInteractionState(world, pd.pos, bt, "CloseDoorOut"); } catch (Exception ig) {} }
                pd.isCurrentlyOn = false;
            }
        }
    }

    /**
     * Cycle the frequency of a pulse block to the next setting.
     * Frequency indices: 0-5 = active settings, 6 = off.
     */
    void cyclePulseFrequency(World world, Vector3i pos) { cyclePulseFrequency(world, pos, null); }

    /**
     * The index cycles 0..6 with 6 = off, and is persisted as the block data so a reload keeps the
     * setting. Cells without a running generator do nothing.
     */
    void cyclePulseFrequency(World world, Vector3i pos, PlayerRef player) {
        String key = posKey(pos);
        PulseData pd = activePulseGenerators.get(key);
        if (pd == null) return;
        pd.frequencyIndex = (pd.frequencyIndex + 1) % (PULSE_FREQUENCIES.length + 1); // +1 for "off"
        frequencyMap.put(key, pd.frequencyIndex);
        updateBlockData("pulse", pos, String.valueOf(pd.frequencyIndex));
        if (pd.frequencyIndex >= PULSE_FREQUENCIES.length) pd.isCurrentlyOn = true; // so the next tick switches the block off
        startPulseCycle(pd);
        if (player != null) {
            if (pd.frequencyIndex >= PULSE_FREQUENCIES.length) {
                player.sendMessage(Message.raw("Pulser: off"));
            } else {
                long ms = PULSE_FREQUENCIES[pd.frequencyIndex];
                // Example: 1500 ms gives "Pulser: every 1.5 s", since 1500/1000 is 1 and
                // (1500%1000)/100 is 5.
                player.sendMessage(Message.raw("Pulser: every " + (ms / 1000) + "." + ((ms % 1000) / 100) + " s"));
            }
        }
    }

    // ==========================================================================
    //  WIRE CONNECTIONS
    // ==========================================================================

    static final Vector3i[] HORIZONTAL_DIRS = {
        new Vector3i(0, 0, -1),  // 0 N
        new Vector3i(1, 0, 0),   // 1 E
        new Vector3i(0, 0, 1),   // 2 S
        new Vector3i(-1, 0, 0)   // 3 W
    };
    /**
     * Four horizontal directions plus down. OPP_DIR gives the opposite index among six directions,
     * pairing 0 with 2, 1 with 3 and 4 with 5.
     */
    static final Vector3i[] DIR5 = { // 4 = below
        new Vector3i(0, 0, -1), new Vector3i(1, 0, 0), new Vector3i(0, 0, 1),
        new Vector3i(-1, 0, 0), new Vector3i(0, -1, 0)
    };
    static final int[] OPP_DIR = {2, 3, 0, 1, 5, 4};

    // Pipe filters: posKey -> filter entries
    final Map<String, String[]> pipeFilters = new ConcurrentHashMap<>();
    static final String FILTER_FILE = "plugins/FenmenexBluestone/pipe_filters.txt";

    /** Wire shape from the block's state: 'P<mask>' powered, 'C<mask>' unpowered. */
    static int wireMaskFromState(String s) {
        // "P<n>" or "C<n>" with n in 0..63 gives n; anything else gives -1. Examples: "C40" gives
        // 40 (west and down), "P64" gives -1.
        if (s == null || s.length() < 2) return -1;
        char c = s.charAt(0);
        if (c != 'P' && c != 'C') return -1;
        try {
            int m = Integer.parseInt(s.substring(1));
            return (m < 0 || m > 63) ? -1 : m;
        } catch (NumberFormatException e) { return -1; }
    }

    /** Wire power from the block's state: 'P<mask>' powered, or any state containing 'Open'. */
    static boolean isWirePoweredState(String s) {
        // Powered when the state is "P" followed by a valid mask, or when it contains "Open".
        if (s == null) return false;
        if (s.charAt(0) == 'P' && wireMaskFromState(s) >= 0) return true;
        return s.contains("Open");
    }

    /** Builds the wire state from the connection mask and level.
     *  Mask 0 unpowered = 'default'. */
    static String wireStateFor(int mask, boolean powered) {
        // Examples: (5, true) gives "P5", (5, false) gives "C5", (0, false) gives "default".
        if (powered) return "P" + mask;
        return mask == 0 ? "default" : "C" + mask;
    }

    /** Whether the block at 'nb' connects to the wire at 'pos'. */
    boolean wireConnectsTo(World world, Vector3i pos, Vector3i nb) {
        // Directed parts (repeaters, counters, timers, toggles) connect only at their front or
        // back cell, beam sensors only behind their face, observers on every side but the observed
        // one. Other plugin parts and native doors connect on all sides. Neighbours in chunks not
        // in memory never connect.
        if (!chunkInMemory(world, nb.x, nb.z)) return false;
        BlockType bt = WorldBlocks.getBlockType(world, nb);
        if (bt == null) return false;
        String id = bt.getId();
        if (id == null) return false;

        if (id.contains("PistonHead")) return false;

        // Directed components: connect only at the front or the back.
        if (id.contains("BluestoneRepeater")) {
            Vector3i fwd = getRepeaterForwardVector(world, nb);
            if (fwd == null) return false;
            Vector3i front = getRepeaterFrontPosition(world, nb);
            // The front cell is the one the part outputs into; the back cell is one step against
            // the forward vector.
            if (front != null && front.x == pos.x && front.y == pos.y && front.z == pos.z) return true;
            return (nb.x - fwd.x == pos.x && nb.y - fwd.y == pos.y && nb.z - fwd.z == pos.z);
        }
        if (id.contains("BluestoneCounter")) {
            Vector3i fwd = getRepeaterForwardVector(world, nb);
            if (fwd == null) return false;
            Vector3i front = getRepeaterFrontPosition(world, nb);
            if (front != null && front.x == pos.x && front.y == pos.y && front.z == pos.z) return true;
            return (nb.x - fwd.x == pos.x && nb.y - fwd.y == pos.y && nb.z - fwd.z == pos.z);
        }
        if (id.contains("BluestoneTimer") || id.contains("BluestoneToggle")) {
            Vector3i fwd = getRepeaterForwardVector(world, nb);
            if (fwd == null) return false;
            Vector3i front = getRepeaterFrontPosition(world, nb);
            if (front != null && front.x == pos.x && front.y == pos.y && front.z == pos.z) return true;
            return (nb.x - fwd.x == pos.x && nb.y - fwd.y == pos.y && nb.z - fwd.z == pos.z);
        }

        if (id.contains("BluestoneBeamSensor")) {
            Vector3i face = sensors.getBeamFaceDirection(world, nb);
            return (nb.x - face.x == pos.x && nb.y - face.y == pos.y && nb.z - face.z == pos.z);
        }
        if (id.contains("BluestoneObserver")) {
            Vector3i face = sensors.getObserverFaceDirection(world, id, nb);
            // connects on every side except the observed face
            return !(nb.x + face.x == pos.x && nb.y + face.y == pos.y && nb.z + face.z == pos.z);
        }
        // Other Bluestone components connect on every side.
        if (id.contains("BluestoneWire")  || id.contains("BluestoneTorch")
         || id.contains("BluestoneLever") || id.contains("BluestoneButton")
         || id.contains("BluestonePressurePlate") || id.contains("BluestonePulse")
         || id.contains("BluestoneObserver") || id.contains("BluestoneComparator")
         || id.contains("BluestonePowerBlock") || id.contains("BluestoneDaylightSensor")
         || id.contains("BluestonePiston") || id.contains("BluestoneStickyPiston")
         || id.contains("BluestoneEjector") || id.contains("BluestoneApplicator")
         || id.contains("BluestoneLamp") || id.contains("BluestoneNoteBlock")) return true;
        // Native doors belong to the grid for the connection mask.
        return isNativeDoor(bt);
    }

    /** 6-bit wire mask: neighbors that belong to the Bluestone network. */
    int computeWireMask(World world, Vector3i pos) {
        // Bits: N=1, E=2, S=4, W=8, U=16, D=32. Example: connecting neighbours north and east give
        // 3, and all six give 63.
        int m = 0;
        if (wireConnectsTo(world, pos, new Vector3i(pos.x, pos.y, pos.z - 1))) m |= 1;  // N
        if (wireConnectsTo(world, pos, new Vector3i(pos.x + 1, pos.y, pos.z))) m |= 2;  // E
        if (wireConnectsTo(world, pos, new Vector3i(pos.x, pos.y, pos.z + 1))) m |= 4;  // S
        if (wireConnectsTo(world, pos, new Vector3i(pos.x - 1, pos.y, pos.z))) m |= 8;  // W
        if (wireConnectsTo(world, pos, new Vector3i(pos.x, pos.y + 1, pos.z))) m |= 16; // U
        if (wireConnectsTo(world, pos, new Vector3i(pos.x, pos.y - 1, pos.z))) m |= 32; // D
        return m;
    }

    /** Updates the Bluestone Wire at 'pos': recalculates the connection mask
     *  and applies the shape state (power state preserved). */
    void updateWireShape(World world, Vector3i pos) {
        // Keeps the power bit of the current state and rewrites only when the resulting state
        // differs, treating a null state as "default". Non-wire cells and chunks not in memory are
        // left alone.
        try {
            if (!chunkInMemory(world, pos.x, pos.z)) return;
            BlockType bt = WorldBlocks.getBlockType(world, pos);
            if (bt == null) return;
            String id = bt.getId();
            if (id == null || !id.contains("BluestoneWire")) return;
            String cur = bt.getStateForBlock(bt);
            String next = wireStateFor(computeWireMask(world, pos), isWirePoweredState(cur));
            if (!next.equals(cur == null ? "default" : cur)) {
                WorldBlocks.setBlockInteractionState(world, pos, bt, next);
            }
        } catch (Exception ignored) {}
    }

    /** Recalculates the wire shapes of the six neighbours of 'pos'. */
    void updateWireNeighbors(World world, Vector3i pos) {
        updateWireShape(world, new Vector3i(pos.x, pos.y, pos.z - 1));
        updateWireShape(world, new Vector3i(pos.x + 1, pos.y, pos.z));
        updateWireShape(world, new Vector3i(pos.x, pos.y, pos.z + 1));
        updateWireShape(world, new Vector3i(pos.x - 1, pos.y, pos.z));
        updateWireShape(world, new Vector3i(pos.x, pos.y + 1, pos.z));
        updateWireShape(world, new Vector3i(pos.x, pos.y - 1, pos.z));
    }

    /** Updates the wire at 'pos' and its neighbours. */
    void updateWireAndNeighbors(World world, Vector3i pos) {
        updateWireShape(world, pos);
        updateWireNeighbors(world, pos);
    }

    /** Loads the block-owner map from disk; invalid entries are skipped. */
    void loadBlockOwners() {
        // Reads key → UUID pairs; a value that is not a UUID skips that key only, and a missing
        // file leaves the map empty.
        try {
            File file = new File("plugins/FenmenexBluestone/block_owners.properties");
            if (!file.exists()) return;
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(file)) {
                props.load(in);
            }
            for (String key : props.stringPropertyNames()) {
                try {
                    blockOwnerMap.put(key, UUID.fromString(props.getProperty(key)));
                } catch (Exception ignored2) {}
            }
        } catch (Exception ignored) {}
    }

    /**
     * Writes to a ".tmp" file and moves it over the store atomically; on any error the dirty flag
     * is set again so the next cycle retries.
     */
    void saveBlockOwnersIfDirty() {
        if (!blockOwnersDirty) return;
        blockOwnersDirty = false;
        try {
            Properties p = new Properties();
            for (var e : blockOwnerMap.entrySet())
                p.setProperty(e.getKey(), e.getValue().toString());
            java.io.File file = new java.io.File("plugins/FenmenexBluestone/block_owners.properties");
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            java.io.File tmp = new java.io.File("plugins/FenmenexBluestone/block_owners.properties.tmp");
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(tmp)) {
                p.store(fos, "FenmenexBluestone Block Owners");
            }
            Files.move(
                    tmp.toPath(),
                    file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
            );
        } catch (Exception e) { blockOwnersDirty = true; }
    }

    /**
     * A null owner is ignored; the key has no world part.
     */
    void setBlockOwner(Vector3i pos, UUID owner) {
        if (owner == null) return;
        blockOwnerMap.put(posKey(pos), owner);
        blockOwnersDirty = true;
    }

    void clearBlockOwner(Vector3i pos) {
        if (blockOwnerMap.remove(posKey(pos)) != null) blockOwnersDirty = true;
    }

    /** True if this UUID holds Hytale's {@code *} wildcard permission (server admin / operator rights). */
    boolean isAdminUuid(UUID uuid) {
        // Asks PermissionsModule for "*"; a null UUID or a throw means not an admin.
        if (uuid == null) return false;
        try { return PermissionsModule.get().hasPermission(uuid, "*"); } catch (Throwable t) { return false; }
    }

    // ===== Piston head protection =====
    // Derives the facing direction from the block ID suffix to find the piston's anchored position.
    // The piston base is protected only for ownership-tracked pistons.
    Vector3i headSuffixDir(String blockId) {
        // Reads the character after the last underscore of the cleaned id: an id ending "_E" gives
        // (1,0,0) and one ending "_D" gives (0,-1,0). Any other character, or no underscore, gives
        // null.
        String cleaned = cleanBlockId(blockId);
        int us = cleaned != null ? cleaned.lastIndexOf('_') : -1;
        if (us < 0 || us + 1 >= cleaned.length()) return null;
        switch (cleaned.charAt(us + 1)) {
            case 'U': return new Vector3i(0, 1, 0);
            case 'D': return new Vector3i(0, -1, 0);
            case 'N': return new Vector3i(0, 0, -1);
            case 'S': return new Vector3i(0, 0, 1);
            case 'E': return new Vector3i(1, 0, 0);
            case 'W': return new Vector3i(-1, 0, 0);
            default:  return null;
        }
    }

    /** Returns true if this BreakBlockEvent should be blocked (player is not the owner/admin of the resolved protected position). */
    boolean breakIsBlocked(Vector3i pos, String blockId, ArchetypeChunk<EntityStore> chunk, int idx) {
        // Only plugin blocks can be protected; an error lets the break through.
        try {
            return blockId != null && blockId.contains("Bluestone")
                    && isBlockProtectedFrom(pos, blockId, chunk, idx);
        } catch (Exception e) { return false; }
    }

    /**
     * A head is checked at its piston's cell: a head at (5,0,0) whose id ends "_E" resolves to
     * (4,0,0). Cells without an owner are open to all; the owner passes, anyone else needs the "*"
     * permission.
     */
    boolean isBlockProtectedFrom(Vector3i pos, String blockId, ArchetypeChunk<EntityStore> chunk, int idx) {
        Vector3i checkPos = pos;
        if (blockId != null && blockId.contains("PistonHead")) {
            Vector3i dir = headSuffixDir(blockId);
            if (dir != null) checkPos = new Vector3i(pos.x - dir.x, pos.y - dir.y, pos.z - dir.z);
        }
        UUID owner = blockOwnerMap.get(posKey(checkPos));
        if (owner == null) return false; // untracked position
        UUID breakerUuid = null;
        try {
            PlayerRef pr = chunk.getComponent(idx, PlayerRef.getComponentType());
            if (pr != null) breakerUuid = pr.getUuid();
        } catch (Exception ignored) {}
        if (breakerUuid != null && breakerUuid.equals(owner)) return false;
        // A breaker without a PlayerRef has a null UUID, which is never an admin, so such a break
        // of an owned cell is blocked.
        return !isAdminUuid(breakerUuid);
    }

    /**
     * Rewrites the owner file without this key; a missing file or any error leaves the file as it
     * is.
     */
    void removeApplicatorOwner(Vector3i pos) {
        try {
            java.io.File file = new java.io.File("plugins/FenmenexBluestone/owners.properties");
            if (!file.exists()) return;
            java.util.Properties p = new java.util.Properties();
            try (java.io.FileInputStream fis = new java.io.FileInputStream(file)) { p.load(fis); }
            p.remove(posKey(pos));
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file)) { p.store(fos, "FenmenexBluestone Applicator Owners"); }
        } catch (Exception e) {}
    }

    // ===== Torch =====

    void registerTorch(World world, Vector3i pos) { redRegister(world, pos); }

    /**
     * Drops the engine component and the torch registry entry.
     */
    void unregisterTorch(Vector3i pos, World world) {
        redUnregister(world, pos);
        unregisterAutonomousBlock("torch", pos);
    }

    // Gibt die Richtung zurück, aus der der Torch Strom empfängt.
    // Up/Down-Varianten per Block-ID (+Y bzw. -Y), sonst entgegen der Blickrichtung.
    Vector3i getTorchInputDirection(World world, Vector3i pos) {
        // Example: a plain torch at yaw 0 faces (0,0,-1), so its input direction is (0,0,1).
        BlockType bt = WorldBlocks.getBlockType(world, pos);
        if (bt != null) {
            String id = bt.getId();
            if (id != null) {
                if (id.contains("BluestoneTorchUp"))   return new Vector3i(0,  1, 0);
                if (id.contains("BluestoneTorchDown")) return new Vector3i(0, -1, 0);
            }
        }
        RotationTuple r = RotationTuple.get(rotationIndexAt(world, pos.x, pos.y, pos.z));
        Vector3i facing = getDirectionVector(r.yaw());
        return new Vector3i(-facing.x, -facing.y, -facing.z);
    }

    // ===== Power Block =====

    void registerPowerBlock(World world, Vector3i pos) {
        // Engine first, then a powerblock entry so the block is restored after a reload.
        redRegister(world, pos);
        registerAutonomousBlock("powerblock", world, pos, "BluestonePowerBlock", null);
    }

    void unregisterPowerBlock(World world, Vector3i pos) {
        redUnregister(world, pos);
        unregisterAutonomousBlock("powerblock", pos);
    }

    // ===== Pressure Plate =====

    void registerPlate(World world, Vector3i pos) {
        // Replaces any earlier PlateData, which starts unpressed; the next scan writes the real
        // state.
        redRegister(world, pos);
        String key = posKey(pos);
        PlateData pd = new PlateData(world, pos);
        activePlates.put(key, pd);
    }

    void unregisterPlate(Vector3i pos, World world) {
        redUnregister(world, pos);
        activePlates.remove(posKey(pos));
        unregisterAutonomousBlock("pressureplate", pos);
    }

    void scanAllPlates() {
        runPerWorldBatched(activePlates.values(), plate -> plate.world, this::scanPlate);
    }

    /**
     * A plate whose block is gone or replaced leaves activePlates but keeps its registry entry.
     * The state is written only when the pressed flag changes: OpenDoorOut when pressed,
     * CloseDoorOut when released.
     */
    void scanPlate(PlateData plate) {
        if (!cellAwake(plate.world, plate.pos)) return; // eingeschlafen → kein Scan
        BlockType bt = WorldBlocks.getBlockType(plate.world, plate.pos);
        if (bt == null) { activePlates.remove(posKey(plate.pos)); return; }
        String id = bt.getId();
        if (id == null || !id.contains("BluestonePressurePlate")) {
            activePlates.remove(posKey(plate.pos));
            return;
        }

        // Full-block plates, whose id contains "BluestonePressurePlateBlock", look one block
        // higher for entities.
        boolean hasEntity = hasEntityAbovePlate(plate.world, plate.pos,
                id.contains("BluestonePressurePlateBlock"));

        if (hasEntity && !plate.isPressed) {
            plate.isPressed = true;
            WorldBlocks.setBlockInteractionState(plate.world, plate.pos, bt, "OpenDoorOut");
        } else if (!hasEntity && plate.isPressed) {
            plate.isPressed = false;
            BlockType current = WorldBlocks.getBlockType(plate.world, plate.pos);
            if (current != null)
                WorldBlocks.setBlockInteractionState(plate.world, plate.pos, current, "CloseDoorOut");
        }
    }

    void registerLamp(World world, Vector3i pos) {
        // Reads whether the placed or restored block is an on variant; an on lamp with no emitting
        // neighbour is swapped to its off variant at once, and the engine sets the lamp later
        // through applyLampSignal.
        redRegister(world, pos);
        String key = posKey(pos);
        LampData lamp = new LampData(world, pos);
        BlockType bt = WorldBlocks.getBlockType(world, pos);
        if (bt != null && isLampOnId(bt.getId())) {
            lamp.isOn = true;
        }
        activeLamps.put(key, lamp);
        // If the lamp registers as ON but has no signal, switch it to its OFF variant immediately.
        if (lamp.isOn && !lampHasSignal(world, pos)) {
            try {
                WorldBlocks.setBlock(world, pos.x, pos.y, pos.z, lampOffIdFor(bt.getId()), SWAP_KEEP_ENTITY);
                lamp.isOn = false;
            } catch (Exception ignored) {}
        }
    }

    void unregisterLamp(Vector3i pos, World world) {
        redUnregister(world, pos);
        activeLamps.remove(posKey(pos));
        unregisterAutonomousBlock("lamp", pos);
    }

    void applyLampSignal(World world, Vector3i pos, boolean powered) {
        // Swaps the variant only when it differs from the wanted one, then records the wanted
        // state in the lamp's LampData if the lamp is known.
        try {
            BlockType bt = WorldBlocks.getBlockType(world, pos);
            if (bt == null) { return; }
            String id = bt.getId();
            if (id == null || !id.contains("BluestoneLamp")) { return; }
            boolean isOn = isLampOnId(id);
            if (powered && !isOn)      WorldBlocks.setBlock(world, pos.x, pos.y, pos.z, lampOnIdFor(id),  SWAP_KEEP_ENTITY);
            else if (!powered && isOn) WorldBlocks.setBlock(world, pos.x, pos.y, pos.z, lampOffIdFor(id), SWAP_KEEP_ENTITY);
            LampData data = activeLamps.get(posKey(pos));
            if (data != null) data.isOn = powered;
        } catch (Exception ignored) {}
    }

    /**
     * Returns true if at least one adjacent block currently carries an active redstone signal.
     * Used on lamp registration to sync a stale ON state.
     */
    boolean lampHasSignal(World world, Vector3i pos) {
        // Same scan as findAdjacentDoorSignal, except that levers and buttons also count while
        // Open, and it answers only yes or no.
        for (Vector3i adj : getAdjacentPositions(pos)) {
            BlockType abt = WorldBlocks.getBlockType(world, adj);
            if (abt == null) continue;
            String aid = abt.getId();
            if (aid == null) continue;
            String st = abt.getStateForBlock(abt);
            if (st == null) continue;
            if (aid.contains("BluestoneWire")) {
                if (isWirePoweredState(st)) return true;
            } else {
                if ((aid.contains("BluestoneRepeater") || aid.contains("BluestonePulse")
                        || aid.contains("BluestoneComparator") || aid.contains("BluestonePressurePlate"))
                        && st.contains("Open")) return true;
                if (aid.contains("BluestoneDaylightSensor") && st.contains("On")) return true;
                if (aid.contains("BluestoneTorch") && st.contains("Close")) return true;
                if ((aid.contains("BluestoneLever") || aid.contains("BluestoneButton"))
                        && (st.contains("Pressed") || st.contains("Open"))) return true;
            }
        }
        return false;
    }

    boolean hasEntityAbovePlate(World world, Vector3i pos, boolean padHeight) {
        // Players are checked first, then other entities; any error reports no entity.
        try {
            Store<EntityStore> es = world.getEntityStore().getStore();
            Vector3i checkPos = padHeight ? new Vector3i(pos.x, pos.y + 1, pos.z) : pos;
            Vector3d plateCenter = new Vector3d(checkPos.x + 0.5, checkPos.y + 1.0, checkPos.z + 0.5);
            if (checkSpatialForEntities(es, EntityModule.get().getPlayerSpatialResourceType(), plateCenter, checkPos))
                return true;
            return checkSpatialForEntities(es, EntityModule.get().getEntitySpatialResourceType(), plateCenter, checkPos);
        } catch (Exception e) { return false; }
    }

    boolean checkSpatialForEntities(Store<EntityStore> es, Object spatialType,
                                             Vector3d center, Vector3i plate) {
        try {
            SpatialResource spatial = (SpatialResource) es.getResource((ResourceType) spatialType);
            SpatialStructure structure = spatial.getSpatialStructure();
            List<Ref<EntityStore>> entities = new ArrayList<>();
            structure.collect(center, 1.5, entities);
            for (Ref<EntityStore> ref : entities) {
                if (!ref.isValid()) continue;
                TransformComponent t = es.getComponent(ref, TransformComponent.getComponentType());
                if (t != null && isOnPlate(t.getPosition(), plate)) return true;
            }
            return false;
        } catch (Exception e) { return false; }
    }

    boolean isOnPlate(Vector3d entityPos, Vector3i plate) {
        // Example: plate at (10,64,10); an entity at (10.3, 64.5, 10.9) is on it, with dx 0.2, dz
        // 0.4 and dy 0.5.
        double dx = Math.abs(entityPos.x - (plate.x + 0.5));
        double dz = Math.abs(entityPos.z - (plate.z + 0.5));
        double dy = entityPos.y - plate.y;
        return dx < 0.8 && dz < 0.8 && dy >= -0.3 && dy < 2.0;
    }

    // ==========================================
    //  ECS SYSTEMS
    // ==========================================

    /**
     * Consolidated player interaction system — handles UseBlockEvent.Post for:
     *   • BluestoneLever  – after 100 ms: pressed → register; otherwise → unregister
     *   • BluestoneButton – always registered; timeout handled after 1.5 s by scheduler
     *   • BluestonePiston* / BluestoneStickyPiston* – 2-state swap (Up/Down)
     *   • BluestoneObserver* – 2-state swap (Up/Down) with re-registration
     */
    public class BluestoneUseBlockSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Post> {

        /**
         * Reacts on UseBlockEvent.Post, after the use has been applied; every block change is
         * scheduled on the shared executor and then posted to the world thread.
         */
        public BluestoneUseBlockSystem() { super(UseBlockEvent.Post.class); }

        @Override
        public void handle(int idx, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> cmd,
                           @Nonnull UseBlockEvent.Post event) {
            var blockType = event.getBlockType();
            if (blockType == null) return;
            String id = blockType.getId();
            if (id == null) return;

            Vector3i targetBlock = event.getTargetBlock();
            World world = cmd.getExternalData().getWorld();
            if (world == null) return;

            // The lever joins the engine at once, and 100 ms later its state decides whether it
            // stays in the lever registry, so a lever left on is restored after a reload.
            if (id.contains("BluestoneLever")) {
                redRegister(world, targetBlock);

                Vector3i leverPos = new Vector3i(targetBlock.x, targetBlock.y, targetBlock.z);
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        BlockType leverBt = WorldBlocks.getBlockType(world, leverPos);
                        if (leverBt == null) return;
                        String st = leverBt.getStateForBlock(leverBt);
                        if (st != null && st.contains("Pressed")) registerAutonomousBlock("lever", world, leverPos, "BluestoneLever", null);
                        else unregisterAutonomousBlock("lever", leverPos);
                    });
                }, 100, TimeUnit.MILLISECONDS);
                return;
            }

            // Each press registers the button and schedules its own reset after KNOPF_PULSE_MS.
            if (id.contains("BluestoneButton")) {
                redRegister(world, targetBlock); // always register
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> handleKnopfTimeout(world, targetBlock));
                }, KNOPF_PULSE_MS, TimeUnit.MILLISECONDS);
                return;
            }

            // Piston: 2-state (Up/Down), only for the owner or an admin of ownership-tracked pistons.
            if (id.contains("BluestonePistonUp") || id.contains("BluestonePistonDown")) {
                // Protected pistons are left alone. The swap 50 ms later writes rotation 0, since
                // Up and Down ids take their direction from the id, not the yaw.
                if (isBlockProtectedFrom(targetBlock, id, chunk, idx)) return;
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        BlockType bt = WorldBlocks.getBlockType(world, targetBlock);
                        if (bt == null) return;
                        String curId = bt.getId();
                        if (curId == null) return;
                        String newId = curId.contains("BluestonePistonUp")
                                ? "BluestonePistonDown" : "BluestonePistonUp";
                        int nIdx = BlockType.getAssetMap().getIndex(newId);
                        if (nIdx != Integer.MIN_VALUE) {
                            BlockType nBt = BlockType.getAssetMap().getAsset(nIdx);
                            WorldBlocks.setBlock(world, targetBlock.x, targetBlock.y, targetBlock.z, nIdx, nBt, 0, 0, NO_BREAK_PARTICLES);
                        }
                    });
                }, 50, TimeUnit.MILLISECONDS);
                return;
            }

            // Sticky Piston: same protection and identical Up/Down toggle logic.
            if (id.contains("BluestoneStickyPistonUp") || id.contains("BluestoneStickyPistonDown")) {
                if (isBlockProtectedFrom(targetBlock, id, chunk, idx)) return;
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        BlockType bt = WorldBlocks.getBlockType(world, targetBlock);
                        if (bt == null) return;
                        String curId = bt.getId();
                        if (curId == null) return;
                        String newId = curId.contains("BluestoneStickyPistonUp")
                                ? "BluestoneStickyPistonDown" : "BluestoneStickyPistonUp";
                        int nIdx = BlockType.getAssetMap().getIndex(newId);
                        if (nIdx != Integer.MIN_VALUE) {
                            BlockType nBt = BlockType.getAssetMap().getAsset(nIdx);
                            WorldBlocks.setBlock(world, targetBlock.x, targetBlock.y, targetBlock.z, nIdx, nBt, 0, 0, NO_BREAK_PARTICLES);
                        }
                    });
                }, 50, TimeUnit.MILLISECONDS);
                return;
            }

            // Observer: toggle Up ↔ Down on interaction; re-register the observer after the swap.
            if (id.contains("BluestoneObserverUp") || id.contains("BluestoneObserverDown")) {
                // The observer is unregistered before the swap and registered again 100 ms after
                // it, so it starts from the new block.
                if (isBlockProtectedFrom(targetBlock, id, chunk, idx)) return;
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        BlockType bt = WorldBlocks.getBlockType(world, targetBlock);
                        if (bt == null) return;
                        String curId = bt.getId();
                        if (curId == null) return;
                        String newId = curId.contains("BluestoneObserverUp")
                                ? "BluestoneObserverDown" : "BluestoneObserverUp";
                        sensors.unregisterObserver(targetBlock);
                        int nIdx = BlockType.getAssetMap().getIndex(newId);
                        if (nIdx != Integer.MIN_VALUE) {
                            BlockType nBt = BlockType.getAssetMap().getAsset(nIdx);
                            WorldBlocks.setBlock(world, targetBlock.x, targetBlock.y, targetBlock.z, nIdx, nBt, 0, 0, NO_BREAK_PARTICLES);
                        }
                        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                            world.execute(() -> sensors.registerObserver(world, targetBlock));
                        }, 100, TimeUnit.MILLISECONDS);
                    });
                }, 50, TimeUnit.MILLISECONDS);
                return;
            }
        }

        /**
         * An empty query with the last-set root dependency; every system in this class follows the
         * same pattern and filters in handle.
         */
        @Nullable
        @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }
    }

    /** Looking straight up/down when placing → vertical facing (+1 up / -1 down), else 0. */
    int lookVertical(@Nonnull ArchetypeChunk<EntityStore> chunk, int i) {
        // Converts head yaw and pitch into a look vector; a y component above 0.94 (about 70° up)
        // means up, below -0.94 means down, and anything else horizontal.
        HeadRotation head = chunk.getComponent(i, HeadRotation.getComponentType());
        if (head == null || head.getRotation() == null) return 0;
        Rotation3f r = head.getRotation();
        Vector3d dir = Vector3dUtil.setYawPitch(r.yaw(), r.pitch(), new Vector3d());
        return dir.y > 0.94 ? 1 : (dir.y < -0.94 ? -1 : 0);
    }

    /** Finishes placing mod blocks: picks the facing variant and registers the block with its engine. */
    public class BluestonePlaceBlockSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        /**
         * The first matching branch returns, so toggles are tested before timers, and lever and
         * button items reach the final registration. Rail items also drop cached rail paths but
         * fall through to the later tests. Each change runs 50 or 100 ms later on the world
         * thread.
         */
        public BluestonePlaceBlockSystem() { super(PlaceBlockEvent.class); }
        @Override
        public void handle(int idx, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> buf, @Nonnull PlaceBlockEvent ev) {
            ItemStack hand = ev.getItemInHand();
            if (hand == null) return;
            String id = hand.getItemId();
            if (id == null) return;
            Vector3i target = ev.getTargetBlock();
            World wld = buf.getExternalData().getWorld();
            if (wld == null) return;
            if (id.contains("Rail") && !id.contains("Kart")) {
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    railModule.invalidatePaths(wld);
                }, 100L, TimeUnit.MILLISECONDS);
            }
            if (id.contains("BluestoneWire")) {
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    wld.execute(() -> handleWirePlaced(wld, target));
                }, 50L, TimeUnit.MILLISECONDS);
                return;
            }
            // The toggle is replaced by its facing variant when it differs: yaw Ninety gives
            // "BluestoneToggleW", TwoSeventy "BluestoneToggleEW", else the plain id; it then
            // registers like a timer.
            if (id.contains("BluestoneToggle")) {
                RotationTuple rot = ev.getRotation();
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    wld.execute(() -> {
                        Rotation yaw = rot.yaw();
                        String want = yaw == Rotation.Ninety ? "BluestoneToggleW"
                                : yaw == Rotation.TwoSeventy ? "BluestoneToggleEW" : "BluestoneToggle";
                        BlockType cur = WorldBlocks.getBlockType(wld, target);
                        if (!want.equals(cur != null ? cleanBlockId(cur.getId()) : null)) {
                            WorldBlocks.setBlock(wld, target.x, target.y, target.z, want, NO_BREAK_PARTICLES);
                        }
                        handleTimerPlaced(wld, target);
                    });
                }, 50L, TimeUnit.MILLISECONDS);
                return;
            }
            if (id.contains("BluestoneTimer")) {
                RotationTuple rot = ev.getRotation();
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    wld.execute(() -> {
                        Rotation yaw = rot.yaw();
                        String facing = yaw == Rotation.Ninety ? "BluestoneTimerW"
                                : yaw == Rotation.TwoSeventy ? "BluestoneTimerEW" : "BluestoneTimer";
                        // The tier comes from the placed item's id: an item "BluestoneTimerS3"
                        // placed at yaw Ninety becomes "BluestoneTimerWS3".
                        int timerIndex = timerIndexFromId(id);
                        String want = facing + (timerIndex == 1 ? "" : "S" + timerIndex);
                        BlockType cur = WorldBlocks.getBlockType(wld, target);
                        if (!want.equals(cur != null ? cleanBlockId(cur.getId()) : null)) {
                            WorldBlocks.setBlock(wld, target.x, target.y, target.z, want, NO_BREAK_PARTICLES);
                        }
                        handleTimerPlaced(wld, target);
                    });
                }, 50L, TimeUnit.MILLISECONDS);
                return;
            }
            if (id.contains("BluestoneCounter")) {
                RotationTuple rot = ev.getRotation();
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    wld.execute(() -> {
                        Rotation yaw = rot.yaw();
                        String facing = yaw == Rotation.Ninety ? "BluestoneCounterW"
                                : yaw == Rotation.TwoSeventy ? "BluestoneCounterEW" : "BluestoneCounter";
                        // Same scheme with the C suffix: an item "BluestoneCounterC4" placed at
                        // yaw TwoSeventy becomes "BluestoneCounterEWC4".
                        int counterTarget = counterTargetFromId(id);
                        String want = facing + (counterTarget == 1 ? "" : "C" + counterTarget);
                        BlockType cur = WorldBlocks.getBlockType(wld, target);
                        if (!want.equals(cur != null ? cleanBlockId(cur.getId()) : null)) {
                            WorldBlocks.setBlock(wld, target.x, target.y, target.z, want, NO_BREAK_PARTICLES);
                        }
                        handleCounterPlaced(wld, target);
                    });
                }, 50L, TimeUnit.MILLISECONDS);
                return;
            }
            if (id.contains("BluestoneRepeater")) {
                RotationTuple rot = ev.getRotation();
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    wld.execute(() -> {
                        // Repeaters are swapped only at yaw Ninety or TwoSeventy, and the swap
                        // writes the delay-1 variant; other yaws keep the placed block.
                        Rotation yaw = rot.yaw();
                        if (yaw == Rotation.Ninety) {
                            WorldBlocks.setBlock(wld, target.x, target.y, target.z, "BluestoneRepeaterW", NO_BREAK_PARTICLES);
                        } else if (yaw == Rotation.TwoSeventy) {
                            WorldBlocks.setBlock(wld, target.x, target.y, target.z, "BluestoneRepeaterEW", NO_BREAK_PARTICLES);
                        }
                        handleRepeaterPlaced(wld, target, rot);
                    });
                }, 50L, TimeUnit.MILLISECONDS);
                return;
            }
            if (id.contains("BluestoneStickyPiston")) {
                Vector3i pos = new Vector3i(target.x, target.y, target.z);
                // The look is read now from the placing entity; 50 ms later a steep look swaps in
                // the vertical variant, and the piston joins the engine and the "piston" registry.
                // Plain pistons below follow the same steps.
                int vertical = lookVertical(chunk, idx);
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    wld.execute(() -> {
                        if (vertical > 0) {
                            WorldBlocks.setBlock(wld, pos.x, pos.y, pos.z, "BluestoneStickyPistonUp", NO_BREAK_PARTICLES);
                        } else if (vertical < 0) {
                            WorldBlocks.setBlock(wld, pos.x, pos.y, pos.z, "BluestoneStickyPistonDown", NO_BREAK_PARTICLES);
                        }
                        redRegister(wld, pos);
                        registerAutonomousBlock("piston", wld, pos, "Piston", null);
                    });
                }, 50L, TimeUnit.MILLISECONDS);
                return;
            }
            if (id.contains("BluestonePiston")) {
                Vector3i pos = new Vector3i(target.x, target.y, target.z);
                int vertical = lookVertical(chunk, idx);
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    wld.execute(() -> {
                        if (vertical > 0) {
                            WorldBlocks.setBlock(wld, pos.x, pos.y, pos.z, "BluestonePistonUp", NO_BREAK_PARTICLES);
                        } else if (vertical < 0) {
                            WorldBlocks.setBlock(wld, pos.x, pos.y, pos.z, "BluestonePistonDown", NO_BREAK_PARTICLES);
                        }
                        redRegister(wld, pos);
                        registerAutonomousBlock("piston", wld, pos, "Piston", null);
                    });
                }, 50L, TimeUnit.MILLISECONDS);
                return;
            }
            if (id.contains("BluestoneObserver")) {
                Vector3i pos = new Vector3i(target.x, target.y, target.z);
                // Observers get the same vertical swap but wait 100 ms and register only with the
                // sensors module.
                int vertical = lookVertical(chunk, idx);
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    wld.execute(() -> {
                        if (vertical > 0) {
                            WorldBlocks.setBlock(wld, pos.x, pos.y, pos.z, "BluestoneObserverUp", NO_BREAK_PARTICLES);
                        } else if (vertical < 0) {
                            WorldBlocks.setBlock(wld, pos.x, pos.y, pos.z, "BluestoneObserverDown", NO_BREAK_PARTICLES);
                        }
                        sensors.registerObserver(wld, pos);
                    });
                }, 100L, TimeUnit.MILLISECONDS);
                return;
            }
            if (id.contains("BluestonePowerBlock")) {
                Vector3i pos = new Vector3i(target.x, target.y, target.z);
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    wld.execute(() -> registerPowerBlock(wld, pos));
                }, 50L, TimeUnit.MILLISECONDS);
                return;
            }
            // Other items: doors join the circuit only next to a registered component, and any
            // other block near a component makes the engine re-check that spot. Levers and buttons
            // fall through and are registered 50 ms later.
            if (!id.contains("BluestoneLever") && !id.contains("BluestoneButton")) {
                if (id.contains("Door")) {
                    // native doors join the circuit only when placed next to a registered component
                    Vector3i pos = new Vector3i(target.x, target.y, target.z);
                    HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                        wld.execute(() -> {
                            BlockType bt = WorldBlocks.getBlockType(wld, pos);
                            if (!isNativeDoor(bt)) return;
                            if (doorHasRegisteredNeighbor(wld, pos)) registerDoorCells(wld, pos);
                        });
                    }, 100L, TimeUnit.MILLISECONDS);
                    return;
                }
                // any other block placed near a component may change the circuit
                RedstoneEngine engine = redEngines.get(wld.getName());
                if (engine != null && engine.hasComponentsNear(target)) {
                    Vector3i pos = new Vector3i(target.x, target.y, target.z);
                    HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                        wld.execute(() -> redTouchPlain(wld, pos));
                    }, 50L, TimeUnit.MILLISECONDS);
                }
                return;
            }
            Vector3i pos = new Vector3i(target.x, target.y, target.z);
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                wld.execute(() -> redRegister(wld, pos));
            }, 50L, TimeUnit.MILLISECONDS);
        }
        @Nullable @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
    }

    /** Records the placing player as the owner of a mod block. */
    public class OwnerPlaceBlockSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        public OwnerPlaceBlockSystem() { super(PlaceBlockEvent.class); }
        @Nullable @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Override
        public void handle(int idx, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> buf, @Nonnull PlaceBlockEvent ev) {
            try {
                ItemStack hand = ev.getItemInHand();
                if (hand == null) return;
                String id = hand.getItemId();
                // Only items whose id contains "Bluestone" record an owner, keyed by coordinates
                // without world.
                if (id == null || !id.contains("Bluestone")) return;            // mod blocks only
                PlayerRef who = chunk.getComponent(idx, PlayerRef.getComponentType());
                if (who == null || who.getUuid() == null) return;
                setBlockOwner(new Vector3i(ev.getTargetBlock().x, ev.getTargetBlock().y, ev.getTargetBlock().z), who.getUuid());
            } catch (Exception t) { /* never abort a place */ }
        }
    }

    /** Resolve an auto-crafter or bench to its base block; any other block keeps its own position. */
    Vector3i protectionBasePos(CommandBuffer<EntityStore> buf, Vector3i targetBlock, String id) {
        // Auto-crafters and benches can span several cells, so their owner is looked up at the
        // base block; other ids use the clicked cell.
        Vector3i lookup = new Vector3i(targetBlock.x, targetBlock.y, targetBlock.z);
        if (id == null || !(id.contains("BluestoneAutoCrafter") || id.contains("FenmenexBluestoneBench"))) return lookup;
        try {
            World wld = buf.getExternalData().getWorld();
            if (wld == null) return lookup;
            BlockPosition basePos = WorldBlocks.getBaseBlock(wld,
                new BlockPosition(lookup.x, lookup.y, lookup.z));
            if (basePos == null) return lookup;
            return new Vector3i(basePos.x, basePos.y, basePos.z);
        } catch (Exception t) { return lookup; }
    }

    /** Block damaging a mod block an outsider doesn't own. */
    public class ProtectDamageBlockSystem extends EntityEventSystem<EntityStore, DamageBlockEvent> {
        public ProtectDamageBlockSystem() { super(DamageBlockEvent.class); }
        @Nullable @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Override
        public void handle(int idx, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> buf, @Nonnull DamageBlockEvent ev) {
            // A cancelled damage event keeps an outsider from even wearing the block down.
            try {
                BlockType bt = ev.getBlockType(); if (bt == null) return;
                String id = bt.getId(); if (id == null || !id.contains("Bluestone")) return;
                Vector3i base = protectionBasePos(buf, ev.getTargetBlock(), id);
                if (isBlockProtectedFrom(base, id, chunk, idx)) ev.setCancelled(true);
            } catch (Exception t) { /* never abort */ }
        }
    }

    /** Block breaking a mod block an outsider doesn't own. */
    public class ProtectBreakBlockSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        public ProtectBreakBlockSystem() { super(BreakBlockEvent.class); }
        @Nullable @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Override
        public void handle(int idx, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> buf, @Nonnull BreakBlockEvent ev) {
            try {
                BlockType bt = ev.getBlockType(); if (bt == null) return;
                String id = bt.getId(); if (id == null || !id.contains("Bluestone")) return;
                Vector3i base = protectionBasePos(buf, ev.getTargetBlock(), id);
                // A permitted break also forgets the owner at once.
                if (isBlockProtectedFrom(base, id, chunk, idx)) { ev.setCancelled(true); return; }
                clearBlockOwner(base);                                          // broken: forget its owner
            } catch (Exception t) { /* never abort */ }
        }
    }

    /** Block opening a mod container (ejector, hopper, applicator) an outsider doesn't own. */
    public class ProtectContainerUsePreSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Pre> {
        public ProtectContainerUsePreSystem() { super(UseBlockEvent.Pre.class); }
        @Nullable @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Override
        public void handle(int idx, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> buf, @Nonnull UseBlockEvent.Pre ev) {
            try {
                World wld = buf.getExternalData().getWorld(); if (wld == null) return;
                Vector3i tb = ev.getTargetBlock();
                Vector3i base = new Vector3i(tb.x, tb.y, tb.z);
                BlockType bt = WorldBlocks.getBlockType(wld, base);
                String id = (bt != null) ? bt.getId() : null;
                if (id == null) return;
                // containers an outsider must not open: ejector, hopper, applicator
                boolean ours = id.contains("BluestoneEjector") || id.contains("BluestoneHopper")
                        || id.contains("BluestoneApplicator");
                // Only ejectors, hoppers and applicators are guarded; other containers open
                // freely.
                if (!ours) return;
                if (isBlockProtectedFrom(base, id, chunk, idx)) ev.setCancelled(true);
            } catch (Exception t) { /* never abort */ }
        }
    }

    /** Using a repeater cycles its delay instead of the default interaction. */
    public class RepeaterUsePreSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Pre> {
        public RepeaterUsePreSystem() { super(UseBlockEvent.Pre.class); }
        @Nullable @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Override
        public void handle(int idx, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> buf, @Nonnull UseBlockEvent.Pre ev) {
            try {
                World wld = buf.getExternalData().getWorld(); if (wld == null) return;
                Vector3i tb = ev.getTargetBlock();
                Vector3i pos = new Vector3i(tb.x, tb.y, tb.z);
                BlockType bt = WorldBlocks.getBlockType(wld, pos);
                String id = (bt != null) ? bt.getId() : null;
                if (id == null || !id.contains("Bluestone")) return;
                if (!id.contains("BluestoneRepeater") || id.contains("PistonHead")) return;
                // A protected repeater cancels the use without cycling. Otherwise the normal use
                // is cancelled and the delay cycles on the world thread, passing the current
                // interaction state so the new variant keeps it.
                if (isBlockProtectedFrom(pos, id, chunk, idx)) { ev.setCancelled(true); return; }
                String state = bt.getStateForBlock(bt);
                PlayerRef who = chunk.getComponent(idx, PlayerRef.getComponentType());
                ev.setCancelled(true);
                wld.execute(() -> cycleRepeaterDelay(wld, pos, who, state));
            } catch (Exception t) { /* never abort */ }
        }
    }



    /**
     * Counters follow the repeater flow, cycling their target instead.
     */
    public class CounterUsePreSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Pre> {

        public CounterUsePreSystem() {
            super(UseBlockEvent.Pre.class);
        }

        @Nullable
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

        @Override
        @Nonnull
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull UseBlockEvent.Pre event) {
            try {
                World world = commandBuffer.getExternalData().getWorld();
                if (world == null) return;
                Vector3i pos = new Vector3i(event.getTargetBlock().x, event.getTargetBlock().y, event.getTargetBlock().z);
                BlockType clickedBt = WorldBlocks.getBlockType(world, pos);
                String clickedId = clickedBt != null ? clickedBt.getId() : null;
                if (clickedId != null && clickedId.contains("BluestoneCounter") && !clickedId.contains("PistonHead")) {
                    if (isBlockProtectedFrom(pos, clickedId, chunk, index)) {
                        event.setCancelled(true);
                        return;
                    }
                    String rotation = clickedBt.getStateForBlock(clickedBt);
                    PlayerRef playerRef = chunk.getComponent(index, PlayerRef.getComponentType());
                    event.setCancelled(true);
                    world.execute(() -> cycleCounterTarget(world, pos, playerRef, rotation));
                }
            } catch (Exception e) { }
        }
    }

    /** Cycles a timer's setting when it is used; use of toggle blocks is cancelled. */
    public class TimerUsePreSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Pre> {

        public TimerUsePreSystem() {
            super(UseBlockEvent.Pre.class);
        }

        @Nullable
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

        @Override
        @Nonnull
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull UseBlockEvent.Pre event) {
            // Toggles are never usable by hand; timers cycle their tier like repeaters.
            try {
                World world = commandBuffer.getExternalData().getWorld();
                if (world == null) return;
                Vector3i pos = new Vector3i(event.getTargetBlock().x, event.getTargetBlock().y, event.getTargetBlock().z);
                BlockType clickedBt = WorldBlocks.getBlockType(world, pos);
                String clickedId = clickedBt != null ? clickedBt.getId() : null;
                if (clickedId != null && clickedId.contains("BluestoneToggle")) {
                    event.setCancelled(true);
                    return;
                }
                if (clickedId == null || !clickedId.contains("BluestoneTimer") || clickedId.contains("PistonHead")) return;
                if (isBlockProtectedFrom(pos, clickedId, chunk, index)) {
                    event.setCancelled(true);
                    return;
                }
                String rotation = clickedBt.getStateForBlock(clickedBt);
                PlayerRef playerRef = chunk.getComponent(index, PlayerRef.getComponentType());
                event.setCancelled(true);
                world.execute(() -> cycleTimerSetting(world, pos, playerRef, rotation));
            } catch (Exception e) { }
        }
    }

    /** Cleans up custom Bluestone components when the block is broken. */
    public class BluestoneBreakBlockSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {

        /**
         * Events blocked by ownership are ignored. Signal cells are unregistered 50 ms later;
         * observers, beams and power blocks at once; pistons at once, with the head removed after
         * 50 ms using a direction read now; doors and plain blocks near components are re-checked
         * 50 ms later.
         */
        public BluestoneBreakBlockSystem() {
            super(BreakBlockEvent.class);
        }

        @Nullable
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

        @Override
        @Nonnull
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull BreakBlockEvent event) {
            BlockType bt = event.getBlockType();
            if (bt == null) return;
            String id = bt.getId();
            if (id == null) return;
            Vector3i pos = event.getTargetBlock();
            if (breakIsBlocked(pos, id, chunk, index)) return;
            World world = commandBuffer.getExternalData().getWorld();
            if (world == null) return;

            // Rail removed: invalidate cached rail paths once the block is gone
            if (id.contains("Rail")) {
                if (!id.contains("Kart")) {
                    HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                        railModule.invalidatePaths(world);
                    }, 100L, java.util.concurrent.TimeUnit.MILLISECONDS);
                }
            }

            if (id.contains("BluestoneWire") || id.contains("BluestoneRepeater") || id.contains("BluestoneCounter") || id.contains("BluestoneTimer") || id.contains("BluestoneToggle")) {

                // The delayed task captures its own copy of the position.
                Vector3i bPos = new Vector3i(pos.x, pos.y, pos.z);
                // deferred until the block has been removed
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> unregisterBluestoneComponentAt(world, bPos, id));
                }, 50L, java.util.concurrent.TimeUnit.MILLISECONDS);
            } else if (id.contains("BluestoneLever")) {
                // A lever loses its registry entry at once and its engine registration 50 ms later
                // through handleButtonBreak.
                unregisterAutonomousBlock("lever", pos);
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> handleButtonBreak(world, pos));
                }, 50L, java.util.concurrent.TimeUnit.MILLISECONDS);
            } else if (id.contains("BluestoneButton")) {
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> handleButtonBreak(world, pos));
                }, 50L, java.util.concurrent.TimeUnit.MILLISECONDS);
            } else if (id.contains("BluestoneObserver")) {
                sensors.unregisterObserver(pos);
            } else if (id.contains("BluestoneBeamSensor")) {
                sensors.unregisterBeam(pos);
            } else if (id.contains("BluestonePowerBlock")) {
                unregisterPowerBlock(world, pos);
            } else if ((id.contains("BluestonePiston") || id.contains("BluestoneStickyPiston")) && !id.contains("PistonHead")) {
                // Piston broken: unregister it and remove its head afterwards
                redUnregister(world, pos);
                unregisterAutonomousBlock("piston", pos);
                // The push direction is read before the piston block changes, and the task later
                // removes only a head matching that direction.
                Vector3i headDir = anyPistonDir(world, pos, id);
                Vector3i pistonPos = new Vector3i(pos.x, pos.y, pos.z);
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> removePistonHead(world, pistonPos, headDir, id));
                }, 50L, java.util.concurrent.TimeUnit.MILLISECONDS);
            } else if (isNativeDoor(bt)) {
                // Native door broken: forget the door cells that are gone (this cell and the ones above and below)
                Vector3i cl = new Vector3i(pos.x, pos.y, pos.z);
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        redForgetDoorCellIfGone(world, cl);
                        redForgetDoorCellIfGone(world, new Vector3i(cl.x, cl.y + 1, cl.z));
                        redForgetDoorCellIfGone(world, new Vector3i(cl.x, cl.y - 1, cl.z));
                    });
                }, 50L, java.util.concurrent.TimeUnit.MILLISECONDS);
            } else {
                // Plain block broken next to circuit components: let the engine re-evaluate that spot
                RedstoneEngine engine = redEngines.get(world.getName());
                if (engine != null && engine.hasComponentsNear(pos)) {
                    Vector3i clB = new Vector3i(pos.x, pos.y, pos.z);
                    HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                        world.execute(() -> redTouchPlain(world, clB));
                    }, 50L, java.util.concurrent.TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    /** Cycles the frequency of a pulse generator when it is used. */
    public class PulseUseBlockSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Post> {

        /**
         * A use of a pulse block cycles its frequency 50 ms later; protected pulse blocks ignore
         * the use.
         */
        public PulseUseBlockSystem() {
            super(UseBlockEvent.Post.class);
        }

        @Nullable
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

        @Override
        @Nonnull
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull UseBlockEvent.Post event) {
            BlockType bt = event.getBlockType();
            if (bt == null) return;
            String id = bt.getId();
            if (id == null) return;
            if (!id.contains("BluestonePulse")) return;
            Vector3i pos = event.getTargetBlock();
            World world = commandBuffer.getExternalData().getWorld();
            if (world == null) return;
            if (isBlockProtectedFrom(pos, id, chunk, index)) return;
            PlayerRef playerRef = chunk.getComponent(index, PlayerRef.getComponentType());
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                world.execute(() -> cyclePulseFrequency(world, pos, playerRef));
            }, 50L, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** Handles deferred block-place logic after Hytale commits the block update. */
    public class PulsePlaceBlockSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {

        /**
         * Pulse blocks placed from Up or Down items become the plain pulse id. Comparators become
         * the Up variant when a container is below and the Down variant when one is above, else
         * stay as placed.
         */
        public PulsePlaceBlockSystem() {
            super(PlaceBlockEvent.class);
        }

        @Nullable
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

        @Override
        @Nonnull
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull PlaceBlockEvent event) {
            ItemStack item = event.getItemInHand();
            if (item == null) return;
            String itemId = item.getItemId();
            if (itemId == null) return;
            Vector3i pos = event.getTargetBlock();
            World world = commandBuffer.getExternalData().getWorld();
            if (world == null) return;

            if (itemId.contains("BluestonePulse")) {
                Vector3i bPos = new Vector3i(pos.x, pos.y, pos.z);
                // Up and Down pulse items are replaced by the plain "BluestonePulse" block before
                // the generator is registered.
                boolean needsRotation = itemId.contains("BluestonePulseUp") || itemId.contains("BluestonePulseDown");
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        if (needsRotation) {
                            WorldBlocks.setBlock(world, bPos.x, bPos.y, bPos.z, "BluestonePulse", NO_BREAK_PARTICLES);
                        }
                        registerPulseGenerator(world, bPos);
                    });
                }, 100L, java.util.concurrent.TimeUnit.MILLISECONDS);
            } else if (itemId.contains("BluestoneBeamSensor")) {
                Vector3i bPos = new Vector3i(pos.x, pos.y, pos.z);
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> sensors.registerBeam(world, bPos, false));
                }, 100L, java.util.concurrent.TimeUnit.MILLISECONDS);
            } else if (itemId.contains("BluestoneDaylightSensor")) {
                Vector3i bPos = new Vector3i(pos.x, pos.y, pos.z);
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> sensors.registerDaylightSensor(world, bPos));
                }, 50L, java.util.concurrent.TimeUnit.MILLISECONDS);
            } else if (itemId.contains("BluestoneComparator")) {
                Vector3i bPos = new Vector3i(pos.x, pos.y, pos.z);
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        if (sensors.isContainerAt(world, new Vector3i(bPos.x, bPos.y - 1, bPos.z))) {
                            WorldBlocks.setBlock(world, bPos.x, bPos.y, bPos.z, "BluestoneComparatorUp", NO_BREAK_PARTICLES);
                        } else if (sensors.isContainerAt(world, new Vector3i(bPos.x, bPos.y + 1, bPos.z))) {
                            WorldBlocks.setBlock(world, bPos.x, bPos.y, bPos.z, "BluestoneComparatorDown", NO_BREAK_PARTICLES);
                        }
                        sensors.registerComparator(world, bPos);
                    });
                }, 50L, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
        }
    }

    /** Cleans up custom Bluestone components when the block is broken. */
    public class PulseBreakBlockSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {

        /**
         * Pulse generators and comparators are cleaned up at once, unless ownership blocks the
         * break.
         */
        public PulseBreakBlockSystem() {
            super(BreakBlockEvent.class);
        }

        @Nullable
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

        @Override
        @Nonnull
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull BreakBlockEvent event) {
            BlockType bt = event.getBlockType();
            if (bt == null) return;
            String id = bt.getId();
            if (id == null) return;
            Vector3i pos = event.getTargetBlock();
            if (breakIsBlocked(pos, id, chunk, index)) return;

            if (id.contains("BluestonePulse")) {
                unregisterPulseGenerator(pos);
            } else if (id.contains("BluestoneComparator")) {
                sensors.unregisterComparator(pos);
            }
        }
    }

    /** Orients placed Bluestone torches by the player's vertical look and registers them. */
    public class TorchPlaceBlockSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {

        /**
         * The look is read at placement; 50 ms later a plain torch becomes Up or Down after a
         * steep look, an already vertical id stays, and the torch is persisted and joins the
         * engine.
         */
        public TorchPlaceBlockSystem() {
            super(PlaceBlockEvent.class);
        }

        @Nullable
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

        @Override
        @Nonnull
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull PlaceBlockEvent event) {
            try {
                ItemStack item = event.getItemInHand();
                if (item == null) return;
                String itemId = item.getItemId();
                if (itemId == null) return;
                Vector3i pos = event.getTargetBlock();
                World world = commandBuffer.getExternalData().getWorld();
                if (world == null) return;
                if (!itemId.contains("BluestoneTorch")) return;
                int lookRot = lookVertical(chunk, index);
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        try {
                            BlockType bt = WorldBlocks.getBlockType(world, pos);
                            if (bt == null) return;
                            String id = bt.getId();
                            if (id == null || !id.contains("BluestoneTorch")) return;
                            if (id.contains("BluestoneTorchUp") || id.contains("BluestoneTorchDown")) { }
                            else {
                                String wantedId = null;
                                if (lookRot > 0) {
                                    wantedId = "BluestoneTorchUp";
                                } else if (lookRot < 0) {
                                    wantedId = "BluestoneTorchDown";
                                }
                                if (wantedId != null) {
                                    int wantedIdx = BlockType.getAssetMap().getIndex(wantedId);
                                    // Only a resolvable variant id is swapped in; otherwise the
                                    // placed torch keeps its id.
                                    if (wantedIdx >= 0) {
                                        BlockType wantedBt = BlockType.getAssetMap().getAsset(wantedIdx);
                                        WorldBlocks.setBlock(world, pos.x, pos.y, pos.z, wantedIdx, wantedBt, 0, 0, 0);
                                    }
                                }
                            }
                            registerAutonomousBlock("torch", world, pos, "BluestoneTorch", null);
                            registerTorch(world, pos);
                        } catch (Exception e) { }
                    });
                }, 50L, java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (Exception e) { }
        }
    }

    /** Cleans up custom Bluestone components when the block is broken. */
    public class TorchBreakBlockSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {

        public TorchBreakBlockSystem() {
            super(BreakBlockEvent.class);
        }

        @Nullable
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

        @Override
        @Nonnull
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull BreakBlockEvent event) {
            try {
                BlockType bt = event.getBlockType();
                if (bt == null) return;
                String id = bt.getId();
                if (id == null) return;
                if (!id.contains("BluestoneTorch")) return;
                Vector3i pos = event.getTargetBlock();
                if (breakIsBlocked(pos, id, chunk, index)) return;
                World world = commandBuffer.getExternalData().getWorld();
                if (world == null) return;
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> unregisterTorch(pos, world));
                }, 50L, java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (Exception e) { }
        }
    }

    /** Rotationsindex des Blocks an (x, y, z); 0, wenn der Chunk nicht geladen ist. */
    static int rotationIndexAt(World world, int x, int y, int z) {
        // A null result from WorldBlocks.getChunk gives rotation 0, which the yaw users read as
        // facing north.
        return WorldBlocks.getChunk(world, ChunkUtil.indexChunkFromBlock(x, z)) == null ? 0
                : WorldBlocks.getRotationIndex(world, x, y, z);
    }

    /**
     * Plate removal waits 50 ms and drops the engine component, the scan entry and the registry
     * entry.
     */
    public class PlateBreakBlockSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        public PlateBreakBlockSystem() { super(BreakBlockEvent.class); }

        @Nullable @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Nonnull @Override
        public java.util.Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> cmd, @Nonnull BreakBlockEvent event) {
            try {
                BlockType blockType = event.getBlockType();
                if (blockType == null) return;
                String blockId = blockType.getId();
                if (blockId == null || !blockId.contains("BluestonePressurePlate")) return;

                Vector3i targetBlock = event.getTargetBlock();

                if (breakIsBlocked(targetBlock, blockId, chunk, index)) return;

                World world = cmd.getExternalData().getWorld();
                if (world == null) return;

                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> unregisterPlate(targetBlock, world));
                }, 50, TimeUnit.MILLISECONDS);
            } catch (Exception e) {}
        }
    }

    /**
     * Registration waits 50 ms and checks that the cell really holds a plate, so a placement that
     * did not take leaves no entry.
     */
    public class PlatePlaceBlockSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        public PlatePlaceBlockSystem() { super(PlaceBlockEvent.class); }

        @Nullable @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Nonnull @Override
        public java.util.Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> cmd, @Nonnull PlaceBlockEvent event) {
            try {
                ItemStack itemInHand = event.getItemInHand();
                if (itemInHand == null) return;
                String itemId = itemInHand.getItemId();
                if (itemId == null || !itemId.contains("BluestonePressurePlate")) return;

                Vector3i targetBlock = event.getTargetBlock();
                World world = cmd.getExternalData().getWorld();
                if (world == null) return;

                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        try {
                            BlockType bt = WorldBlocks.getBlockType(world, targetBlock);
                            if (bt == null) return;
                            String btId = bt.getId();
                            if (btId == null || !btId.contains("BluestonePressurePlate")) return;
                            registerAutonomousBlock("pressureplate", world, targetBlock, "BluestonePressurePlate", null);
                            registerPlate(world, targetBlock);
                        } catch (Exception e) {}
                    });
                }, 50, TimeUnit.MILLISECONDS);
            } catch (Exception e) {}
        }
    }

    // ========== LAMP COMPONENT ==========

    public class LampBreakBlockSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        /**
         * 50 ms after the break, a lamp still standing at the cell means it was not removed, and
         * nothing is unregistered.
         */
        public LampBreakBlockSystem() { super(BreakBlockEvent.class); }

        @Nullable @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Nonnull @Override
        public java.util.Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> cmd, @Nonnull BreakBlockEvent event) {
            try {
                BlockType blockType = event.getBlockType();
                if (blockType == null) return;
                String blockId = blockType.getId();
                if (blockId == null || !blockId.contains("BluestoneLamp")) return;

                Vector3i targetBlock = event.getTargetBlock();

                if (breakIsBlocked(targetBlock, blockId, chunk, index)) return;

                World world = cmd.getExternalData().getWorld();
                if (world == null) return;

                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        try {
                            BlockType current = WorldBlocks.getBlockType(world, targetBlock);
                            if (current != null && current.getId() != null && current.getId().contains("BluestoneLamp")) return;
                            unregisterLamp(targetBlock, world);
                        } catch (Exception e) {}
                    });
                }, 50, TimeUnit.MILLISECONDS);
            } catch (Exception e) {}
        }
    }

    /**
     * Same deferred check as plates; a lamp is then persisted and registered, which also syncs a
     * stale on variant.
     */
    public class LampPlaceBlockSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        public LampPlaceBlockSystem() { super(PlaceBlockEvent.class); }

        @Nullable @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Nonnull @Override
        public java.util.Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> cmd, @Nonnull PlaceBlockEvent event) {
            try {
                ItemStack itemInHand = event.getItemInHand();
                if (itemInHand == null) return;
                String itemId = itemInHand.getItemId();
                if (itemId == null || !itemId.contains("BluestoneLamp")) return;

                Vector3i targetBlock = event.getTargetBlock();
                World world = cmd.getExternalData().getWorld();
                if (world == null) return;

                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        try {
                            BlockType bt = WorldBlocks.getBlockType(world, targetBlock);
                            if (bt == null) return;
                            String btId = bt.getId();
                            if (btId == null || !btId.contains("BluestoneLamp")) return;
                            registerAutonomousBlock("lamp", world, targetBlock, "BluestoneLamp", null);
                            registerLamp(world, targetBlock);
                        } catch (Exception e) {}
                    });
                }, 50, TimeUnit.MILLISECONDS);
            } catch (Exception e) {}
        }
    }

    // ========== BOOSTER COMPONENT ==========

    public class BoosterBreakBlockSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        /**
         * Removes the rail part from the engine and the registry and drops the cached rail paths.
         */
        public BoosterBreakBlockSystem() { super(BreakBlockEvent.class); }

        @Nullable @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Nonnull @Override
        public java.util.Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> cmd, @Nonnull BreakBlockEvent event) {
            try {
                BlockType blockType = event.getBlockType();
                if (blockType == null) return;
                String blockId = blockType.getId();
                if (blockId == null || !isRailPartId(blockId)) return;

                Vector3i targetBlock = event.getTargetBlock();

                if (breakIsBlocked(targetBlock, blockId, chunk, index)) return;

                World world = cmd.getExternalData().getWorld();
                if (world == null) return;

                Vector3i unregPos = new Vector3i(targetBlock.x, targetBlock.y, targetBlock.z);
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        try {
                            redUnregister(world, unregPos);
                            removeFromPersistence("railbooster", unregPos);
                            railModule.invalidatePaths(world);
                        } catch (Exception e) {}
                    });
                }, 50, TimeUnit.MILLISECONDS);
            } catch (Exception e) {}
        }
    }

    /**
     * A placed rail part is persisted under "railbooster" with the wide "BluestoneRail" filter,
     * joins the engine, and drops the cached rail paths.
     */
    public class BoosterPlaceBlockSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        public BoosterPlaceBlockSystem() { super(PlaceBlockEvent.class); }

        @Nullable @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Nonnull @Override
        public java.util.Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> cmd, @Nonnull PlaceBlockEvent event) {
            try {
                ItemStack itemInHand = event.getItemInHand();
                if (itemInHand == null) return;
                String itemId = itemInHand.getItemId();
                if (itemId == null || !isRailPartId(itemId)) return;

                Vector3i targetBlock = event.getTargetBlock();
                World world = cmd.getExternalData().getWorld();
                if (world == null) return;

                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        try {
                            BlockType bt = WorldBlocks.getBlockType(world, targetBlock);
                            if (bt == null) return;
                            String btId = bt.getId();
                            if (btId == null || !isRailPartId(btId)) return;
                            // Persistieren wie Lamp/Plate.
                            registerAutonomousBlock("railbooster", world, targetBlock, "BluestoneRail", null);
                            redRegister(world, targetBlock);
                            // Neue Schiene -> zwischengespeicherte Pfade verwerfen.
                            railModule.invalidatePaths(world);
                        } catch (Exception e) {}
                    });
                }, 50, TimeUnit.MILLISECONDS);
            } catch (Exception e) {}
        }
    }

    // ========== BLUESTONE CART ==========

    /** Ersetzt einen platzierten Loren-Block durch eine Lore, sofern er auf einer Schiene steht und die
     *  Zelle frei ist; sonst bekommt der Spieler das Item zurueck. */
    public class CartPlaceBlockSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        /**
         * Only items containing "BluestoneCart" are handled, and the owner UUID is read at
         * placement. 50 ms later the placed block is always cleared; off a rail (the same cell or
         * the one below) or in a cell a cart already holds, the item goes back with a message,
         * otherwise the rail module spawns the cart.
         */
        public CartPlaceBlockSystem() { super(PlaceBlockEvent.class); }

        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Nonnull @Override
        public java.util.Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                @Nonnull CommandBuffer<EntityStore> cmd, @Nonnull PlaceBlockEvent event) {
            try {
                ItemStack itemInHand = event.getItemInHand();
                if (itemInHand == null) return;
                String itemId = itemInHand.getItemId();
                if (itemId == null || !itemId.contains("BluestoneCart")) return;

                Vector3i targetBlock = event.getTargetBlock();
                World world = cmd.getExternalData().getWorld();
                if (world == null) return;
                final Vector3i placePos = new Vector3i(targetBlock.x, targetBlock.y, targetBlock.z);
                final RotationTuple rot = event.getRotation();
                // Besitzer der Lore: UUID des platzierenden Spielers, sonst null.
                final var actRef = chunk.getReferenceTo(index);
                String ownerTmp = null;
                try {
                    var pr = store.getComponent(actRef, PlayerRef.getComponentType());
                    if (pr != null && pr.getUuid() != null) ownerTmp = pr.getUuid().toString();
                } catch (Exception ignored) {}
                final String ownerUuidStr = ownerTmp;

                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        try {
                            BlockType bt = WorldBlocks.getBlockType(world, placePos);
                            String btId = bt != null ? bt.getId() : null;
                            if (btId == null || !btId.contains("BluestoneCart")) return; // Platzierung scheiterte — keine Lore spawnen
                            // Lore nur auf einer Schiene oder direkt darueber.
                            boolean onRail = railModule.isRailAt(world, placePos.x, placePos.y, placePos.z);
                            // A rail one cell below also counts, so a cart can be placed directly
                            // above a rail.
                            boolean onSlope = railModule.isRailAt(world, placePos.x, placePos.y - 1, placePos.z);
                            // Der platzierte Block wird immer entfernt; die Lore entsteht ueber das RailModule.
                            WorldBlocks.setBlock(world, placePos.x, placePos.y, placePos.z, "Empty", NO_BREAK_PARTICLES);
                            // The owner record of the cleared cell is dropped, since the cart is
                            // not a block.
                            clearBlockOwner(placePos);
                            if (!onRail && !onSlope) {
                                // Nicht auf Schienen → Lore zurückgeben.
                                try {
                                    if (actRef != null && actRef.isValid()) {
                                        Player.giveItem(itemInHand.withQuantity(1), actRef, store);
                                    }
                                } catch (Exception ignored) {}
                                try {
                                    PlayerRef pr = store.getComponent(actRef, PlayerRef.getComponentType());
                                    if (pr != null) pr.sendMessage(Message.raw(
                                        "Loren lassen sich nur auf Schienen platzieren."));
                                } catch (Exception ignored) {}
                                return;
                            }
                            // Zelle schon von einer Lore belegt? -> Item zurueck.
                            if (railModule.cartOccupiesPlaceCell(world, placePos)) {
                                try {
                                    if (actRef != null && actRef.isValid()) {
                                        Player.giveItem(itemInHand.withQuantity(1), actRef, store);
                                    }
                                } catch (Exception ignored) {}
                                try {
                                    PlayerRef pr = store.getComponent(actRef, PlayerRef.getComponentType());
                                    if (pr != null) pr.sendMessage(Message.raw("Hier steht schon eine Lore."));
                                } catch (Exception ignored) {}
                                return;
                            }
                            // Blickrichtung aus der Platzier-Rotation ableiten.
                            float yaw = 0f;
                            try {
                                Vector3i dir = getDirectionVector(rot.yaw());
                                yaw = (float) Math.atan2(-dir.x, -dir.z);
                            } catch (Exception ignored) {}
                            railModule.onCartPlaced(world, placePos, yaw, RailModule.cartTypeFromItemId(btId), ownerUuidStr);
                        } catch (Exception ignored) {}
                    });
                }, 50, TimeUnit.MILLISECONDS);
            } catch (Exception e) {}
        }
    }

    /** Werkzeug-Spezifikation, mit der das Item den Block abbauen kann, oder null. */
    static ItemToolSpec specPowerDamageBlock(Item item, BlockType type, ItemTool tool) {
        // No block, gathering, breaking config or gather type gives null, and weapons and builder
        // tools give null. With a tool, the first spec of the same gather type counts only if its
        // quality reaches the block's quality; without a tool, the default spec of the gather type
        // is checked the same way.
        if (type == null) return null;
        BlockGathering gathering = type.getGathering();
        if (gathering == null) return null;
        BlockBreakingDropType breaking = gathering.getBreaking();
        if (breaking == null) return null;
        String gatherType = breaking.getGatherType();
        if (gatherType == null) return null;
        if (item != null && (item.getWeapon() != null || item.getBuilderTool() != null)) return null;
        int quality = breaking.getQuality();
        if (tool != null) {
            ItemToolSpec[] specs = tool.getSpecs();
            if (specs == null) return null;
            for (ItemToolSpec spec : specs) {
                if (Objects.equals(spec.getGatherType(), gatherType)) {
                    return spec.getQuality() < quality ? null : spec;
                }
            }
            return null;
        }
        // Ohne Werkzeug: Standard-Spezifikation des Gather-Typs.
        ItemToolSpec asset = ItemToolSpec.getAssetMap().getAsset(gatherType);
        if (asset != null && asset.getQuality() < quality) return null;
        return asset;
    }

    /** Haltbarkeitsverlust pro Treffer des Items auf diesen Block. */
    static double durabilityUse(Item item, BlockType type) {
        // Soft or gatherless blocks cost nothing, as does an item without a tool. A tool without
        // loss lists uses the item's default loss; otherwise the first list naming the block
        // index, or a block set containing the block, decides, with the default as fallback. An
        // unknown block id throws.
        if (type == null) return 0.0;
        BlockGathering gathering = type.getGathering();
        if (gathering != null && !gathering.isSoft()) {
            if (item.getTool() == null) return 0.0;
            ItemTool.DurabilityLossBlockTypes[] lossTypes = item.getTool().getDurabilityLossBlockTypes();
            if (lossTypes == null) return item.getDurabilityLossOnHit();
            String blockId = type.getId();
            int blockIndex = BlockType.getAssetMap().getIndex(blockId);
            if (blockIndex == Integer.MIN_VALUE) {
                throw new IllegalArgumentException("Unknown block type: " + blockId);
            }
            BlockSetModule blockSets = BlockSetModule.getInstance();
            for (ItemTool.DurabilityLossBlockTypes lossType : lossTypes) {
                int[] blockTypeIndexes = lossType.getBlockTypeIndexes();
                if (blockTypeIndexes != null) {
                    for (int idx : blockTypeIndexes) {
                        if (idx == blockIndex) return lossType.getDurabilityLossOnHit();
                    }
                }
                int[] blockSetIndexes = lossType.getBlockSetIndexes();
                if (blockSetIndexes != null) {
                    for (int setIdx : blockSetIndexes) {
                        if (blockSets.blockInSet(setIdx, blockId)) return lossType.getDurabilityLossOnHit();
                    }
                }
            }
            return item.getDurabilityLossOnHit();
        }
        return 0.0;
    }
}
