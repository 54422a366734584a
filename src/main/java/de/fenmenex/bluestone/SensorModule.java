/*
 * Runs the plugin's sensor blocks: observers, comparators, daylight sensors and paired beam
 * sensors. Each kind has register and unregister methods that keep one data record per position in
 * a map on the plugin, keyed by posKey. Update or scan methods re-read the world and switch the
 * block's interaction state when the reading changes. Observers compare a string snapshot of the
 * block they face and send timed pulses through the plugin's red engine; comparators and daylight
 * sensors turn container fill or light into a 0–15 level; beam sensors pair with an opposing
 * sensor and detect entities in the gap. Delayed work is scheduled on
 * HytaleServer.SCHEDULED_EXECUTOR and then run on the world through world.execute, and observer
 * callbacks compare a captured generation counter to detect a removed or replaced record.
 */
package de.fenmenex.bluestone;

import com.hypixel.hytale.builtin.adventure.farming.config.stages.BlockStateFarmingStageData;
import com.hypixel.hytale.builtin.adventure.farming.config.stages.BlockTypeFarmingStageData;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.DebugShape;
import com.hypixel.hytale.protocol.Opacity;
import com.hypixel.hytale.protocol.packets.player.DisplayDebug;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.farming.FarmingStageData;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkLightData;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector3i;

/**
 * Holds no state of its own beyond the plugin reference. Every sensor record it reads or writes
 * lives in the plugin's maps: activeObservers, activeComparators, activeDaylightSensors,
 * activeBeams and beamViewerCache.
 */
final class SensorModule {
    private final FenmenexBluestone plugin;

    SensorModule(FenmenexBluestone plugin) {
        this.plugin = plugin;
    }

    /**
     * Up and Down variants are recognised by id substring and watch straight up or down whatever
     * their rotation. Any other observer turns the yaw of its rotation index into a direction
     * through the plugin and negates it, so it watches the cell opposite its yaw direction.
     */
    Vector3i getObserverFaceDirection(World world, String blockId, Vector3i pos) {
        if (blockId.contains("BluestoneObserverUp")) return new Vector3i(0, 1, 0);
        if (blockId.contains("BluestoneObserverDown")) return new Vector3i(0, -1, 0);
        RotationTuple rot = RotationTuple.get(FenmenexBluestone.rotationIndexAt(world, pos.x, pos.y, pos.z));
        Vector3i yawDir = this.plugin.getDirectionVector(rot.yaw());
        return new Vector3i(-yawDir.x, -yawDir.y, -yawDir.z);
    }

    /**
     * The output is the exact opposite of the watched face, so an observer emits out of its back
     * and never into the cell it watches.
     */
    Vector3i getObserverOutputDirection(World world, String blockId, Vector3i pos) {
        Vector3i face = this.getObserverFaceDirection(world, blockId, pos);
        return new Vector3i(-face.x, -face.y, -face.z);
    }

    /**
     * Event-driven path for observers, called with the cells that just changed. An observer reacts
     * only if one changed cell is exactly the cell it faces. A change on any other adjacent side
     * is ignored. Changes that pass the checks are spread out in time using nextSlotMs.
     */
    void observerCheckCells(World world, Vector3i ... changed) {
        // Returning early skips the world name lookup and the loop when no observer is registered.
        if (this.plugin.activeObservers.isEmpty()) return;
        if (world == null) return;
        String wn = world.getName();
        for (FenmenexBluestone.ObserverData obs : this.plugin.activeObservers.values()) {
            // Each observer has its own try, so a failure for one record is swallowed and the loop
            // goes on with the next.
            try {
                // Records are matched to the world by name, and a record with a null world is
                // skipped.
                if (obs.world == null || !wn.equals(obs.world.getName())) continue;
                boolean checkOrigin = false;
                for (Vector3i c : changed) {
                    // Manhattan distance 1 is a quick pre-filter for face neighbours. An observer
                    // at (5,10,5) and a change at (5,11,5) give 1 and pass. A diagonal change at
                    // (6,11,5) gives 2 and is skipped. The exact facing cell is checked below.
                    if (c == null || Math.abs(c.x - obs.pos.x) + Math.abs(c.y - obs.pos.y) + Math.abs(c.z - obs.pos.z) != 1) continue;
                    checkOrigin = true;
                    break;
                }
                if (!checkOrigin) continue;
                BlockType blockType = WorldBlocks.getBlockType(world, obs.pos);
                // The record may outlive its block. It is skipped here but left in the map;
                // scanObserver removes it.
                if (blockType == null || blockType.getId() == null || !blockType.getId().contains("BluestoneObserver")) continue;
                String blockId = blockType.getId();
                Vector3i face = this.getObserverFaceDirection(world, blockId, obs.pos);
                int targetX = obs.pos.x + face.x;
                int targetY = obs.pos.y + face.y;
                int targetZ = obs.pos.z + face.z;
                boolean listenCheck = false;
                for (Vector3i c : changed) {
                    if (c == null || c.x != targetX || c.y != targetY || c.z != targetZ) continue;
                    listenCheck = true;
                    break;
                }
                if (!listenCheck) continue;
                String currentSnap = this.getBlockSnapshot(world, new Vector3i(targetX, targetY, targetZ));
                // Only a real change of block id or state counts. Rewriting the same block with
                // the same state gives an equal snapshot and no pulse.
                if (currentSnap.equals(obs.lastBlockSnapshot)) continue;
                obs.lastBlockSnapshot = currentSnap;
                // The new snapshot is persisted so that a later registerObserver with
                // preserveSnapshot can compare against it.
                this.plugin.updateBlockData("observer", obs.pos, currentSnap);
                long now = System.currentTimeMillis();
                // slot is the earliest time this change may fire. It is now if the observer's next
                // slot has passed, otherwise nextSlotMs. Each change then pushes nextSlotMs one
                // gap further. With gap G and an idle observer, a change at t fires at once. A
                // second change at t+10 gets slot t+G, a delay of G-10, and nextSlotMs becomes
                // t+2G.
                long slot = Math.max(now, obs.nextSlotMs);
                obs.nextSlotMs = slot + FenmenexBluestone.OBSERVER_BURST_GAP_MS;
                // Fires at once only when its slot is now and no pulse is running. A busy observer
                // takes the scheduled path even when its slot is now, and then waits at least 50
                // ms.
                if (slot <= now && !obs.isActive) {
                    obs.isActive = true;
                    this.activateObserver(world, obs.pos, blockId, obs);
                    continue;
                }
                // The callback drops out if unregisterObserver has bumped the generation, or if
                // registerObserver has put a new record under the same key.
                final long gen = obs.generation;
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> world.execute(() -> {
                    if (obs.generation != gen) return;
                    if (this.plugin.activeObservers.get(FenmenexBluestone.posKey(obs.pos)) != obs) return;
                    BlockType bt = WorldBlocks.getBlockType(world, obs.pos);
                    if (bt == null || bt.getId() == null || !bt.getId().contains("BluestoneObserver")) return;
                    // When a pulse is still running at the slot time, only the red engine source
                    // is pulsed again. The block state is not toggled a second time, so the
                    // running activation's own toggle back is not disturbed.
                    if (obs.isActive) {
                        this.plugin.redEngineFor(world).pulseSource(obs.pos);
                    } else {
                        obs.isActive = true;
                        this.activateObserver(world, obs.pos, bt.getId(), obs);
                    }
                }), Math.max(slot - now, 50L), TimeUnit.MILLISECONDS);
            }
            catch (Throwable throwable) {}
        }
    }

    /**
     * Builds "<id>:<state>", with "default" when the type reports no state. For example, an id X
     * in state On gives "X:On". A missing type or id gives the literal marker "null".
     * snapshotBlockId parses this format back into an id.
     */
    String getBlockSnapshot(World world, Vector3i pos) {
        var baseType = WorldBlocks.getBlockType(world, pos);
        if (baseType == null) return "null";
        String baseId = baseType.getId();
        if (baseId == null) return "null";
        String state = baseType.getStateForBlock(baseType);
        return baseId + ":" + (state != null ? state : "default");
    }

    void registerObserver(World world, Vector3i pos) {
        // With preserveSnapshot false, no persisted snapshot is read, so registration never fires
        // a catch-up pulse.
        this.registerObserver(world, pos, false);
    }

    /**
     * Always builds a fresh ObserverData and replaces any record under the key. Callbacks captured
     * by the old record then fail their identity check. The target's current snapshot becomes the
     * baseline, so the block already there does not trigger. With preserveSnapshot, a persisted
     * snapshot that differs from the current one schedules one delayed catch-up activation.
     */
    void registerObserver(World world, Vector3i pos, boolean preserveSnapshot) {
        // redRegister runs before the block lookup, so it happens even when this method then
        // returns because the type or id is null.
        this.plugin.redRegister(world, pos);
        String key = FenmenexBluestone.posKey(pos);
        BlockType blockType = WorldBlocks.getBlockType(world, pos);
        if (blockType == null) return;
        String blockId = blockType.getId();
        if (blockId == null) return;
        Vector3i face = this.getObserverFaceDirection(world, blockId, pos);
        String targetSnapshot = this.getBlockSnapshot(world, new Vector3i(pos.x + face.x, pos.y + face.y, pos.z + face.z));
        // The prior value is read before registerAutonomousBlock is called with the current
        // snapshot.
        String priorPersisted = preserveSnapshot ? this.plugin.getBlockData("observer", pos) : null;
        FenmenexBluestone.ObserverData obs = new FenmenexBluestone.ObserverData(world, pos, targetSnapshot);
        this.plugin.activeObservers.put(key, obs);
        this.plugin.registerAutonomousBlock("observer", world, pos, "BluestoneObserver", null, targetSnapshot);
        // A prior value of "null" means the target was absent or unreadable then, and it never
        // causes a catch-up pulse.
        if (priorPersisted != null && !priorPersisted.equals(targetSnapshot) && !"null".equals(priorPersisted)) {
            // The pulse count is fixed now, from the prior snapshot to the current one. For a crop
            // that grew two stages in between it is 2, and for any other change it is 1.
            int pulses = this.farmingStagePulses(priorPersisted, targetSnapshot);
            final long gen = obs.generation;
            // The catch-up runs after OBSERVER_RESTORE_PULSE_DELAY_MS. It is dropped if the record
            // was replaced or unregistered, is already pulsing, or its chunk is not loaded, or if
            // the block is no longer an observer. The blockId captured at registration is passed
            // on.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> world.execute(() -> {
                if (obs.generation != gen) return;
                if (this.plugin.activeObservers.get(FenmenexBluestone.posKey(pos)) != obs) return;
                if (obs.isActive) return;
                if (!this.plugin.isChunkLoaded(world, pos)) return;
                BlockType now = WorldBlocks.getBlockType(world, pos);
                if (now == null || now.getId() == null || !now.getId().contains("BluestoneObserver")) return;
                obs.isActive = true;
                this.activateObserver(world, pos, blockId, obs, pulses);
            }), FenmenexBluestone.OBSERVER_RESTORE_PULSE_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The generation is bumped before the record is removed, so any callback still scheduled for
     * it sees a mismatch and does nothing. With no record, only redUnregister runs and
     * unregisterAutonomousBlock is not called.
     */
    void unregisterObserver(Vector3i pos) {
        this.plugin.redUnregister(pos);
        String key = FenmenexBluestone.posKey(pos);
        FenmenexBluestone.ObserverData data = this.plugin.activeObservers.get(key);
        if (data != null) {
            data.generation++;
            this.plugin.activeObservers.remove(key);
            this.plugin.unregisterAutonomousBlock("observer", pos);
        }
    }

    /**
     * Polling path. It does nothing while a pulse is running or the plugin reports the cell as not
     * awake. A record whose block is no longer an observer is removed from the map and from
     * persistence. A changed target fires as many pulses as farmingStagePulses gives.
     */
    void scanObserver(FenmenexBluestone.ObserverData data) {
        if (data.isActive) return;
        if (!this.plugin.cellAwake(data.world, data.pos)) return;
        try {
            BlockType blockType = WorldBlocks.getBlockType(data.world, data.pos);
            if (blockType == null || blockType.getId() == null || !blockType.getId().contains("BluestoneObserver")) {
                this.plugin.activeObservers.remove(FenmenexBluestone.posKey(data.pos));
                this.plugin.removeFromPersistence("observer", data.pos);
                return;
            }
            String blockId = blockType.getId();
            Vector3i face = this.getObserverFaceDirection(data.world, blockId, data.pos);
            Vector3i targetPos = new Vector3i(data.pos.x + face.x, data.pos.y + face.y, data.pos.z + face.z);
            String currentSnapshot = this.getBlockSnapshot(data.world, targetPos);
            if (!currentSnapshot.equals(data.lastBlockSnapshot)) {
                // The pulse count must be computed from the old snapshot before the next line
                // overwrites it.
                int pulses = this.farmingStagePulses(data.lastBlockSnapshot, currentSnapshot);
                data.lastBlockSnapshot = currentSnapshot;
                this.plugin.updateBlockData("observer", data.pos, currentSnapshot);
                data.isActive = true;
                this.activateObserver(data.world, data.pos, blockId, data, pulses);
            }
        }
        catch (Throwable throwable) {
        }
    }

    void activateObserver(World world, Vector3i pos, String blockId, FenmenexBluestone.ObserverData data) {
        // A plain activation is a single pulse.
        this.activateObserver(world, pos, blockId, data, 1);
    }

    /**
     * One pulse toggles the block state, pulses the red engine source, and toggles the state again
     * after OBSERVER_PULSE_MS. With more pulses left, it waits the rest of the gap and calls
     * itself with pulses-1, so pulses start OBSERVER_BURST_GAP_MS apart. With pulse length P and
     * gap G, three pulses start at 0, G and 2G, and isActive clears at 2G+P. A pulse count of 0 or
     * less acts like 1.
     */
    void activateObserver(World world, Vector3i pos, String blockId, FenmenexBluestone.ObserverData data, int pulses) {
        // The generation is captured at the start of each pulse; the chained step compares against
        // it.
        long gen = data.generation;
        // Pushes nextSlotMs to at least one gap after this pulse starts, so observerCheckCells
        // queues any new change behind it.
        data.nextSlotMs = Math.max(data.nextSlotMs, System.currentTimeMillis() + FenmenexBluestone.OBSERVER_BURST_GAP_MS);
        BlockType blockType = WorldBlocks.getBlockType(world, pos);
        if (blockType != null) this.plugin.toggleBlockState(world, pos, blockType);
        this.plugin.redEngineFor(world).pulseSource(pos);
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> world.execute(() -> {
            BlockType bt = WorldBlocks.getBlockType(world, pos);
            if (bt != null) this.plugin.toggleBlockState(world, pos, bt);
            // After the last pulse, clearing isActive lets scanObserver and the immediate path in
            // observerCheckCells fire again.
            if (pulses <= 1) {
                data.isActive = false;
                return;
            }
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> world.execute(() -> {
                // A replaced or unregistered record ends the burst, and isActive is still cleared
                // so the record is not left marked busy.
                if (data.generation != gen || this.plugin.activeObservers.get(FenmenexBluestone.posKey(pos)) != data) {
                    data.isActive = false;
                    return;
                }
                BlockType cur = WorldBlocks.getBlockType(world, pos);
                if (cur != null && cur.getId() != null && cur.getId().contains("BluestoneObserver")) {
                    this.activateObserver(world, pos, blockId, data, pulses - 1);
                } else {
                    data.isActive = false;
                }
            }), FenmenexBluestone.OBSERVER_BURST_GAP_MS - FenmenexBluestone.OBSERVER_PULSE_MS, TimeUnit.MILLISECONDS);
        }), FenmenexBluestone.OBSERVER_PULSE_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Builds a map from each stage-set name of the new block's farming config to an array of block
     * ids, one per stage. A state stage is resolved through getBlockKeyForState and a block stage
     * gives its block id. Other stage kinds leave a null slot. observerPulseCount then measures
     * the distance. Missing data or any exception gives 1.
     */
    int farmingStagePulses(String oldSnap, String newSnap) {
        try {
            if (oldSnap == null || newSnap == null) return 1;
            String oldId = SensorModule.snapshotBlockId(oldSnap);
            String newId = SensorModule.snapshotBlockId(newSnap);
            if (oldId == null || newId == null) return 1;
            // The crop is found from the new id only, so both ids must be stages in that crop's
            // config to count.
            BlockType base = this.farmingBaseFor(newId);
            if (base == null || base.getFarming() == null || base.getFarming().getStages() == null) return 1;
            HashMap<String, String[]> stages = new HashMap<>();
            for (Map.Entry<String, FarmingStageData[]> st : base.getFarming().getStages().entrySet()) {
                FarmingStageData[] src = st.getValue();
                if (src == null) continue;
                String[] ids = new String[src.length];
                for (int i = 0; i < src.length; ++i) {
                    Object entry = src[i];
                    if (entry instanceof BlockStateFarmingStageData) {
                        String name = ((BlockStateFarmingStageData)entry).getState();
                        ids[i] = name == null ? null : base.getBlockKeyForState(name);
                        continue;
                    }
                    if (!(entry instanceof BlockTypeFarmingStageData)) continue;
                    ids[i] = ((BlockTypeFarmingStageData)entry).getBlock();
                }
                stages.put(st.getKey(), ids);
            }
            return SensorModule.observerPulseCount(stages, oldId, newId);
        }
        catch (Throwable t) {
            return 1;
        }
    }

    // number of farming stages between the two block ids (capped at 16), 1 if they are not stages of one crop
    static int observerPulseCount(Map<String, String[]> stagesByBlock, String oldId, String newId) {
        // The first stage set, in map order, that holds the old id before the new id decides the
        // result, using the first index of each. With stages [A,B,C,D], old A and new C give
        // indexes 0 and 2, so 2 pulses. Old C and new A go backwards, that set is skipped, and the
        // answer falls back to 1.
        if (stagesByBlock == null || oldId == null || newId == null) return 1;
        if (oldId.equals(newId)) return 1;
        for (String[] ids : stagesByBlock.values()) {
            if (ids == null) continue;
            int oi = -1;
            int ni = -1;
            for (int i = 0; i < ids.length; ++i) {
                if (ids[i] == null) continue;
                if (oi < 0 && ids[i].equals(oldId)) {
                    oi = i;
                }
                // Only the first index of newId is kept. Equal ids never reach this loop because
                // they return 1 above.
                if (ni >= 0 || !ids[i].equals(newId)) continue;
                ni = i;
            }
            // A stage that went backwards or did not move in this set does not count, and the next
            // set is tried.
            if (oi < 0 || ni <= oi) continue;
            return Math.min(FenmenexBluestone.OBSERVER_BURST_MAX, ni - oi);
        }
        return 1;
    }

    static String snapshotBlockId(String snap) {
        // The last colon is used, so an id that itself contains ':' keeps its prefix.
        // "X:default" gives "X". The plain "null" marker gives null.
        int colon = snap.lastIndexOf(':');
        // With no colon the whole string is taken as the id. A leading colon, as in ":x", gives an
        // empty id and so null.
        String id = colon < 0 ? snap : snap.substring(0, colon);
        if (id.isEmpty() || "null".equals(id)) return null;
        return id;
    }

    /**
     * An id whose own asset has farming config is returned directly. Otherwise a leading "*" is
     * dropped and the id is cut at "_State_Definitions_" to find a base asset. For example,
     * "*Crop_State_Definitions_Ripe" looks up "Crop". A missing marker, or one at position 0,
     * gives null. Any exception also gives null.
     */
    BlockType farmingBaseFor(String id) {
        try {
            BlockType direct = BlockType.getAssetMap().getAsset(id);
            if (direct != null && direct.getFarming() != null) return direct;
            String base = id.startsWith("*") ? id.substring(1) : id;
            int cut = base.indexOf("_State_Definitions_");
            if (cut <= 0) return null;
            BlockType stateBase = BlockType.getAssetMap().getAsset(base.substring(0, cut));
            return stateBase != null && stateBase.getFarming() != null ? stateBase : null;
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * redRegister always runs, but a comparator already in the map is not registered twice. The
     * first updateComparator call sets the initial state at once instead of waiting for the next
     * poll.
     */
    void registerComparator(World world, Vector3i pos) {
        this.plugin.redRegister(world, pos);
        String key = FenmenexBluestone.posKey(pos);
        if (this.plugin.activeComparators.containsKey(key)) return;
        this.plugin.registerAutonomousBlock("comparator", world, pos, "BluestoneComparator", null);
        FenmenexBluestone.ComparatorData data = new FenmenexBluestone.ComparatorData(world, pos);
        this.plugin.activeComparators.put(key, data);
        this.updateComparator(data);
    }

    /**
     * unregisterAutonomousBlock runs even when no record exists, so persistence is cleared for
     * stray entries too.
     */
    void unregisterComparator(Vector3i pos) {
        this.plugin.redUnregister(pos);
        String key = FenmenexBluestone.posKey(pos);
        FenmenexBluestone.ComparatorData data = this.plugin.activeComparators.get(key);
        if (data != null) {
            data.generation++;
            this.plugin.activeComparators.remove(key);
        }
        this.plugin.unregisterAutonomousBlock("comparator", pos);
    }

    /**
     * Same pattern as the comparator: register once, then measure at once so the block shows the
     * right state from the start.
     */
    void registerDaylightSensor(World world, Vector3i pos) {
        this.plugin.redRegister(world, pos);
        String key = FenmenexBluestone.posKey(pos);
        if (this.plugin.activeDaylightSensors.containsKey(key)) return;
        this.plugin.registerAutonomousBlock("daylight", world, pos, "BluestoneDaylightSensor", null);
        FenmenexBluestone.DaylightData data = new FenmenexBluestone.DaylightData(world, pos);
        this.plugin.activeDaylightSensors.put(key, data);
        this.updateDaylightSensor(data);
    }

    void unregisterDaylightSensor(Vector3i pos) {
        this.plugin.redUnregister(pos);
        this.plugin.activeDaylightSensors.remove(FenmenexBluestone.posKey(pos));
        this.plugin.unregisterAutonomousBlock("daylight", pos);
    }

    /**
     * Measures at the cell above the sensor. It returns 0 when a solid, opaque block that is not
     * empty or air sits there. It returns -1 when the chunk, block chunk or section is unavailable
     * or anything throws. Otherwise it returns the larger of the block light and the sky light
     * scaled by the sun factor, clamped to 0–15. For example, sky 15 with sun 0.4 gives
     * round(6.0)=6, and block light 3 leaves 6.
     */
    int measureDaylight(World world, Vector3i pos) {
        try {
            int cx = pos.x;
            int cz = pos.z;
            int skyY = pos.y + 1;
            BlockType above = WorldBlocks.getBlockType(world, new Vector3i(cx, skyY, cz));
            // A transparent or non-solid block above falls through to the light reading instead of
            // giving 0.
            if (above != null && above.getId() != null && !above.getId().isEmpty() && !above.getId().contains("Empty") && !above.getId().contains("Air") && above.getOpacity() == Opacity.Solid) {
                return 0;
            }
            Ref chunkRef = world.getChunkStore().getChunkReference(ChunkUtil.indexChunkFromBlock(cx, cz));
            if (chunkRef == null || !chunkRef.isValid()) return -1;
            BlockChunk blockChunk = world.getChunkStore().getStore().getComponent(chunkRef, BlockChunk.getComponentType());
            if (blockChunk == null) return -1;
            BlockSection section = WorldBlocks.sectionAtBlockY(world, chunkRef, skyY);
            if (section == null) return -1;
            short packed = section.getGlobalLight().getLightRaw(cx, skyY, cz);
            // Channels 0–2 are combined by max as block light, and channel 3 is read as sky light.
            int block = Math.max(ChunkLightData.getLightValue(packed, 0), Math.max(ChunkLightData.getLightValue(packed, 1), ChunkLightData.getLightValue(packed, 2)));
            byte sky = ChunkLightData.getLightValue(packed, 3);
            double sun = 1.0;
            try {
                // If the time resource cannot be read, sun stays 1.0 and sky light counts in full.
                sun = world.getEntityStore().getStore().getResource(WorldTimeResource.getResourceType()).getSunlightFactor();
            }
            catch (Exception exception) {
            }
            int effectiveSky = (int)Math.round((double)sky * sun);
            int level = Math.max(block, effectiveSky);
            return Math.max(0, Math.min(15, level));
        }
        catch (Exception e) {
            return -1;
        }
    }

    /**
     * A reading of -1 is ignored and lastLevel is kept. The block state changes only when the
     * level crosses zero, while every level change marks the red engine dirty. For example, 0→5
     * sets "On", 5→9 only marks dirty, and 9→0 sets "default". A sensor whose block is gone is
     * unregistered.
     */
    void updateDaylightSensor(FenmenexBluestone.DaylightData data) {
        if (!this.plugin.cellAwake(data.world, data.pos)) return;
        try {
            BlockType block = WorldBlocks.getBlockType(data.world, data.pos);
            if (block == null || block.getId() == null || !block.getId().contains("BluestoneDaylightSensor")) {
                this.unregisterDaylightSensor(data.pos);
                return;
            }
            int level = this.measureDaylight(data.world, data.pos);
            if (level < 0) return;
            if (level == data.lastLevel) return;
            // Compares on/off rather than raw levels, so only a move between 0 and a positive
            // level switches the state.
            boolean crossing = (level > 0) != (data.lastLevel > 0);
            data.lastLevel = level;
            if (crossing) {
                try {
                    WorldBlocks.setBlockInteractionState(data.world, data.pos, block, level > 0 ? "On" : "default");
                }
                catch (Exception exception) {
                }
            }
            try {
                this.plugin.redEngineFor(data.world).markDirty(data.pos);
            }
            catch (Exception exception) {
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * Horizontal only: the yaw direction is negated and y is forced to 0. Any failure falls back
     * to (0,0,1).
     */
    Vector3i getBeamFaceDirection(World world, Vector3i pos) {
        try {
            int rotIdx = FenmenexBluestone.rotationIndexAt(world, pos.x, pos.y, pos.z);
            RotationTuple rot = RotationTuple.get(rotIdx);
            Vector3i dir = this.plugin.getDirectionVector(rot.yaw());
            return new Vector3i(-dir.x, 0, -dir.z);
        }
        catch (Exception e) {
            return new Vector3i(0, 0, 1);
        }
    }

    /**
     * Gives "peer=none" or a form such as "peer=1,64,-3", which beamParsePeer reads back.
     */
    static String beamPeerString(Vector3i peer) {
        return peer == null ? "peer=none" : "peer=" + peer.x + "," + peer.y + "," + peer.z;
    }

    /**
     * A null string, a missing prefix, a string ending in "none", a count other than three, or a
     * part that is not an integer all give null.
     */
    static Vector3i beamParsePeer(String s) {
        try {
            if (s == null || !s.startsWith("peer=") || s.endsWith("none")) return null;
            String[] a = s.substring(5).split(",");
            if (a.length != 3) return null;
            return new Vector3i(Integer.parseInt(a[0].trim()), Integer.parseInt(a[1].trim()), Integer.parseInt(a[2].trim()));
        }
        catch (Exception e) {
            return null;
        }
    }

    static boolean samePos(Vector3i a, Vector3i b) {
        // Null on either side counts as different.
        return a != null && b != null && a.x == b.x && a.y == b.y && a.z == b.z;
    }

    /**
     * Only runs for actual beam sensor blocks. An existing record is reused and its in-memory peer
     * kept. When preserve is set and the record has no peer, the persisted peer is restored.
     * lastLineCheck is set to 0 so the next scan rechecks the line. The active and humming flags
     * are cleared and any lit visual is reset before pairing is tried.
     */
    void registerBeam(World world, Vector3i pos, boolean preserve) {
        try {
            BlockType block = WorldBlocks.getBlockType(world, pos);
            if (block == null || block.getId() == null || !block.getId().contains("BluestoneBeamSensor")) return;
            this.plugin.redRegister(world, pos);
            String key = FenmenexBluestone.posKey(pos);
            FenmenexBluestone.BeamData data = this.plugin.activeBeams.get(key);
            if (data == null) {
                data = new FenmenexBluestone.BeamData(world, pos);
                this.plugin.activeBeams.put(key, data);
            }
            data.dir = this.getBeamFaceDirection(world, pos);
            String persisted = preserve ? this.plugin.getBlockData("beam", pos) : null;
            if (data.peer == null) data.peer = SensorModule.beamParsePeer(persisted);
            data.lastLineCheck = 0L;
            this.plugin.registerAutonomousBlock("beam", world, pos, "BluestoneBeamSensor", null, SensorModule.beamPeerString(data.peer));
            String st = block.getStateForBlock(block);
            data.isActive = false;
            data.humming = false;
            // A block left showing Active or Beam is reset so its visual matches the cleared
            // flags.
            if (st != null && (st.contains("Active") || st.contains("Beam"))) {
                this.setBeamBlockState(world, pos, "default");
            }
            this.tryPairBeam(data);
        }
        catch (Exception exception) {
        }
    }

    /**
     * If the partner still points back at this position, it is unlinked too, so it goes dark and
     * persists "peer=none". A partner that already links elsewhere is left alone.
     */
    void unregisterBeam(Vector3i pos) {
        this.plugin.redUnregister(pos);
        String key = FenmenexBluestone.posKey(pos);
        FenmenexBluestone.BeamData data = this.plugin.activeBeams.remove(key);
        this.plugin.unregisterAutonomousBlock("beam", pos);
        if (data == null || data.peer == null) return;
        FenmenexBluestone.BeamData peerData = this.plugin.activeBeams.get(FenmenexBluestone.posKey(data.peer));
        if (peerData != null && SensorModule.samePos(peerData.peer, pos)) {
            this.beamUnlink(peerData);
        }
    }

    /**
     * Clears the link, forces a line recheck, and persists "peer=none". Only a sensor that was lit
     * gets its block reset to default. That reset runs 50 ms later on the world thread.
     */
    void beamUnlink(FenmenexBluestone.BeamData p) {
        p.peer = null;
        p.lineClear = false;
        p.lastLineCheck = 0L;
        this.plugin.updateBlockData("beam", p.pos, SensorModule.beamPeerString(null));
        if (!p.isActive && !p.humming) return;
        p.isActive = false;
        p.humming = false;
        final World w = p.world;
        final Vector3i pos = p.pos;
        try {
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> w.execute(() -> this.setBeamBlockState(w, pos, "default")), 50L, TimeUnit.MILLISECONDS);
        }
        catch (Exception exception) {
        }
    }

    /**
     * Walks 1 to BEAM_MAX_RANGE cells along the facing direction at the same y. Other blocks do
     * not stop the walk; beamLineClear checks the line separately. The first beam sensor found
     * decides the result: it is linked if it faces back, otherwise the search ends. An unloaded
     * chunk returns false at once and keeps any existing peer. Otherwise a failed search unlinks
     * an existing peer. lastPairTry is stamped first, so scanBeam retries at most every 2000 ms.
     */
    boolean tryPairBeam(FenmenexBluestone.BeamData data) {
        data.lastPairTry = System.currentTimeMillis();
        World world = data.world;
        Vector3i dir = data.dir;
        // A missing or vertical direction cannot pair.
        if (dir == null || dir.x == 0 && dir.z == 0) return false;
        for (int i = 1; i <= FenmenexBluestone.BEAM_MAX_RANGE; ++i) {
            int x = data.pos.x + dir.x * i;
            int z = data.pos.z + dir.z * i;
            Vector3i bp = new Vector3i(x, data.pos.y, z);
            if (!this.plugin.isChunkLoaded(world, bp)) return false;
            BlockType blk = WorldBlocks.getBlockType(world, bp);
            if (blk == null || blk.getId() == null || !blk.getId().contains("BluestoneBeamSensor")) continue;
            Vector3i candFace = this.getBeamFaceDirection(world, bp);
            // A sensor that does not face back blocks the search, so a matching sensor further
            // along is never reached.
            if (candFace.x != -dir.x || candFace.z != -dir.z) break;
            this.beamLink(data, bp);
            return true;
        }
        if (data.peer != null) {
            this.beamUnlink(data);
        }
        return false;
    }

    /**
     * Links p and the sensor at otherPos both ways. An unregistered partner gets a record with the
     * opposite direction, is redRegistered, and is persisted with p as its peer. Each side's
     * previous partner is unlinked only if it still points back. Both sides are then linked,
     * forced to recheck the line, and persisted.
     */
    void beamLink(FenmenexBluestone.BeamData p, Vector3i otherPos) {
        World world = p.world;
        FenmenexBluestone.BeamData q = this.plugin.activeBeams.get(FenmenexBluestone.posKey(otherPos));
        if (q == null) {
            q = new FenmenexBluestone.BeamData(world, otherPos);
            q.dir = new Vector3i(-p.dir.x, 0, -p.dir.z);
            this.plugin.activeBeams.put(FenmenexBluestone.posKey(otherPos), q);
            this.plugin.redRegister(world, otherPos);
            this.plugin.registerAutonomousBlock("beam", world, otherPos, "BluestoneBeamSensor", null, SensorModule.beamPeerString(p.pos));
        }
        if (p.peer != null && !SensorModule.samePos(p.peer, otherPos)) {
            FenmenexBluestone.BeamData old = this.plugin.activeBeams.get(FenmenexBluestone.posKey(p.peer));
            if (old != null && SensorModule.samePos(old.peer, p.pos)) {
                this.beamUnlink(old);
            }
        }
        if (q.peer != null && !SensorModule.samePos(q.peer, p.pos)) {
            FenmenexBluestone.BeamData old = this.plugin.activeBeams.get(FenmenexBluestone.posKey(q.peer));
            if (old != null && SensorModule.samePos(old.peer, otherPos)) {
                this.beamUnlink(old);
            }
        }
        // The peers are stored as new Vector3i objects, not the caller's objects.
        p.peer = new Vector3i(otherPos.x, otherPos.y, otherPos.z);
        q.peer = new Vector3i(p.pos.x, p.pos.y, p.pos.z);
        p.lastLineCheck = 0L;
        q.lastLineCheck = 0L;
        this.plugin.updateBlockData("beam", p.pos, SensorModule.beamPeerString(p.peer));
        this.plugin.updateBlockData("beam", q.pos, SensorModule.beamPeerString(q.peer));
    }

    // the sensor with the lower x (then z) drives the state of the pair
    static boolean beamIsPrimary(FenmenexBluestone.BeamData p) {
        // Pairs always lie on one horizontal line at the same y, so x or z differ and exactly one
        // side is primary. For sensors at (3,y,8) and (3,y,2), x is equal and the one at z=2 is
        // primary. Only the primary does the line and entity checks for both.
        if (p.peer == null) return false;
        return p.pos.x < p.peer.x || p.pos.x == p.peer.x && p.pos.z < p.peer.z;
    }

    /**
     * Per-tick scan. An unpaired sensor retries pairing at most every 2000 ms and shows default.
     * Only the primary goes on. The line test is limited to once per BEAM_LINE_RECHECK_MS and
     * stored in lineClear. The entity test runs on every scan and sets the pair to Active on a
     * hit, otherwise Beam. The beam is drawn every BEAM_DRAW_EVERY scans.
     */
    void scanBeam(FenmenexBluestone.BeamData data) {
        try {
            if (!this.plugin.cellAwake(data.world, data.pos)) return;
            BlockType block = WorldBlocks.getBlockType(data.world, data.pos);
            if (block == null || block.getId() == null || !block.getId().contains("BluestoneBeamSensor")) {
                this.unregisterBeam(data.pos);
                return;
            }
            long now = System.currentTimeMillis();
            if (data.peer == null) {
                if (now - data.lastPairTry >= 2000L) this.tryPairBeam(data);
                if (data.peer == null) {
                    this.setBeamPairState(data, "default");
                    return;
                }
            }
            if (!SensorModule.beamIsPrimary(data)) return;
            if (now - data.lastLineCheck >= FenmenexBluestone.BEAM_LINE_RECHECK_MS) {
                data.lastLineCheck = now;
                data.lineClear = this.beamLineClear(data);
                // beamLineClear may have unlinked the pair, which leaves peer null.
                if (data.peer == null) return;
            }
            if (!data.lineClear) {
                this.setBeamPairState(data, "default");
                return;
            }
            boolean entityHit = this.beamHasEntity(data);
            if (entityHit) {
                // Drawing is held back until BEAM_HIDE_MS after the last hit.
                data.hideUntil = now + FenmenexBluestone.BEAM_HIDE_MS;
                this.setBeamPairState(data, "Active");
            } else {
                this.setBeamPairState(data, "Beam");
            }
            if (++data.drawTick >= FenmenexBluestone.BEAM_DRAW_EVERY) {
                data.drawTick = 0;
                if (now >= data.hideUntil) this.drawBeam(data);
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * The peer must be loaded, still a beam sensor, and still facing back; if it is not a sensor
     * or faces elsewhere, the pair is unlinked. An unloaded peer only returns false. Cells
     * strictly between must all be Empty material, and a null block type counts as clear. For
     * sensors at x=0 and x=4 the span is 4 and s=1..3 is checked. Adjacent sensors, with span 1,
     * never count as clear.
     */
    boolean beamLineClear(FenmenexBluestone.BeamData data) {
        World world = data.world;
        Vector3i pos = data.pos;
        Vector3i peer = data.peer;
        if (peer == null || data.dir == null) return false;
        if (!this.plugin.isChunkLoaded(world, peer)) return false;
        BlockType pb = WorldBlocks.getBlockType(world, peer);
        if (pb == null || pb.getId() == null || !pb.getId().contains("BluestoneBeamSensor")) {
            this.beamUnlink(data);
            return false;
        }
        Vector3i peerFace = this.getBeamFaceDirection(world, peer);
        if (peerFace.x != -data.dir.x || peerFace.z != -data.dir.z) {
            this.beamUnlink(data);
            return false;
        }
        int span = Math.abs(peer.x - pos.x) + Math.abs(peer.z - pos.z);
        if (span < 2) return false;
        int s = 1;
        while (s < span) {
            int sx = pos.x + data.dir.x * s;
            int sz = pos.z + data.dir.z * s;
            BlockType blk = WorldBlocks.getBlockType(world, new Vector3i(sx, pos.y, sz));
            if (blk != null && blk.getMaterial() != BlockMaterial.Empty) {
                return false;
            }
            ++s;
        }
        return true;
    }

    /**
     * Builds a search box around the gap, padded 1.5 sideways, from 3 below to 1 above the beam
     * height. Players are tested first and then other entities. Any exception counts as no hit.
     */
    boolean beamHasEntity(FenmenexBluestone.BeamData data) {
        Vector3i pos = data.pos;
        Vector3i peer = data.peer;
        Vector3i dir = data.dir;
        double y = (double)pos.y + 0.5;
        // The gap cells lie between min+1 and max in world units. Sensors at x=0 and x=4 give
        // loX=1 and hiX=4.
        double loX = (double)Math.min(pos.x, peer.x) + 1.0;
        double hiX = (double)Math.max(pos.x, peer.x);
        double loZ = (double)Math.min(pos.z, peer.z) + 1.0;
        double hiZ = (double)Math.max(pos.z, peer.z);
        double midX = (double)pos.x + 0.5;
        double midZ = (double)pos.z + 0.5;
        try {
            Store<EntityStore> store = data.world.getEntityStore().getStore();
            // Along the beam axis the box runs from lo-1.5 to hi+1.5. Across it, it is centred on
            // this sensor's cell centre.
            Vector3d min = new Vector3d((dir.x != 0 ? loX : midX) - 1.5, y - 3.0, (dir.z != 0 ? loZ : midZ) - 1.5);
            Vector3d max = new Vector3d((dir.x != 0 ? hiX : midX) + 1.5, y + 1.0, (dir.z != 0 ? hiZ : midZ) + 1.5);
            if (this.beamBoxHit(store, EntityModule.get().getPlayerSpatialResourceType(), min, max, dir, loX, hiX, loZ, hiZ, midX, midZ, y)) {
                return true;
            }
            return this.beamBoxHit(store, EntityModule.get().getEntitySpatialResourceType(), min, max, dir, loX, hiX, loZ, hiZ, midX, midZ, y);
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Collects candidates into the thread-local list and loops over a copy. Each valid entity with
     * a transform gets a world-space box from its BoundingBox component. Without one, a 0.3 by 0.3
     * by 0.3 box at its feet is used. The first entity that passes the beam tests makes this
     * return true.
     */
    boolean beamBoxHit(Store<EntityStore> store, Object resType, Vector3d min, Vector3d max, Vector3i dir, double loX, double hiX, double loZ, double hiZ, double midX, double midZ, double y) {
        try {
            SpatialResource<Ref<EntityStore>, EntityStore> spatial = store.getResource((ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>>)resType);
            if (spatial == null) return false;
            List<Ref<EntityStore>> refs = SpatialResource.getThreadLocalReferenceList();
            spatial.getSpatialStructure().collectBox(min, max, refs);
            if (refs.isEmpty()) return false;
            for (Ref ref : new ArrayList<Ref<EntityStore>>(refs)) {
                double minX;
                double maxX;
                double minY;
                double maxY;
                double minZ;
                double maxZ;
                if (ref == null || !ref.isValid()) continue;
                TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
                if (tc == null) continue;
                Vector3d p = tc.getPosition();
                BoundingBox bboxComp = store.getComponent(ref, BoundingBox.getComponentType());
                Box box = bboxComp != null ? bboxComp.getBoundingBox() : null;
                // A box with no positive height is treated as missing and the small fallback box
                // is used.
                if (box != null && box.max.y > box.min.y) {
                    minX = p.x + box.min.x;
                    maxX = p.x + box.max.x;
                    minY = p.y + box.min.y;
                    maxY = p.y + box.max.y;
                    minZ = p.z + box.min.z;
                    maxZ = p.z + box.max.z;
                } else {
                    minX = p.x - 0.15;
                    maxX = p.x + 0.15;
                    minY = p.y;
                    maxY = p.y + 0.3;
                    minZ = p.z - 0.15;
                    maxZ = p.z + 0.15;
                }
                // A hit needs the entity to span the beam height, contain the beam's centre line
                // on the cross axis, and overlap [loX, hiX] along the beam.
                if (y < minY || y > maxY) continue;
                // Beam along x: the entity must contain midZ and overlap [loX, hiX] on x.
                // Otherwise the same test runs with the axes swapped.
                if (dir.x != 0) {
                    if (midZ < minZ || midZ > maxZ) continue;
                    if (maxX < loX || minX > hiX) continue;
                    return true;
                }
                if (midX < minX || midX > maxX) continue;
                if (maxZ < loZ || minZ > hiZ) continue;
                return true;
            }
            return false;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Does nothing when the primary's flags already match. "Active" sets isActive, "Beam" sets
     * humming, and "default" clears both. Both records get the flags and both blocks get the
     * state. The peer's block is written even when its record is missing.
     */
    void setBeamPairState(FenmenexBluestone.BeamData primary, String state) {
        boolean wantActive = "Active".equals(state);
        boolean wantBeam = "Beam".equals(state);
        if (primary.isActive == wantActive && primary.humming == wantBeam) return;
        primary.isActive = wantActive;
        primary.humming = wantBeam;
        this.setBeamBlockState(primary.world, primary.pos, state);
        if (primary.peer == null) return;
        FenmenexBluestone.BeamData peer = this.plugin.activeBeams.get(FenmenexBluestone.posKey(primary.peer));
        if (peer != null) {
            peer.isActive = wantActive;
            peer.humming = wantBeam;
        }
        this.setBeamBlockState(primary.world, primary.peer, state);
    }

    /**
     * The current state is reduced by substring to Active, Beam or default, and it is written only
     * when it differs. The red engine is marked dirty every time a beam block is found here.
     */
    void setBeamBlockState(World world, Vector3i pos, String state) {
        try {
            if (!this.plugin.isChunkLoaded(world, pos)) return;
            BlockType block = WorldBlocks.getBlockType(world, pos);
            if (block == null || block.getId() == null || !block.getId().contains("BluestoneBeamSensor")) return;
            String st = block.getStateForBlock(block);
            String cur = st == null || st.isEmpty() ? "default" : (st.contains("Active") ? "Active" : (st.contains("Beam") ? "Beam" : "default"));
            if (!cur.equals(state)) {
                WorldBlocks.setBlockInteractionState(world, pos, block, state);
            }
            this.plugin.redEngineFor(world).markDirty(pos);
        }
        catch (Exception exception) {
        }
    }

    /**
     * Player positions are cached per world for 200 ms as [PlayerRef, x, z] entries, with x and z
     * boxed as Double. If the query fails, the empty or partial list is still cached for that
     * time.
     */
    List<Object[]> beamViewers(World world) {
        String wn = world.getName();
        long now = System.currentTimeMillis();
        Object[] cached = this.plugin.beamViewerCache.get(wn);
        if (cached != null && now - (Long)cached[0] < 200L) {
            return (List<Object[]>)cached[1];
        }
        ArrayList<Object[]> out = new ArrayList<Object[]>(4);
        try {
            Store<EntityStore> store = world.getEntityStore().getStore();
            ComponentType<EntityStore, TransformComponent> tt = TransformComponent.getComponentType();
            ComponentType<EntityStore, PlayerRef> pt = PlayerRef.getComponentType();
            store.forEachChunk(Query.and(new Query[]{pt, tt}), (archetypeChunk, commandBuffer) -> {
                for (int i = 0; i < archetypeChunk.size(); ++i) {
                    PlayerRef pr = archetypeChunk.getComponent(i, pt);
                    TransformComponent t = archetypeChunk.getComponent(i, tt);
                    if (pr == null || t == null) continue;
                    out.add(new Object[]{pr, t.getPosition().x, t.getPosition().z});
                }
            });
        }
        catch (Exception exception) {
        }
        this.plugin.beamViewerCache.put(wn, new Object[]{now, out});
        return out;
    }

    /**
     * Sends two crossed, flat debug cubes along the gap to players within BEAM_VIEW_RADIUS of the
     * midpoint on both x and z. They turn a step further on each draw. For sensors at x=0 and x=4:
     * span = 3 gap cells, len = 3.2, and mx = 2.5, the centre of the middle gap cell.
     */
    void drawBeam(FenmenexBluestone.BeamData data) {
        List<Object[]> viewers = this.beamViewers(data.world);
        if (viewers.isEmpty()) return;
        Vector3i pos = data.pos;
        Vector3i peer = data.peer;
        Vector3i dir = data.dir;
        int span = Math.abs(peer.x - pos.x) + Math.abs(peer.z - pos.z) - 1;
        float len = (float)span + 0.2f;
        float mx = (float)(pos.x + peer.x) / 2.0f + 0.5f;
        float my = (float)pos.y + 0.5f;
        float mz = (float)(pos.z + peer.z) / 2.0f + 0.5f;
        // angleStep wraps 0–15, and each step turns π/8, so 16 draws make a full turn. The second
        // bar is offset by π/2.
        data.angleStep = data.angleStep + 1 & 0xF;
        float rot = (float)((double)data.angleStep * Math.PI / 8.0);
        float cr = 1.0f;
        float cg = 0.12f;
        float cb = 0.1f;
        float rh = FenmenexBluestone.BEAM_BAR_THIN;
        float rv = FenmenexBluestone.BEAM_BAR_FLAT;
        ArrayList<PlayerRef> near = new ArrayList<PlayerRef>(viewers.size());
        for (Object[] v : viewers) {
            double vx = (Double)v[1];
            double vz = (Double)v[2];
            if (Math.abs(vx - (double)mx) > FenmenexBluestone.BEAM_VIEW_RADIUS || Math.abs(vz - (double)mz) > FenmenexBluestone.BEAM_VIEW_RADIUS) continue;
            near.add((PlayerRef)v[0]);
        }
        if (near.isEmpty()) return;
        for (int quad = 0; quad < 2; ++quad) {
            float angle = rot + (float)((double)quad * Math.PI / 2.0);
            float ca = (float)Math.cos(angle);
            float sa = (float)Math.sin(angle);
            // The beam's axis is scaled to len. The two cross axes rotate by the angle and are
            // scaled by the thin and flat sizes. The translation to the midpoint is in elements
            // 12–14.
            float[] m = dir.x != 0 ? new float[]{len, 0.0f, 0.0f, 0.0f, 0.0f, ca * rh, sa * rh, 0.0f, 0.0f, -sa * rv, ca * rv, 0.0f, mx, my, mz, 1.0f} : new float[]{ca * rh, sa * rh, 0.0f, 0.0f, -sa * rv, ca * rv, 0.0f, 0.0f, 0.0f, 0.0f, len, 0.0f, mx, my, mz, 1.0f};
            DisplayDebug pkt = new DisplayDebug(DebugShape.Cube, m, new Vector3f(cr, cg, cb), FenmenexBluestone.BEAM_LIFETIME_S, FenmenexBluestone.BEAM_SHAPE_FLAGS, null, 0.85f);
            for (PlayerRef pr : near) {
                try {
                    pr.getPacketHandler().writeNoCache(pkt);
                }
                catch (Exception exception) {}
            }
        }
    }

    /**
     * Up and Down variants output vertically. Otherwise the yaw direction is used as is, not
     * negated as for observers. A missing type or id gives (0,0,-1).
     */
    Vector3i getComparatorOutputDirection(World world, Vector3i pos) {
        BlockType blockType = WorldBlocks.getBlockType(world, pos);
        if (blockType == null) return new Vector3i(0, 0, -1);
        String blockId = blockType.getId();
        if (blockId == null) return new Vector3i(0, 0, -1);
        if (blockId.contains("BluestoneComparatorUp")) return new Vector3i(0, 1, 0);
        if (blockId.contains("BluestoneComparatorDown")) return new Vector3i(0, -1, 0);
        RotationTuple rot = RotationTuple.get(FenmenexBluestone.rotationIndexAt(world, pos.x, pos.y, pos.z));
        return this.plugin.getDirectionVector(rot.yaw());
    }

    /**
     * Looks for a container component at the cell first. If none, it asks for the base block of a
     * multi-cell block and reads there. A base equal to the cell itself, or any exception, gives
     * null.
     */
    ItemContainerBlock containerAt(World world, Vector3i pos) {
        try {
            ItemContainerBlock ic = BlockModule.getComponent(ItemContainerBlock.getComponentType(), world, pos.x, pos.y, pos.z);
            if (ic != null) return ic;
            BlockPosition base = WorldBlocks.getBaseBlock(world, new BlockPosition(pos.x, pos.y, pos.z));
            if (base == null) return null;
            if (base.x == pos.x && base.y == pos.y && base.z == pos.z) return null;
            return BlockModule.getComponent(ItemContainerBlock.getComponentType(), world, base.x, base.y, base.z);
        }
        catch (Exception e) {
            return null;
        }
    }

    boolean isContainerAt(World world, Vector3i pos) {
        return this.containerAt(world, pos) != null;
    }

    /**
     * Reads the cell opposite the output. For a container, it counts filled slots, not item
     * amounts, and scales to 0–15 with any filled slot giving at least 1. With capacity 27: 1 slot
     * gives 1, 14 slots give round(7.78)=8, and 27 give 15. With no container, the rail module's
     * cart fill level for that cell is used, capped at 15.
     */
    int calculateSignalRange(World world, Vector3i pos) {
        Vector3i outDir = this.getComparatorOutputDirection(world, pos);
        Vector3i sourcePos = new Vector3i(pos.x - outDir.x, pos.y - outDir.y, pos.z - outDir.z);
        ItemContainerBlock ic = this.containerAt(world, sourcePos);
        if (ic == null) {
            // no container behind the comparator: read a cart's fill level instead
            return Math.min(this.plugin.railModule.cartFillLevel(world, sourcePos), 15);
        }
        ItemContainer container = ic.getItemContainer();
        if (container == null) return 0;
        short capacity = container.getCapacity();
        if (capacity <= 0) return 0;
        int filledSlots = 0;
        for (short i = 0; i < capacity; ++i) {
            ItemStack stack = container.getItemStack(i);
            if (stack == null || stack.isEmpty() || !stack.isValid()) continue;
            ++filledSlots;
        }
        if (filledSlots <= 0) return 0;
        int signal = (int)Math.round(15.0 * (double)filledSlots / (double)capacity);
        // With 1 of 40 slots filled, round(0.375) is 0. It is raised to 1 so any item gives a
        // signal.
        if (signal < 1) signal = 1;
        if (signal > 15) signal = 15;
        return signal;
    }

    /**
     * Recomputes the level, and nothing more happens if it is unchanged. Each change bumps
     * generation and stores the level. The block switches between "OpenDoorOut" and "CloseDoorOut"
     * only when the level crosses zero. A comparator whose block is gone is unregistered.
     */
    void updateComparator(FenmenexBluestone.ComparatorData data) {
        if (!this.plugin.cellAwake(data.world, data.pos)) return;
        try {
            BlockType block = WorldBlocks.getBlockType(data.world, data.pos);
            if (block == null || block.getId() == null || !block.getId().contains("BluestoneComparator")) {
                this.unregisterComparator(data.pos);
                return;
            }
            int currentRange = this.calculateSignalRange(data.world, data.pos);
            if (currentRange == data.lastSignalRange) return;
            boolean crossing = (currentRange > 0) != (data.lastSignalRange > 0);
            data.generation++;
            data.lastSignalRange = currentRange;
            if (crossing) {
                try {
                    String state = currentRange > 0 ? "OpenDoorOut" : "CloseDoorOut";
                    WorldBlocks.setBlockInteractionState(data.world, data.pos, block, state);
                }
                catch (Exception exception) {}
            }
        }
        catch (Exception exception) {}
    }
}
