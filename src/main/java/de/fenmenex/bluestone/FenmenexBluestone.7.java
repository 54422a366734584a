package de.fenmenex.bluestone;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.interaction.BlockHarvestUtils;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.joml.Vector3d;
import org.joml.Vector3i;

public class FenmenexBluestone extends JavaPlugin {

    /**
     * A concurrent set, so adds during the scan and reads from other threads need no extra
     * locking.
     */
    final Set<String> woodBlockIds = ConcurrentHashMap.newKeySet();

    String determineDoorOpenState(World world, Vector3i pos, Vector3i currentPos) {
        // With no signal position the door opens outward.
        if (currentPos == null) {
            return "OpenDoorOut";
        }

        // A signal from the front opens the door inward. Any other side opens it outward.
        if (isSignalFromFrontOfDoor(world, pos, currentPos)) {
            return "OpenDoorIn";
        }

        return "OpenDoorOut";
    }

    Vector3i getPistonPushDirection(RotationTuple rotation) {
        Rotation pitch = rotation.pitch();

        // A pitch of Ninety pushes down and TwoSeventy pushes up. Every other pitch pushes along
        // the yaw direction.
        if (pitch == Rotation.Ninety) {
            return new Vector3i(0, -1, 0);
        }

        if (pitch == Rotation.TwoSeventy) {
            return new Vector3i(0, 1, 0);
        }

        return getDirectionVector(rotation.yaw());
    }

    final PistonModule piston = new PistonModule(this);
    final NoteBlockModule noteBlock = new NoteBlockModule(this);
    final SensorModule sensors = new SensorModule(this);

    /** Direction letter (U/D/E/W/N/S) used as the suffix of a piston head ID. */
    char pistonHeadSuffix(Vector3i dir) {
        // The y axis wins over x, and x over z. A zero vector, like (0,0,1), yields 'S'.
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
        if (blockId != null) {
            // A vertical direction in the id takes precedence over the stored rotation. The Up ids
            // are tested before the Down ids.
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
        BlockType bt = W7.getBlockType(world, cell);
        // A cell with no block type counts as free.
        if (bt == null) return true;
        String id = bt.getId();
        // Substring matches: any id containing "Air", "Empty" or "PistonHead" counts as free, so
        // an existing head never blocks extension.
        return id == null || id.contains("Air") || id.contains("Empty")
                || id.isEmpty() || id.contains("PistonHead");
    }

    /** Check the piston's signal after a short delay and retract if no signal remains.
     *  Re-schedules the check while the signal is still present. */
    void schedulePistonRetractCheck(World world, Vector3i pos) {
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            // The scheduler thread only waits. The block read and the retract run through
            // world.execute on the world's executor.
            world.execute(() -> {
                try {
                    BlockType cur = W7.getBlockType(world, pos);
                    if (cur == null) return;
                    String id = cur.getId();
                    // The chain of checks ends here if the cell no longer holds an extended piston
                    // body, for example after it was broken or already retracted.
                    if (id == null || id.contains("PistonHead")) return;
                    if (!id.contains("BluestonePiston") && !id.contains("BluestoneStickyPiston")) return;
                    String state = cur.getStateForBlock(cur);
                    if (state == null || !state.contains("Extended")) return;

                    if (!piston.pistonHasSignal(world, pos)) {
                        piston.retractPistonVisual(world, pos, cur, id);
                    } else {
                        // While the piston stays powered it is rechecked every 200 ms, so it
                        // retracts at most about 200 ms after the signal drops.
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
            BlockType headCur = W7.getBlockType(world, headPos);
            // The cell is cleared only when it holds exactly the head id for this piston and
            // direction, so any other block in front is left alone.
            if (headCur != null && headCur.getId() != null && headCur.getId().equals(piston.pistonHeadId(pistonId, dir))) {
                W7.setBlock(world, headPos.x, headPos.y, headPos.z, "Empty", 4);
                // Observers and the neighbour update are told only after the head cell has been
                // emptied.
                sensors.observerCheckCells(world, headPos);
                refreshSupport(world, headPos);
            }
        } catch (Exception ignored) {}
    }

    // Collect the ids of wood block types by scanning the loaded block types. A block qualifies if its id
    // starts with "Wood_", its BlockSoundSet is "Wood", or its item carries the "Wood" Type tag.
    void buildWoodBlockIds() {
        try {
            for (Object key : BlockType.getAssetMap().getAssetMap().keySet()) {
                if (key == null) continue;
                String id = key.toString();
                try {
                    int index = BlockType.getAssetMap().getIndex(id);
                    // Ids whose index is negative are skipped.
                    if (index < 0 || index == Integer.MIN_VALUE) continue;
                    BlockType bt = BlockType.getAssetMap().getAsset(index);
                    if (bt == null) continue;
                    // The cheap id and sound set checks run first. The item's Type tags are read
                    // only when both fail.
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
        try {
            // The owner entry is cleared for every id, including ids that match no branch below.
            clearBlockOwner(pos);
            // The branches test ids by substring and the first match wins, so an id containing two
            // keys is handled only by the earlier branch. Wire, repeater, counter, timer and
            // toggle also drop their persisted signalreset entry.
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
        try {
            BlockType bt = W7.getBlockType(world, pos);
            if (bt == null) return;
            String id = bt.getId();
            // Unregistration uses the id read before removal, because the cell changes once the
            // block is gone.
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
                // Only the first defined gathering kind is used, in the order physics, breaking,
                // soft, harvest. Only breaking sets a quantity, clamped to at least 1, so a
                // configured 0 still drops 1.
                if (g.getPhysics() != null) { itemId = g.getPhysics().getItemId(); dropId = g.getPhysics().getDropListId(); }
                else if (g.getBreaking() != null) { quantity = Math.max(1, g.getBreaking().getQuantity()); itemId = g.getBreaking().getItemId(); dropId = g.getBreaking().getDropListId(); }
                else if (g.getSoft() != null) { itemId = g.getSoft().getItemId(); dropId = g.getSoft().getDropListId(); }
                else if (g.getHarvest() != null) { itemId = g.getHarvest().getItemId(); dropId = g.getHarvest().getDropListId(); }
            }
            // Drops are computed from the block type captured before removal.
            List drops = BlockHarvestUtils.getDrops(bt, quantity, itemId, dropId);

            if (chunkRef != null) {
                BlockHarvestUtils.naturallyRemoveBlock(loc, bt, 0, 1, null, null, 2304, chunkRef, entityStore, store);
            } else {
                W7.setBlock(world, pos.x, pos.y, pos.z, "Empty");
            }

            // Invalidate the cached door flags of the hit cell and the cells above and below.
            if (isDoor) {
                redForgetDoorCellIfGone(world, pos);
                redForgetDoorCellIfGone(world, new Vector3i(pos.x, pos.y + 1, pos.z));
                redForgetDoorCellIfGone(world, new Vector3i(pos.x, pos.y - 1, pos.z));
            }

            // Spawn the computed drops on the world thread.
            if (drops != null && !drops.isEmpty()) {
                // Drops appear at the centre of the cell, e.g. block (3,64,-2) gives
                // (3.5,64.5,-1.5).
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
            try { W7.setBlock(world, pos.x, pos.y, pos.z, "Empty"); } catch (Exception ignored2) {}
        }
    }

    /** Trigger a block update at {@code pos}; failures are ignored. */
    void refreshSupport(World world, Vector3i pos) {
        try {
            W7.performBlockUpdate(world, pos.x, pos.y, pos.z, false);
        } catch (Throwable ignored) {}
    }

    // Set to true once the lookup of the plot-ownership guard has been attempted.
    static volatile boolean PLOT_GUARD_RESOLVED = false;
    static Method PLOT_CAN_MOVE = null;
    static final int CONN_CALIB = 0;

    /**
     * True if a block move from {@code from} to {@code to} should proceed. Delegates to
     * FenmenexPlotWorld via reflection so this plugin stays standalone; returns true when
     * no guard is present or the lookup fails.
     */
    boolean canMoveBlock(World world, Vector3i from, Vector3i to) {
        try {
            // Double-checked lookup. The volatile write of the flag follows the assignment of
            // PLOT_CAN_MOVE, so a thread that reads true also sees the resolved method or null.
            if (!PLOT_GUARD_RESOLVED) {
                synchronized (FenmenexBluestone.class) {
                    if (!PLOT_GUARD_RESOLVED) {
                        try {
                            PLOT_CAN_MOVE = Class.forName("de.fenmenex.plotworld.FenmenexPlotWorld")
                                    .getMethod("canMoveBlock", String.class,
                                            int.class, int.class, int.class, int.class);
                        } catch (Throwable ignored) { PLOT_CAN_MOVE = null; }
                        // The flag is set even when the lookup failed, so a missing plot class is
                        // searched for once and not on every move.
                        PLOT_GUARD_RESOLVED = true;
                    }
                }
            }
            // With no guard method, or no world, every move proceeds.
            if (PLOT_CAN_MOVE == null || world == null) return true;
            String w = world.getName();
            if (w == null) return true;
            // Only the x and z of both cells reach the guard, so a move is judged by columns and a
            // purely vertical move compares a column with itself.
            Object r = PLOT_CAN_MOVE.invoke(null, w, from.x, from.z, to.x, to.z);
            // A result that is not a Boolean, including null, counts as allowed. Only an explicit
            // false blocks the move.
            return !(r instanceof Boolean) || (Boolean) r;
        } catch (Throwable ignored) {
            return true;
        }
    }

    boolean toggleBlockState(World world, Vector3i pos, BlockType bt) {
        try {
            // Blocks without state definitions are never toggled.
            if (bt.getState() == null) return false;

            String currentState = bt.getStateForBlock(bt);
            String desiredState = determineNewState(bt, currentState);
            if (desiredState == null) return false;

            W7.setBlockInteractionState(world, pos, bt, desiredState);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    String determineNewState(BlockType bt, String currentState) {
        if (bt.isDoor()) return determineDoorState(currentState);
        // From the default state, the first state the block defines wins, in the order Extended,
        // Active, Off, On.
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
        // An unrecognised state returns null, so toggleBlockState leaves the block unchanged and
        // reports false.
        return null;
    }

    String determineDoorState(String currentState) {
        // A closed or unrecognised state opens outward. OpenDoorIn closes to CloseDoorIn, and any
        // other open state closes to CloseDoorOut.
        if (currentState == null || currentState.contains("Close")) return "OpenDoorOut";
        if (!currentState.contains("Open")) return "OpenDoorOut";
        return currentState.equals("OpenDoorIn") ? "CloseDoorIn" : "CloseDoorOut";
    }

    void setBlockActive(World world, Vector3i pos, BlockType bt) {
        // Activation always uses the outward-open variant, whatever the block type.
        String openVariant = "OpenDoorOut";
        try { W7.setBlockInteractionState(world, pos, bt, openVariant); } catch (Exception ignored) {}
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
            BlockType bt = W7.getBlockType(world, pos);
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
                // Only a wire in a P state with a readable, non-negative mask is restored using
                // its own mask.
                if (state != null && state.charAt(0) == 'P' && mask >= 0) {
                    // P-state means energized — restore to unpowered equivalent
                    W7.setBlockInteractionState(world, pos, bt, wireStateFor(mask, false));
                    return true;
                }
                // Toggle wire in open/close state — restore to unpowered
                if (state != null && (state.contains("Open") || state.contains("Close"))) {
                    // Open or Close wires take a mask recomputed from the world rather than one
                    // read from the state.
                    W7.setBlockInteractionState(world, pos, bt, wireStateFor(computeWireMask(world, pos), false));
                    return true;
                }
                return false;
            }

            if (bId != null && bId.contains("BluestoneRepeater")) {
                // A repeater already at CloseDoorOut reports false, so callers see that no change
                // was made.
                if (state != null && !state.equals("CloseDoorOut") && (state.contains("Open") || state.contains("Close"))) {
                    W7.setBlockInteractionState(world, pos, bt, "CloseDoorOut");
                    return true;
                }
                return false;
            }

            // OpenDoorIn is tested before the general Open case so an inward-open block closes to
            // CloseDoorIn rather than CloseDoorOut.
            if (state != null && state.equals("OpenDoorIn")) {
                W7.setBlockInteractionState(world, pos, bt, "CloseDoorIn");
                return true;
            }

            if (state != null && state.contains("Open")) {
                W7.setBlockInteractionState(world, pos, bt, "CloseDoorOut");
                return true;
            }

            if (state != null && state.contains("Extended")) {
                W7.setBlockInteractionState(world, pos, bt, "CloseDoorOut");
                return true;
            }

            if (state != null && state.equals("On")) {
                // On falls back to CloseDoorOut when the block defines no Off state.
                if (bt.getBlockForState("Off") != null) {
                    W7.setBlockInteractionState(world, pos, bt, "Off");
                    return true;
                }
                W7.setBlockInteractionState(world, pos, bt, "CloseDoorOut");
                return true;
            }

            if (state != null && state.equals("Active")) {
                W7.setBlockInteractionState(world, pos, bt, "CloseDoorOut");
                return true;
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }


    void handleWirePlaced(World world, Vector3i pos) {
        // register with the engine, then arm the signal reset.
        redRegister(world, pos);
        // The isTracked guard arms the reset only once when a placement is handled more than once.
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
        try {
            String data = getBlockData("signalreset", pos);
            if (data == null || !data.startsWith("timer=")) return;
            // For example, "timer=12" gives 12. A non-numeric value throws, the exception is
            // ignored, and nothing is seeded.
            int remaining = Integer.parseInt(data.substring("timer=".length()).trim());
            RedstoneEngine eng = redEngineFor(world);
            // A countdown that is already running is never overwritten, and a zero or negative
            // remainder is ignored.
            if (remaining > 0 && !eng.isTimerRunning(pos)) eng.seedTimerRemaining(pos, remaining);
        } catch (Exception ignored) {}
    }

}
