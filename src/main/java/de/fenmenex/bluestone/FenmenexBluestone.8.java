package de.fenmenex.bluestone;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.joml.Vector3i;

public class FenmenexBluestone extends JavaPlugin {

    // Timer tiers in seconds; tier n (1-based) uses TIMER_SECONDS[n - 1].
    static final int[]  TIMER_SECONDS     = {15, 30, 45, 60, 120, 180, 300, 600};

    // Pulse periods in ms; the index one past the end means "off".
    static final long[] PULSE_FREQUENCIES = {500, 1000, 1500, 2000, 2500, 3000};

    final SensorModule sensors = new SensorModule(this);

    // Pulse tracking: posKey -> pulse state
    final ConcurrentHashMap<String, PulseData> activePulseGenerators = new ConcurrentHashMap<>();
    // posKey -> frequencyIndex
    final ConcurrentHashMap<String, Integer> frequencyMap = new ConcurrentHashMap<>();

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
            isCurrentlyOn = false;
            tickCounter = 0;
        }
    }

    // Block-owner map: posKey -> UUID of the player who placed the block.
    final ConcurrentHashMap<String, UUID> blockOwnerMap = new ConcurrentHashMap<>();

    // World name -> redstone engine
    final ConcurrentHashMap<String, RedstoneEngine> redEngines = new ConcurrentHashMap<>();

    /**
     * Advances the timer at 'pos' to its next tier by swapping the block variant,
     * keeping the rotation and the interaction state, and reports the new duration.
     */
    void cycleTimerSetting(World world, Vector3i pos, PlayerRef player, String interName) {
        try {
            BlockType bt = BlockAccess.getBlockType(world, pos);
            String blockId = bt != null ? bt.getId() : null;
            if (blockId == null || !blockId.contains("BluestoneTimer") || blockId.contains("PistonHead")) return;
            // A current tier of 8 wraps to 1, since 8 % 8 + 1 = 1. A tier of 3 becomes 4, which is
            // 60 s.
            int newTier = (timerIndexFromId(blockId) % TIMER_SECONDS.length) + 1;   // 1..8
            String orientBase = timerOrientationBaseId(blockId);
            // Tier 1 is the bare orientation base id; other tiers append "S<n>", so tier 5 is base
            // + "S5".
            String newBlockId = orientBase + (newTier == 1 ? "" : "S" + newTier);
            int nidx = BlockType.getAssetMap().getIndex(newBlockId);
            // Integer.MIN_VALUE is taken as the asset map's "no such id" result.
            if (nidx == Integer.MIN_VALUE) return;   // variant not registered -> no change
            BlockType nbt = (BlockType) (Object) BlockType.getAssetMap().getAsset(nidx);
            // The rotation is read before the block is replaced, so the new variant keeps the old
            // facing.
            int rot = rotationIndexAt(world, pos.x, pos.y, pos.z);
            BlockAccess.setBlock(world, pos.x, pos.y, pos.z, nidx, nbt, rot, 0, 4);
            // The interaction state is applied after setBlock so it is set on the new variant.
            // Null, empty and "default" are not written.
            if (interName != null && !interName.isEmpty() && !interName.equals("default")) {
                try { BlockAccess.setBlockInteractionState(world, pos, nbt, interName); } catch (Exception ignored2) {}
            }
            // Uses get rather than redEngineFor, so a world without an engine gets no engine
            // created here.
            RedstoneEngine cre = redEngines.get(world.getName());
            if (cre != null) cre.markDirty(pos);
            int sec = TIMER_SECONDS[newTier - 1];
            if (player != null) {
                // 120 shows as "Timer: 120 s (2 min)" and 45 as "Timer: 45 s". Every tier of 60 s
                // or more is a whole minute, so the extra seconds part never appears with this
                // table.
                player.sendMessage(Message.raw("Timer: " + sec + " s"
                        + (sec >= 60 ? " (" + (sec / 60) + " min" + (sec % 60 != 0 ? " " + (sec % 60) + " s" : "") + ")" : "")));
            }
        } catch (Exception ignored) {}
    }

    /** Restores a counter's stored count ("count=<n>") into the engine. */
    void restoreCounterCount(World world, Vector3i pos) {
        try {
            String v = getBlockData("signalreset", pos);
            if (v == null || !v.startsWith("count=")) return;
            // A value that does not parse throws into the outer catch, and the count is left
            // unseeded.
            int count = Integer.parseInt(v.substring("count=".length()).trim());
            redEngineFor(world).seedCounterCount(pos, count);
        } catch (Exception ignored) {}
    }

    /**
     * Same swap as the timer, but cycling counter targets 1..6 with the suffix "C<n>"; a target of
     * 6 wraps to 1.
     */
    void cycleCounterTarget(World world, Vector3i pos, PlayerRef player, String interName) {
        try {
            BlockType bt = BlockAccess.getBlockType(world, pos);
            String blockId = bt != null ? bt.getId() : null;
            if (blockId == null || !blockId.contains("BluestoneCounter") || blockId.contains("PistonHead")) return;
            int newN = (counterTargetFromId(blockId) % 6) + 1;   // 1..6
            String orient = counterOrientationBaseId(blockId);
            String newBlockId = orient + (newN == 1 ? "" : "C" + newN);
            int nidx = BlockType.getAssetMap().getIndex(newBlockId);
            if (nidx == Integer.MIN_VALUE) return;
            BlockType nbt = (BlockType) (Object) BlockType.getAssetMap().getAsset(nidx);
            int rot = rotationIndexAt(world, pos.x, pos.y, pos.z);
            BlockAccess.setBlock(world, pos.x, pos.y, pos.z, nidx, nbt, rot, 0, 4);
            if (interName != null && !interName.isEmpty() && !interName.equals("default")) {
                try { BlockAccess.setBlockInteractionState(world, pos, nbt, interName); } catch (Exception ignored2) {}
            }
            RedstoneEngine cre = redEngines.get(world.getName());
            if (cre != null) cre.markDirty(pos);
            if (player != null) player.sendMessage(Message.raw("Counter target: " + newN
                    + (newN == 1 ? " pulse (direct)" : " pulses")));
        } catch (Exception ignored) {}
    }

    /**
     * Same swap cycling delays 1..4 with the suffix "D<n>"; a delay of 4 wraps to 1.
     */
    void cycleRepeaterDelay(World world, Vector3i pos, PlayerRef player, String interName) {
        try {
            BlockType bt = BlockAccess.getBlockType(world, pos);
            String blockId = bt != null ? bt.getId() : null;
            if (blockId == null || !blockId.contains("BluestoneRepeater") || blockId.contains("PistonHead")) return;
            int newDelay = (repeaterDelayFromId(blockId) % 4) + 1;   // 1..4
            String orientBase = repeaterOrientationBaseId(blockId);
            String newBlockId = orientBase + (newDelay == 1 ? "" : "D" + newDelay);
            int nidx = BlockType.getAssetMap().getIndex(newBlockId);
            if (nidx == Integer.MIN_VALUE) return;
            BlockType nbt = (BlockType) (Object) BlockType.getAssetMap().getAsset(nidx);
            int rot = rotationIndexAt(world, pos.x, pos.y, pos.z);
            BlockAccess.setBlock(world, pos.x, pos.y, pos.z, nidx, nbt, rot, 0, 4);
            if (interName != null && !interName.isEmpty() && !interName.equals("default")) {
                try { BlockAccess.setBlockInteractionState(world, pos, nbt, interName); } catch (Exception ignored2) {}
            }
            RedstoneEngine cre = redEngines.get(world.getName());
            if (cre != null) cre.markDirty(pos);
            // Each delay tick is shown as 100 ms, so a delay of 3 reads "(0.3s)".
            if (player != null) player.sendMessage(Message.raw("Repeater delay: " + newDelay
                    + (newDelay == 1 ? " tick" : " ticks") + " (0." + newDelay + "s)"));
        } catch (Exception ignored) {}
    }

    void handleButtonBreak(World world, Vector3i pos) {
        // A broken button must stop acting as a power source in the engine.
        redUnregister(world, pos);
    }

    /**
     * Drops the lever from persistence unless it is still a lever in the
     * Pressed (on) state.
     */
    void reactivateLever(World world, Vector3i pos) {
        BlockType bt = BlockAccess.getBlockType(world, pos);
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
        BlockType bt = BlockAccess.getBlockType(world, pos);
        if (bt == null) return;
        String id = bt.getId();
        if (id == null || !id.contains("BluestoneButton")) return;
        String st = bt.getStateForBlock(bt);
        // Only a Pressed or Open button is reset, so a button already in its default state gets no
        // write.
        if (st == null || (!st.contains("Pressed") && !st.contains("Open"))) return;
        BlockAccess.setBlockInteractionState(world, pos, bt, "default");
    }

    // ==========================================================================
    //  PULSE GENERATOR API
    // ==========================================================================

    /**
     * Register a pulse block for autonomous pulse generation, starting at frequency index 0.
     */
    void registerPulseGenerator(World world, Vector3i pos) {
        redRegister(world, pos);
        String key = posKey(pos);
        // redRegister runs before this check, so registering again re-registers with the engine
        // but keeps the current frequency and phase.
        if (activePulseGenerators.containsKey(key)) return;

        // The stored data is the frequency index as a string, the same format cyclePulseFrequency
        // writes.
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
        if (activePulseGenerators.isEmpty()) return;
        String worldName = world.getName();
        for (PulseData pd : activePulseGenerators.values()) {
            // One map holds generators of all worlds, so each world's tick handles only its own.
            if (!worldName.equals(pd.world.getName())) continue;
            // A generator in a chunk not in memory is skipped and keeps its tickCounter.
            if (!chunkInMemory(world, pd.pos.x, pd.pos.z)) continue;
            // Switched off: turn the block off once and stay off until the frequency is cycled again.
            if (pd.frequencyIndex >= PULSE_FREQUENCIES.length) {
                // Switching off needs a nearby audience. Otherwise isCurrentlyOn stays true and
                // the switch-off is retried on a later tick.
                if (pd.isCurrentlyOn && audienceNear(pd.world, pd.pos)) {
                    BlockType bt = BlockAccess.getBlockType(world, pd.pos);
                    if (bt != null) { try { BlockAccess.setBlockInteractionState(world, pd.pos, bt, "CloseDoorOut"); } catch (Exception ig) {} }
                    pd.isCurrentlyOn = false;
                }
                pd.tickCounter = 0; // stay in "Off" state
                continue;
            }
            // Converts the period to 100 ms ticks, with a floor of 2 so there is always an on tick
            // and an off tick. For example 500 ms gives 5 ticks, 1500 ms gives 15 and 3000 ms
            // gives 30.
            int period = Math.max(2, (int)(PULSE_FREQUENCIES[pd.frequencyIndex] / 100)); // ms -> ticks
            // For 500 ms (5 ticks) the block switches off at t = 2. For 2000 ms (20 ticks) it
            // switches off at t = 4, because the cap keeps the on phase at most 4 ticks.
            int fallT  = Math.max(1, Math.min(4, period / 2));                           // off after half the period, 1..4 ticks
            int t = pd.tickCounter;
            // Pauseregel: ohne Mitspieler in Reichweite erst
            // gar nicht tickeln — die Phase startet bei der Rückkehr neu.
            if (t == 0 && !pd.isCurrentlyOn && !audienceNear(pd.world, pd.pos)) continue;
            // The counter advances only after the pause check, so a paused generator keeps waiting
            // at t = 0 and starts a fresh phase. A pulse that is already on is not paused, so it
            // still reaches its off tick.
            pd.tickCounter = (t + 1) % period;
            // The block is checked only at the start of a phase. Removing it from
            // activePulseGenerators while iterating is allowed, because ConcurrentHashMap
            // iterators do not throw ConcurrentModificationException.
            if (t == 0) {
                BlockType bt = BlockAccess.getBlockType(world, pd.pos);
                if (bt != null && bt.getId() != null && bt.getId().contains("BluestonePulse")) {
                    pd.isCurrentlyOn = true;
                    setBlockActive(world, pd.pos, bt);
                    engine.pulseSource(pd.pos);
                } else {
                    // Block broken or replaced — unregister
                    unregisterPulseGenerator(pd.pos);
                }
            } else if (t == fallT && pd.isCurrentlyOn) {
                BlockType bt = BlockAccess.getBlockType(world, pd.pos);
                if (bt != null) { try { BlockAccess.setBlockInteractionState(world, pd.pos, bt, "CloseDoorOut"); } catch (Exception ig) {} }
                pd.isCurrentlyOn = false;
            }
        }
    }

    /**
     * Cycle the frequency of a pulse block to the next setting.
     * Frequency indices: 0-5 = active settings, 6 = off.
     */
    void cyclePulseFrequency(World world, Vector3i pos) { cyclePulseFrequency(world, pos, null); }

    void cyclePulseFrequency(World world, Vector3i pos, PlayerRef player) {
        String key = posKey(pos);
        PulseData pd = activePulseGenerators.get(key);
        if (pd == null) return;
        // There are 7 states in total: 0..5 are periods and 6 is off. For example 5 goes to 6
        // (off) and 6 wraps to 0.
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
                // One decimal place is enough because every period is a multiple of 100 ms. 1500
                // shows as "1.5 s" and 500 as "0.5 s".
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
    static final Vector3i[] DIR5 = { // 4 = below
        new Vector3i(0, 0, -1), new Vector3i(1, 0, 0), new Vector3i(0, 0, 1),
        new Vector3i(-1, 0, 0), new Vector3i(0, -1, 0)
    };
    /**
     * Maps a direction index to its opposite: 0↔2, 1↔3, 4↔5.
     */
    static final int[] OPP_DIR = {2, 3, 0, 1, 5, 4};

    // Pipe filters: posKey -> filter entries
    final Map<String, String[]> pipeFilters = new ConcurrentHashMap<>();
    static final String FILTER_FILE = "plugins/FenmenexBluestone/pipe_filters.txt";

    /** Wire shape from the block's state: 'P<mask>' powered, 'C<mask>' unpowered. */
    static int wireMaskFromState(String s) {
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
        if (s == null) return false;
        // The mask check stops other states starting with 'P' from counting as powered. "Pressed"
        // fails to parse and falls through to the "Open" test.
        if (s.charAt(0) == 'P' && wireMaskFromState(s) >= 0) return true;
        return s.contains("Open");
    }

    /** Builds the wire state from the connection mask and level.
     *  Mask 0 unpowered = 'default'. */
    static String wireStateFor(int mask, boolean powered) {
        if (powered) return "P" + mask;
        // Unpowered with no connections is written as "default", not "C0".
        return mask == 0 ? "default" : "C" + mask;
    }

    /** Whether the block at 'nb' connects to the wire at 'pos'. */
    boolean wireConnectsTo(World world, Vector3i pos, Vector3i nb) {
        // A neighbour in a chunk not in memory counts as unconnected.
        if (!chunkInMemory(world, nb.x, nb.z)) return false;
        BlockType bt = BlockAccess.getBlockType(world, nb);
        if (bt == null) return false;
        String id = bt.getId();
        if (id == null) return false;

        // Ids such as "BluestonePistonHead" also contain "BluestonePiston", so they are excluded
        // before the generic list can match them.
        if (id.contains("PistonHead")) return false;

        // Directed components: connect only at the front or the back.
        if (id.contains("BluestoneRepeater")) {
            Vector3i fwd = getRepeaterForwardVector(world, nb);
            if (fwd == null) return false;
            Vector3i front = getRepeaterFrontPosition(world, nb);
            // A directed component connects only if 'pos' is its front cell or the cell directly
            // behind it. A repeater at (5,0,5) with fwd (1,0,0) connects to a wire at (4,0,5) from
            // behind.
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
            // A beam sensor connects only at the cell opposite its face direction.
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
        int m = 0;
        // The bits are N=1, E=2, S=4, W=8, U=16 and D=32, so a wire joined to its north and east
        // neighbours has mask 3.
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
        try {
            if (!chunkInMemory(world, pos.x, pos.z)) return;
            BlockType bt = BlockAccess.getBlockType(world, pos);
            if (bt == null) return;
            String id = bt.getId();
            if (id == null || !id.contains("BluestoneWire")) return;
            String cur = bt.getStateForBlock(bt);
            // Only the shape changes; the power level is taken from the current state.
            String next = wireStateFor(computeWireMask(world, pos), isWirePoweredState(cur));
            // A null state is compared as "default", so an unpowered wire with mask 0 gets no
            // write.
            if (!next.equals(cur == null ? "default" : cur)) {
                BlockAccess.setBlockInteractionState(world, pos, bt, next);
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
        try {
            File file = new File("plugins/FenmenexBluestone/block_owners.properties");
            if (!file.exists()) return;
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(file)) {
                props.load(in);
            }
            // Entries are added to blockOwnerMap without clearing it first, so loading twice
            // merges the entries.
            for (String key : props.stringPropertyNames()) {
                try {
                    // A malformed UUID throws IllegalArgumentException, and the inner catch skips
                    // only that entry.
                    blockOwnerMap.put(key, UUID.fromString(props.getProperty(key)));
                } catch (Exception ignored2) {}
            }
        } catch (Exception ignored) {}
    }
}
