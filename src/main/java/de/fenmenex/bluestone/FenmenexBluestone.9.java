package de.fenmenex.bluestone;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.spatial.SpatialStructure;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

public class FenmenexBluestone extends JavaPlugin {

    final SensorModule sensors = new SensorModule(this);

    // Block ownership tracking
    final ConcurrentHashMap<String, UUID> blockOwnerMap = new ConcurrentHashMap<>();
    volatile boolean blockOwnersDirty = false;

    void saveBlockOwnersIfDirty() {
        if (!blockOwnersDirty) return;
        // The flag is cleared before writing, so an owner change made during the write marks the
        // map dirty again and is saved next time. Any failure sets it back to true, so the save is
        // retried.
        blockOwnersDirty = false;
        try {
            Properties p = new Properties();
            for (var e : blockOwnerMap.entrySet())
                p.setProperty(e.getKey(), e.getValue().toString());
            java.io.File file = new java.io.File("plugins/FenmenexBluestone/block_owners.properties");
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            // The map is written to a temporary file and then moved over the real file. A crash
            // mid-write therefore never leaves a half-written owner file. If the filesystem cannot
            // do an atomic move, Files.move throws and the catch keeps the map dirty.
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

    void setBlockOwner(Vector3i pos, UUID owner) {
        // A null owner is ignored, so the position stays untracked and unprotected.
        if (owner == null) return;
        blockOwnerMap.put(posKey(pos), owner);
        blockOwnersDirty = true;
    }

    void clearBlockOwner(Vector3i pos) {
        // Only a real removal marks the map dirty, so clearing an untracked position triggers no
        // save.
        if (blockOwnerMap.remove(posKey(pos)) != null) blockOwnersDirty = true;
    }

    /** True if this UUID holds Hytale's {@code *} wildcard permission (server admin / operator rights). */
    boolean isAdminUuid(UUID uuid) {
        if (uuid == null) return false;
        // A null UUID, or any failure in the permissions module, counts as not admin, so
        // protection stays in force.
        try { return PermissionsModule.get().hasPermission(uuid, "*"); } catch (Throwable t) { return false; }
    }

    // ===== Piston head protection =====
    // Derives the facing direction from the block ID suffix to find the piston's anchored position.
    // The piston base is protected only for ownership-tracked pistons.
    Vector3i headSuffixDir(String blockId) {
        // The direction comes from the first character after the last underscore of the cleaned
        // id. An id with no underscore, or one ending in an underscore, yields null.
        String cleaned = cleanBlockId(blockId);
        int us = cleaned != null ? cleaned.lastIndexOf('_') : -1;
        if (us < 0 || us + 1 >= cleaned.length()) return null;
        // The match is case-sensitive. North is -Z, south +Z, east +X, west -X, and any other
        // letter yields null.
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
        try {
            // Only ids containing "Bluestone" are checked. Any exception lets the break go ahead.
            return blockId != null && blockId.contains("Bluestone")
                    && isBlockProtectedFrom(pos, blockId, chunk, idx);
        } catch (Exception e) { return false; }
    }

    boolean isBlockProtectedFrom(Vector3i pos, String blockId, ArchetypeChunk<EntityStore> chunk, int idx) {
        Vector3i checkPos = pos;
        // A piston head is checked against its base, one block back against the head's facing. For
        // example, a head at (5,10,5) with an up suffix (0,1,0) checks (5,9,5). Without a
        // direction suffix the head's own position is checked.
        if (blockId != null && blockId.contains("PistonHead")) {
            Vector3i dir = headSuffixDir(blockId);
            if (dir != null) checkPos = new Vector3i(pos.x - dir.x, pos.y - dir.y, pos.z - dir.z);
        }
        UUID owner = blockOwnerMap.get(posKey(checkPos));
        if (owner == null) return false; // untracked position
        UUID breakerUuid = null;
        try {
            // The breaker is the PlayerRef on the event's entity. For a non-player it stays null,
            // which never matches the owner and is never admin, so a tracked block stays
            // protected.
            PlayerRef pr = chunk.getComponent(idx, PlayerRef.getComponentType());
            if (pr != null) breakerUuid = pr.getUuid();
        } catch (Exception ignored) {}
        if (breakerUuid != null && breakerUuid.equals(owner)) return false;
        return !isAdminUuid(breakerUuid);
    }

    void removeApplicatorOwner(Vector3i pos) {
        try {
            java.io.File file = new java.io.File("plugins/FenmenexBluestone/owners.properties");
            // Without an applicator owner file there is nothing to remove.
            if (!file.exists()) return;
            java.util.Properties p = new java.util.Properties();
            try (java.io.FileInputStream fis = new java.io.FileInputStream(file)) { p.load(fis); }
            p.remove(posKey(pos));
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file)) { p.store(fos, "FenmenexBluestone Applicator Owners"); }
        } catch (Exception e) {}
    }

    // ===== Pressure plate state =====

static class PlateData {
        final World world;
        final Vector3i pos;
        boolean isPressed;
        PlateData(World w, Vector3i p) { world = w; pos = p; isPressed = false; }
    }

    final ConcurrentHashMap<String, PlateData> activePlates = new ConcurrentHashMap<>();

    // ===== Lamp power feedback =====
static class LampData {
        final World world;
        final Vector3i pos;
        boolean isOn;
        LampData(World w, Vector3i p) { world = w; pos = p; isOn = false; }
    }
    final ConcurrentHashMap<String, LampData> activeLamps = new ConcurrentHashMap<>();

    // ===== Torch =====

    void registerTorch(World world, Vector3i pos) { redRegister(world, pos); }

    void unregisterTorch(Vector3i pos, World world) {
        redUnregister(world, pos);
        unregisterAutonomousBlock("torch", pos);
    }

    // Gibt die Richtung zurück, aus der der Torch Strom empfängt.
    // Up/Down-Varianten per Block-ID (+Y bzw. -Y), sonst entgegen der Blickrichtung.
    Vector3i getTorchInputDirection(World world, Vector3i pos) {
        BlockType bt = BlockOps.getBlockType(world, pos);
        if (bt != null) {
            String id = bt.getId();
            if (id != null) {
                if (id.contains("BluestoneTorchUp"))   return new Vector3i(0,  1, 0);
                if (id.contains("BluestoneTorchDown")) return new Vector3i(0, -1, 0);
            }
        }
        RotationTuple r = RotationTuple.get(rotationIndexAt(world, pos.x, pos.y, pos.z));
        Vector3i facing = getDirectionVector(r.yaw());
        // The input is the negated facing vector. For example, facing (1,0,0) receives from
        // (-1,0,0).
        return new Vector3i(-facing.x, -facing.y, -facing.z);
    }

    // ===== Power Block =====

    void registerPowerBlock(World world, Vector3i pos) {
        redRegister(world, pos);
        registerAutonomousBlock("powerblock", world, pos, "BluestonePowerBlock", null);
    }

    void unregisterPowerBlock(World world, Vector3i pos) {
        redUnregister(world, pos);
        unregisterAutonomousBlock("powerblock", pos);
    }

    // ===== Pressure Plate =====

    void registerPlate(World world, Vector3i pos) {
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
        // Plates are scanned batched per world, each on its own world.
        runPerWorldBatched(activePlates.values(), plate -> plate.world, this::scanPlate);
    }

    void scanPlate(PlateData plate) {
        // A plate whose cell is asleep keeps its last pressed state until it wakes.
        if (!cellAwake(plate.world, plate.pos)) return; // eingeschlafen → kein Scan
        BlockType bt = BlockOps.getBlockType(plate.world, plate.pos);
        // A plate whose block is gone or no longer a pressure plate is dropped from tracking.
        // Removing it while activePlates is being iterated is allowed by ConcurrentHashMap.
        if (bt == null) { activePlates.remove(posKey(plate.pos)); return; }
        String id = bt.getId();
        if (id == null || !id.contains("BluestonePressurePlate")) {
            activePlates.remove(posKey(plate.pos));
            return;
        }

        boolean hasEntity = hasEntityAbovePlate(plate.world, plate.pos,
                id.contains("BluestonePressurePlateBlock"));

        // The block state is only written when the pressed state changes, so an entity standing
        // still causes no rewrite each scan.
        if (hasEntity && !plate.isPressed) {
            plate.isPressed = true;
            BlockOps.setBlockInteractionState(plate.world, plate.pos, bt, "OpenDoorOut");
        } else if (!hasEntity && plate.isPressed) {
            plate.isPressed = false;
            BlockType current = BlockOps.getBlockType(plate.world, plate.pos);
            if (current != null)
                BlockOps.setBlockInteractionState(plate.world, plate.pos, current, "CloseDoorOut");
        }
    }

    void registerLamp(World world, Vector3i pos) {
        redRegister(world, pos);
        String key = posKey(pos);
        LampData lamp = new LampData(world, pos);
        BlockType bt = BlockOps.getBlockType(world, pos);
        if (bt != null && isLampOnId(bt.getId())) {
            lamp.isOn = true;
        }
        activeLamps.put(key, lamp);
        // If the lamp registers as ON but has no signal, switch it to its OFF variant immediately.
        if (lamp.isOn && !lampHasSignal(world, pos)) {
            try {
                // bt is non-null here, because isOn is only set when bt was non-null. If the
                // switch throws, isOn stays true.
                BlockOps.setBlock(world, pos.x, pos.y, pos.z, lampOffIdFor(bt.getId()), 4 | 2);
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
        try {
            BlockType bt = BlockOps.getBlockType(world, pos);
            if (bt == null) { return; }
            String id = bt.getId();
            if (id == null || !id.contains("BluestoneLamp")) { return; }
            boolean isOn = isLampOnId(id);
            // The block is only rewritten when its on/off variant differs from the signal.
            if (powered && !isOn)      BlockOps.setBlock(world, pos.x, pos.y, pos.z, lampOnIdFor(id),  4 | 2);
            else if (!powered && isOn) BlockOps.setBlock(world, pos.x, pos.y, pos.z, lampOffIdFor(id), 4 | 2);
            LampData data = activeLamps.get(posKey(pos));
            // The tracked flag always follows the signal, even when no rewrite was needed.
            if (data != null) data.isOn = powered;
        } catch (Exception ignored) {}
    }

    /**
     * Returns true if at least one adjacent block currently carries an active redstone signal.
     * Used on lamp registration to sync a stale ON state.
     */
    boolean lampHasSignal(World world, Vector3i pos) {
        for (Vector3i adj : getAdjacentPositions(pos)) {
            BlockType abt = BlockOps.getBlockType(world, adj);
            if (abt == null) continue;
            String aid = abt.getId();
            if (aid == null) continue;
            // Blocks with no state are skipped. Each kind counts as active only for its own state
            // word, so a wire's state is judged by isWirePoweredState alone.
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
        try {
            Store<EntityStore> es = world.getEntityStore().getStore();
            // Block-style plates are tested one block higher. For a plate at (3,64,7), a flat
            // plate uses centre (3.5,65.0,7.5), while a block plate checks (3,65,7) with centre
            // (3.5,66.0,7.5).
            Vector3i checkY = padHeight ? new Vector3i(pos.x, pos.y + 1, pos.z) : pos;
            Vector3d plateCenter = new Vector3d(checkY.x + 0.5, checkY.y + 1.0, checkY.z + 0.5);
            // Players are searched first, so the general entity search only runs when no player is
            // found.
            if (checkSpatialForEntities(es, EntityModule.get().getPlayerSpatialResourceType(), plateCenter, checkY))
                return true;
            return checkSpatialForEntities(es, EntityModule.get().getEntitySpatialResourceType(), plateCenter, checkY);
        } catch (Exception e) { return false; }
    }

    boolean checkSpatialForEntities(Store<EntityStore> es, Object spatialType,
                                             Vector3d center, Vector3i plate) {
        try {
            SpatialResource spatial = (SpatialResource) (Object) es.getResource((ResourceType) spatialType);
            SpatialStructure structure = spatial.getSpatialStructure();
            List<Ref<EntityStore>> entities = new ArrayList<>();
            // The 1.5 radius only gathers candidates. isOnPlate then applies the exact box.
            structure.collect(center, 1.5, entities);
            for (Ref<EntityStore> ref : entities) {
                // Refs that are no longer valid are skipped instead of read.
                if (!ref.isValid()) continue;
                TransformComponent t = es.getComponent(ref, TransformComponent.getComponentType());
                if (t != null && isOnPlate(t.getPosition(), plate)) return true;
            }
            return false;
        } catch (Exception e) { return false; }
    }

    boolean isOnPlate(Vector3d entityPos, Vector3i plate) {
        double dx = Math.abs(entityPos.x - (plate.x + 0.5));
        double dz = Math.abs(entityPos.z - (plate.z + 0.5));
        double dy = entityPos.y - plate.y;
        // This is a box 1.6 wide in x and z around the block centre, with dy from -0.3 up to but
        // excluding 2.0. For a plate at (3,64,7), an entity at (3.5,64.0,7.5) gives dx=0, dz=0,
        // dy=0 and counts as on it. At x=4.3, dx=0.8 is not below 0.8, so it does not count.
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

            if (id.contains("BluestoneLever")) {
                redRegister(world, targetBlock);

                // The delayed task keeps its own copy of the position.
                Vector3i leverPos = new Vector3i(targetBlock.x, targetBlock.y, targetBlock.z);
                // The lever's state is read 100 ms later on the world's thread. "Pressed"
                // registers it as autonomous, and any other state unregisters it.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        BlockType leverBt = BlockOps.getBlockType(world, leverPos);
                        if (leverBt == null) return;
                        String st = leverBt.getStateForBlock(leverBt);
                        if (st != null && st.contains("Pressed")) registerAutonomousBlock("lever", world, leverPos, "BluestoneLever", null);
                        else unregisterAutonomousBlock("lever", leverPos);
                    });
                }, 100, TimeUnit.MILLISECONDS);
                return;
            }

            if (id.contains("BluestoneButton")) {
                redRegister(world, targetBlock); // always register
                // The button's timeout is handled 1.5 s later on the world's thread.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> handleKnopfTimeout(world, targetBlock));
                }, 1500, TimeUnit.MILLISECONDS);
                return;
            }

            // Piston: 2-state (Up/Down), only for the owner or an admin of ownership-tracked pistons.
            if (id.contains("BluestonePistonUp") || id.contains("BluestonePistonDown")) {
                // Ownership is checked when the event arrives, using the interacting entity. A
                // refused user gets no scheduled toggle at all.
                if (isBlockProtectedFrom(targetBlock, id, chunk, idx)) return;
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        BlockType bt = BlockOps.getBlockType(world, targetBlock);
                        if (bt == null) return;
                        String curId = bt.getId();
                        if (curId == null) return;
                        // Any current id without the Up name becomes Up, so a block that changed
                        // in the 50 ms delay is still toggled.
                        String newId = curId.contains("BluestonePistonUp")
                                ? "BluestonePistonDown" : "BluestonePistonUp";
                        int nIdx = BlockType.getAssetMap().getIndex(newId);
                        // Integer.MIN_VALUE means no asset has that id, and then the block is left
                        // unchanged.
                        if (nIdx != Integer.MIN_VALUE) {
                            BlockType nBt = BlockType.getAssetMap().getAsset(nIdx);
                            BlockOps.setBlock(world, targetBlock.x, targetBlock.y, targetBlock.z, nIdx, nBt, 0, 0, 4);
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
                        BlockType bt = BlockOps.getBlockType(world, targetBlock);
                        if (bt == null) return;
                        String curId = bt.getId();
                        if (curId == null) return;
                        String newId = curId.contains("BluestoneStickyPistonUp")
                                ? "BluestoneStickyPistonDown" : "BluestoneStickyPistonUp";
                        int nIdx = BlockType.getAssetMap().getIndex(newId);
                        if (nIdx != Integer.MIN_VALUE) {
                            BlockType nBt = BlockType.getAssetMap().getAsset(nIdx);
                            BlockOps.setBlock(world, targetBlock.x, targetBlock.y, targetBlock.z, nIdx, nBt, 0, 0, 4);
                        }
                    });
                }, 50, TimeUnit.MILLISECONDS);
                return;
            }

            // Observer: toggle Up ↔ Down on interaction; re-register the observer after the swap.
            if (id.contains("BluestoneObserverUp") || id.contains("BluestoneObserverDown")) {
                if (isBlockProtectedFrom(targetBlock, id, chunk, idx)) return;
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        BlockType bt = BlockOps.getBlockType(world, targetBlock);
                        if (bt == null) return;
                        String curId = bt.getId();
                        if (curId == null) return;
                        String newId = curId.contains("BluestoneObserverUp")
                                ? "BluestoneObserverDown" : "BluestoneObserverUp";
                        // The observer is unregistered before the swap and registered again 100 ms
                        // later, about 150 ms after use. This re-registration happens even when no
                        // asset was found for the new id.
                        sensors.unregisterObserver(targetBlock);
                        int nIdx = BlockType.getAssetMap().getIndex(newId);
                        if (nIdx != Integer.MIN_VALUE) {
                            BlockType nBt = BlockType.getAssetMap().getAsset(nIdx);
                            BlockOps.setBlock(world, targetBlock.x, targetBlock.y, targetBlock.z, nIdx, nBt, 0, 0, 4);
                        }
                        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                            world.execute(() -> sensors.registerObserver(world, targetBlock));
                        }, 100, TimeUnit.MILLISECONDS);
                    });
                }, 50, TimeUnit.MILLISECONDS);
                return;
            }
        }

        @Nullable
        @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }
    }

}
