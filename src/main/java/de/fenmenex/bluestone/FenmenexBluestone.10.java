package de.fenmenex.bluestone;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Vector3dUtil;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Owns the mod's ECS event systems and the per-world power engines.
 */
public class FenmenexBluestone extends JavaPlugin {

    // ---- rail and sensor modules ----
    final RailModule railModule = new RailModule(this);
    final SensorModule sensors = new SensorModule(this);

    // ---- redstone power engine, one per world (keyed by world name) ----
    final ConcurrentHashMap<String, RedstoneEngine> redEngines = new ConcurrentHashMap<>();

    /** Looking straight up/down when placing → vertical facing (+1 up / -1 down), else 0. */
    int lookVertical(@Nonnull ArchetypeChunk<EntityStore> chunk, int i) {
        HeadRotation head = chunk.getComponent(i, HeadRotation.getComponentType());
        // With no head rotation, the placement counts as horizontal.
        if (head == null || head.getRotation() == null) return 0;
        Rotation3f r = head.getRotation();
        Vector3d dir = Vector3dUtil.setYawPitch(r.yaw(), r.pitch(), new Vector3d());
        // Only a near-vertical look counts; any flatter view returns 0, so the block keeps its
        // horizontal variant.
        return dir.y > 0.94 ? 1 : (dir.y < -0.94 ? -1 : 0);
    }

    /** Finishes placing mod blocks: picks the facing variant and registers the block with its engine. */
    public class BluestonePlaceBlockSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        public BluestonePlaceBlockSystem() { super(PlaceBlockEvent.class); }
        @Override
        public void handle(int idx, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> buf, @Nonnull PlaceBlockEvent ev) {
            ItemStack hand = ev.getItemInHand();
            // Placements with no item or no item id are ignored.
            if (hand == null) return;
            String id = hand.getItemId();
            if (id == null) return;
            Vector3i target = ev.getTargetBlock();
            // The world comes from the command buffer. Without one, nothing is scheduled.
            World wld = ((EntityStore) buf.getExternalData()).getWorld();
            if (wld == null) return;
            // Kart items are excluded. There is no return here, so a rail item still falls through
            // to the checks below.
            if (id.contains("Rail") && !id.contains("Kart")) {
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    railModule.invalidatePaths(wld);
                }, 100L, TimeUnit.MILLISECONDS);
            }
            if (id.contains("BluestoneWire")) {
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    wld.execute(() -> handleWirePlaced(wld, target));
                }, 50L, TimeUnit.MILLISECONDS);
                // Each mod block returns after scheduling its own work, so at most one of these
                // branches runs.
                return;
            }
            if (id.contains("BluestoneToggle")) {
                // The rotation is read from the event now because the delayed task runs after this
                // handler returns and never reads the event again.
                RotationTuple rot = ev.getRotation();
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    wld.execute(() -> {
                        Rotation yaw = rot.yaw();
                        // Yaw Ninety maps to the W variant and TwoSeventy to the EW variant; every
                        // other yaw keeps the base id.
                        String want = yaw == Rotation.Ninety ? "BluestoneToggleW"
                                : yaw == Rotation.TwoSeventy ? "BluestoneToggleEW" : "BluestoneToggle";
                        BlockType cur = BlockAccess.getBlockType(wld, target);
                        // The block is rewritten only when its cleaned id differs from the wanted
                        // one. A missing block type compares unequal, so it is overwritten too.
                        if (!want.equals(cur != null ? cleanBlockId(cur.getId()) : null)) {
                            BlockAccess.setBlock(wld, target.x, target.y, target.z, want, 4);
                        }
                        // The toggle is registered through the same path as timers.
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
                        int timerIndex = timerIndexFromId(id);
                        // The timer index is encoded as an S suffix, but index 1 has none. For
                        // example, a W-facing index 3 gives "BluestoneTimerWS3", while index 1
                        // gives "BluestoneTimerW".
                        String want = facing + (timerIndex == 1 ? "" : "S" + timerIndex);
                        BlockType cur = BlockAccess.getBlockType(wld, target);
                        if (!want.equals(cur != null ? cleanBlockId(cur.getId()) : null)) {
                            BlockAccess.setBlock(wld, target.x, target.y, target.z, want, 4);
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
                        int counterTarget = counterTargetFromId(id);
                        // The counter target is encoded as a C suffix, omitted for 1. For example,
                        // a base-facing target 5 gives "BluestoneCounterC5".
                        String want = facing + (counterTarget == 1 ? "" : "C" + counterTarget);
                        BlockType cur = BlockAccess.getBlockType(wld, target);
                        if (!want.equals(cur != null ? cleanBlockId(cur.getId()) : null)) {
                            BlockAccess.setBlock(wld, target.x, target.y, target.z, want, 4);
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
                        Rotation yaw = rot.yaw();
                        // Only the Ninety and TwoSeventy yaws swap the block. For other yaws the
                        // placed block stays, and the rotation is still passed on for
                        // registration.
                        if (yaw == Rotation.Ninety) {
                            BlockAccess.setBlock(wld, target.x, target.y, target.z, "BluestoneRepeaterW", 4);
                        } else if (yaw == Rotation.TwoSeventy) {
                            BlockAccess.setBlock(wld, target.x, target.y, target.z, "BluestoneRepeaterEW", 4);
                        }
                        handleRepeaterPlaced(wld, target, rot);
                    });
                }, 50L, TimeUnit.MILLISECONDS);
                return;
            }
            if (id.contains("BluestoneStickyPiston")) {
                // Position and look direction are captured now because the chunk and index are
                // only valid during this handler, while the placement work runs later on the world
                // thread.
                Vector3i pos = new Vector3i(target.x, target.y, target.z);
                int vertical = lookVertical(chunk, idx);
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    wld.execute(() -> {
                        if (vertical > 0) {
                            BlockAccess.setBlock(wld, pos.x, pos.y, pos.z, "BluestoneStickyPistonUp", 4);
                        } else if (vertical < 0) {
                            BlockAccess.setBlock(wld, pos.x, pos.y, pos.z, "BluestoneStickyPistonDown", 4);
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
                            BlockAccess.setBlock(wld, pos.x, pos.y, pos.z, "BluestonePistonUp", 4);
                        } else if (vertical < 0) {
                            BlockAccess.setBlock(wld, pos.x, pos.y, pos.z, "BluestonePistonDown", 4);
                        }
                        redRegister(wld, pos);
                        registerAutonomousBlock("piston", wld, pos, "Piston", null);
                    });
                }, 50L, TimeUnit.MILLISECONDS);
                return;
            }
            if (id.contains("BluestoneObserver")) {
                Vector3i pos = new Vector3i(target.x, target.y, target.z);
                int vertical = lookVertical(chunk, idx);
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    wld.execute(() -> {
                        if (vertical > 0) {
                            BlockAccess.setBlock(wld, pos.x, pos.y, pos.z, "BluestoneObserverUp", 4);
                        } else if (vertical < 0) {
                            BlockAccess.setBlock(wld, pos.x, pos.y, pos.z, "BluestoneObserverDown", 4);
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
            // Levers and buttons skip this branch and are registered at the end.
            if (!id.contains("BluestoneLever") && !id.contains("BluestoneButton")) {
                if (id.contains("Door")) {
                    // native doors join the circuit only when placed next to a registered component
                    Vector3i pos = new Vector3i(target.x, target.y, target.z);
                    HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                        wld.execute(() -> {
                            BlockType bt = BlockAccess.getBlockType(wld, pos);
                            // The block type is checked again after the delay because an item id
                            // containing "Door" does not prove a native door landed here.
                            if (!isNativeDoor(bt)) return;
                            // A door with no registered neighbour is left out of the circuit.
                            if (doorHasRegisteredNeighbor(wld, pos)) registerDoorCells(wld, pos);
                        });
                    }, 100L, TimeUnit.MILLISECONDS);
                    return;
                }
                // any other block placed near a component may change the circuit
                RedstoneEngine engine = redEngines.get(wld.getName());
                // Work is only scheduled if this world already has an engine with components near
                // the target. Otherwise plain blocks cost nothing.
                if (engine != null && engine.hasComponentsNear(target)) {
                    Vector3i pos = new Vector3i(target.x, target.y, target.z);
                    HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                        wld.execute(() -> redTouchPlain(wld, pos));
                    }, 50L, TimeUnit.MILLISECONDS);
                }
                return;
            }
            // Only levers and buttons reach this point.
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
            // Any exception is swallowed so that recording the owner can never stop the placement.
            try {
                ItemStack hand = ev.getItemInHand();
                if (hand == null) return;
                String id = hand.getItemId();
                // The check is by substring, so any item id containing "Bluestone" gets an owner.
                if (id == null || !id.contains("Bluestone")) return;            // mod blocks only
                PlayerRef who = chunk.getComponent(idx, PlayerRef.getComponentType());
                // Placers without a player reference or UUID record no owner.
                if (who == null || who.getUuid() == null) return;
                setBlockOwner(new Vector3i(ev.getTargetBlock().x, ev.getTargetBlock().y, ev.getTargetBlock().z), who.getUuid());
            } catch (Exception t) { /* never abort a place */ }
        }
    }

    /** Resolve an auto-crafter or bench to its base block; any other block keeps its own position. */
    Vector3i protectionBasePos(CommandBuffer<EntityStore> buf, Vector3i targetBlock, String id) {
        // A fresh copy is returned on every path, so callers never get the event's own vector
        // back.
        Vector3i lookup = new Vector3i(targetBlock.x, targetBlock.y, targetBlock.z);
        // Only auto-crafters and benches resolve to their base block. Every other id, including
        // null, keeps the target position.
        if (id == null || !(id.contains("BluestoneAutoCrafter") || id.contains("FenmenexBluestoneBench"))) return lookup;
        try {
            World wld = ((EntityStore) buf.getExternalData()).getWorld();
            if (wld == null) return lookup;
            BlockPosition basePos = BlockAccess.getBaseBlock(wld,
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
            try {
                BlockType bt = ev.getBlockType(); if (bt == null) return;
                // Only block ids containing "Bluestone" are checked. Other blocks are never
                // cancelled here.
                String id = bt.getId(); if (id == null || !id.contains("Bluestone")) return;
                // The base position is used so a hit on any part of a multi-block structure checks
                // the owner recorded for its base.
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
                // The return keeps the owner record when the break is refused. Only an allowed
                // break reaches the clear below.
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
                // The block type is read from the world at the target position, and nothing
                // happens without a world or a block id.
                World wld = ((EntityStore) buf.getExternalData()).getWorld(); if (wld == null) return;
                Vector3i tb = ev.getTargetBlock();
                Vector3i base = new Vector3i(tb.x, tb.y, tb.z);
                BlockType bt = BlockAccess.getBlockType(wld, base);
                String id = (bt != null) ? bt.getId() : null;
                if (id == null) return;
                // containers an outsider must not open: ejector, hopper, applicator
                boolean ours = id.contains("BluestoneEjector") || id.contains("BluestoneHopper")
                        || id.contains("BluestoneApplicator");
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
                World wld = ((EntityStore) buf.getExternalData()).getWorld(); if (wld == null) return;
                Vector3i tb = ev.getTargetBlock();
                Vector3i pos = new Vector3i(tb.x, tb.y, tb.z);
                BlockType bt = BlockAccess.getBlockType(wld, pos);
                String id = (bt != null) ? bt.getId() : null;
                if (id == null || !id.contains("Bluestone")) return;
                // Only repeaters are handled; ids that also contain "PistonHead" are excluded.
                if (!id.contains("BluestoneRepeater") || id.contains("PistonHead")) return;
                // An outsider's use is cancelled outright and the delay is not cycled.
                if (isBlockProtectedFrom(pos, id, chunk, idx)) { ev.setCancelled(true); return; }
                // The state is read now, on the event thread, and handed to the deferred cycle.
                String state = bt.getStateForBlock(bt);
                // The player reference may be null; it is passed through unchanged.
                PlayerRef who = chunk.getComponent(idx, PlayerRef.getComponentType());
                // The default interaction is always cancelled for a permitted repeater use, and
                // the delay change is deferred to the world thread.
                ev.setCancelled(true);
                wld.execute(() -> cycleRepeaterDelay(wld, pos, who, state));
            } catch (Exception t) { /* never abort */ }
        }
    }
}
