package de.fenmenex.bluestone;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import org.joml.Vector3i;

public class FenmenexBluestone extends JavaPlugin {

    /**
     * Rail paths and sensors are each kept in one module instance for the whole plugin, shared by
     * all worlds.
     */
    final RailModule railModule = new RailModule(this);
    final SensorModule sensors = new SensorModule(this);

    /** One RedstoneEngine per world, keyed by world name. */
    final java.util.concurrent.ConcurrentHashMap<String, RedstoneEngine> redEngines = new java.util.concurrent.ConcurrentHashMap<>();



    /**
     * Cancels use of Bluestone counters and cycles the counter's target on the world thread.
     * Protected counters are cancelled without cycling.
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
                // A new vector is built, so the queued task keeps its own position.
                Vector3i pos = new Vector3i(event.getTargetBlock().x, event.getTargetBlock().y, event.getTargetBlock().z);
                BlockType clickedBt = WorldBlocks.getBlockType(world, pos);
                String clickedId = clickedBt != null ? clickedBt.getId() : null;
                // Ids containing "PistonHead" are never treated as counters, even when they also
                // contain the counter name.
                if (clickedId != null && clickedId.contains("BluestoneCounter") && !clickedId.contains("PistonHead")) {
                    // A protected block cancels the use and skips the cycle, so the counter keeps
                    // its current target.
                    if (isBlockProtectedFrom(pos, clickedId, chunk, index)) {
                        event.setCancelled(true);
                        return;
                    }
                    // The rotation and the player are read on the event thread and passed into the
                    // task; the cycle itself runs later on the world thread.
                    String rotation = clickedBt.getStateForBlock(clickedBt);
                    PlayerRef playerRef = chunk.getComponent(index, PlayerRef.getComponentType());
                    // The use is cancelled in every case that reaches here, so the block's default
                    // interaction never runs alongside the counter cycle.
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
            try {
                World world = commandBuffer.getExternalData().getWorld();
                if (world == null) return;
                Vector3i pos = new Vector3i(event.getTargetBlock().x, event.getTargetBlock().y, event.getTargetBlock().z);
                BlockType clickedBt = WorldBlocks.getBlockType(world, pos);
                String clickedId = clickedBt != null ? clickedBt.getId() : null;
                // Toggle blocks are cancelled before the protection check and before the timer
                // match, so using a toggle never goes through, for any player.
                if (clickedId != null && clickedId.contains("BluestoneToggle")) {
                    event.setCancelled(true);
                    return;
                }
                // Ids containing "PistonHead" are never treated as timers, even when they also
                // contain the timer name.
                if (clickedId == null || !clickedId.contains("BluestoneTimer") || clickedId.contains("PistonHead")) return;
                if (isBlockProtectedFrom(pos, clickedId, chunk, index)) {
                    event.setCancelled(true);
                    return;
                }
                String rotation = clickedBt.getStateForBlock(clickedBt);
                PlayerRef playerRef = (PlayerRef) chunk.getComponent(index, PlayerRef.getComponentType());
                event.setCancelled(true);
                world.execute(() -> cycleTimerSetting(world, pos, playerRef, rotation));
            } catch (Exception e) { }
        }
    }

    /** Cleans up custom Bluestone components when the block is broken. */
    public class BluestoneBreakBlockSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {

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
        public void handle(int entityRef, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull BreakBlockEvent event) {
            BlockType bt = event.getBlockType();
            if (bt == null) return;
            String id = bt.getId();
            if (id == null) return;
            Vector3i pos = event.getTargetBlock();
            // A blocked break returns before any cleanup, so every tracked state for this block
            // stays registered.
            if (breakIsBlocked(pos, id, chunk, entityRef)) return;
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

            // Only the first matching branch of this chain runs, so branch order decides how ids
            // containing several names are handled.
            if (id.contains("BluestoneWire") || id.contains("BluestoneRepeater") || id.contains("BluestoneCounter") || id.contains("BluestoneTimer") || id.contains("BluestoneToggle")) {

                // The delayed task captures its own copy of the position and id.
                Vector3i bPos = new Vector3i((int)pos.x, (int)pos.y, (int)pos.z);
                String bId = id;
                // deferred until the block has been removed
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> unregisterBluestoneComponentAt(world, bPos, bId));
                }, 50L, java.util.concurrent.TimeUnit.MILLISECONDS);
            } else if (id.contains("BluestoneLever")) {
                // The lever leaves the autonomous registry right away, while its output is cleared
                // 50 ms later through the same path as a button.
                unregisterAutonomousBlock("lever", pos);
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> handleButtonBreak(world, pos));
                }, 50L, java.util.concurrent.TimeUnit.MILLISECONDS);
            } else if (id.contains("BluestoneButton")) {
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> handleButtonBreak(world, pos));
                }, 50L, java.util.concurrent.TimeUnit.MILLISECONDS);
            } else if (id.contains("BluestoneObserver")) {
                // Observers, beam sensors and power blocks are unregistered immediately, with no
                // delay.
                sensors.unregisterObserver(pos);
            } else if (id.contains("BluestoneBeamSensor")) {
                sensors.unregisterBeam(pos);
            } else if (id.contains("BluestonePowerBlock")) {
                unregisterPowerBlock(world, pos);
            } else if ((id.contains("BluestonePiston") || id.contains("BluestoneStickyPiston")) && !id.contains("PistonHead")) {
                // Piston broken: unregister it and remove its head afterwards
                redUnregister(world, pos);
                unregisterAutonomousBlock("piston", pos);
                // The head direction is worked out now, while the piston is still in the world;
                // the removal itself runs 50 ms later, once the break has gone through.
                Vector3i hb = anyPistonDir(world, pos, id);
                Vector3i pos2 = new Vector3i((int)pos.x, (int)pos.y, (int)pos.z);
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> removePistonHead(world, pos2, hb, id));
                }, 50L, java.util.concurrent.TimeUnit.MILLISECONDS);
            } else if (isNativeDoor(bt)) {
                // Native door broken: forget the door cells that are gone (this cell and the ones above and below)
                Vector3i cl = new Vector3i((int)pos.x, (int)pos.y, (int)pos.z);
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        redForgetDoorCellIfGone(world, cl);
                        redForgetDoorCellIfGone(world, new Vector3i(cl.x, cl.y + 1, cl.z));
                        redForgetDoorCellIfGone(world, new Vector3i(cl.x, cl.y - 1, cl.z));
                    });
                }, 50L, java.util.concurrent.TimeUnit.MILLISECONDS);
            } else {
                // Plain block broken next to circuit components: let the engine re-evaluate that spot
                RedstoneEngine engRb = redEngines.get(world.getName());
                if (engRb != null && engRb.hasComponentsNear(pos)) {
                    Vector3i clB = new Vector3i((int)pos.x, (int)pos.y, (int)pos.z);
                    HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                        world.execute(() -> redTouchPlain(world, clB));
                    }, 50L, java.util.concurrent.TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    /** Cycles the frequency of a pulse generator when it is used. */
    public class PulseUseBlockSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Post> {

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
        public void handle(int entityRef, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull UseBlockEvent.Post event) {
            BlockType bt = event.getBlockType();
            if (bt == null) return;
            String id = bt.getId();
            if (id == null) return;
            // This handles the Post event, so the use has already happened. A protected block only
            // skips the frequency change, because nothing is cancelled.
            if (!id.contains("BluestonePulse")) return;
            Vector3i pos = event.getTargetBlock();
            World world = commandBuffer.getExternalData().getWorld();
            if (world == null) return;
            if (isBlockProtectedFrom(pos, id, chunk, entityRef)) return;
            // bPos refers to the event's own vector rather than a fresh copy, unlike the place and
            // break handlers, which build a new Vector3i before scheduling.
            Vector3i bPos = pos;
            PlayerRef playerRef = chunk.getComponent(entityRef, PlayerRef.getComponentType());
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                world.execute(() -> cyclePulseFrequency(world, bPos, playerRef));
            }, 50L, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** Handles deferred block-place logic after Hytale commits the block update. */
    public class PulsePlaceBlockSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {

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
        public void handle(int entityRef, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull PlaceBlockEvent event) {
            ItemStack item = event.getItemInHand();
            if (item == null) return;
            String itemId = item.getItemId();
            if (itemId == null) return;
            Vector3i pos = event.getTargetBlock();
            World world = commandBuffer.getExternalData().getWorld();
            if (world == null) return;

            if (itemId.contains("BluestonePulse")) {
                Vector3i bPos = new Vector3i((int)pos.x, (int)pos.y, (int)pos.z);
                // Up and Down pulse items are replaced by the plain "BluestonePulse" block with
                // rotation 4 before the generator is registered.
                boolean needsRotation = itemId.contains("BluestonePulseUp") || itemId.contains("BluestonePulseDown");
                // The 100 ms delay lets the placed block be committed before it is overwritten and
                // registered.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        if (needsRotation) {
                            WorldBlocks.setBlock(world, bPos.x, bPos.y, bPos.z, "BluestonePulse", 4);
                        }
                        registerPulseGenerator(world, bPos);
                    });
                }, 100L, java.util.concurrent.TimeUnit.MILLISECONDS);
            } else if (itemId.contains("BluestoneBeamSensor")) {
                Vector3i bPos = new Vector3i((int)pos.x, (int)pos.y, (int)pos.z);
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> sensors.registerBeam(world, bPos, false));
                }, 100L, java.util.concurrent.TimeUnit.MILLISECONDS);
            } else if (itemId.contains("BluestoneDaylightSensor")) {
                Vector3i bPos = new Vector3i((int)pos.x, (int)pos.y, (int)pos.z);
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> sensors.registerDaylightSensor(world, bPos));
                }, 50L, java.util.concurrent.TimeUnit.MILLISECONDS);
            } else if (itemId.contains("BluestoneComparator")) {
                Vector3i bPos = new Vector3i((int)pos.x, (int)pos.y, (int)pos.z);
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        // The block below is checked before the block above, so a comparator with
                        // a container on both sides becomes the Up variant. With neither, the
                        // placed block is kept, and it is registered in every case.
                        if (sensors.isContainerAt(world, new Vector3i((int)bPos.x, (int)bPos.y - 1, (int)bPos.z))) {
                            WorldBlocks.setBlock(world, bPos.x, bPos.y, bPos.z, "BluestoneComparatorUp", 4);
                        } else if (sensors.isContainerAt(world, new Vector3i((int)bPos.x, (int)bPos.y + 1, (int)bPos.z))) {
                            WorldBlocks.setBlock(world, bPos.x, bPos.y, bPos.z, "BluestoneComparatorDown", 4);
                        }
                        sensors.registerComparator(world, bPos);
                    });
                }, 50L, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
        }
    }

    /** Cleans up custom Bluestone components when the block is broken. */
    public class PulseBreakBlockSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {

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
        public void handle(int entityRef, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull BreakBlockEvent event) {
            BlockType bt = event.getBlockType();
            if (bt == null) return;
            String id = bt.getId();
            if (id == null) return;
            Vector3i pos = event.getTargetBlock();
            if (breakIsBlocked(pos, id, chunk, entityRef)) return;

            // These unregistrations run at once on the event thread. This system runs separately
            // from BluestoneBreakBlockSystem on the same break event.
            if (id.contains("BluestonePulse")) {
                unregisterPulseGenerator(pos);
            } else if (id.contains("BluestoneComparator")) {
                sensors.unregisterComparator(pos);
            }
        }
    }

    /** Orients placed Bluestone torches by the player's vertical look and registers them. */
    public class TorchPlaceBlockSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {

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
        public void handle(int entityRef, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull PlaceBlockEvent event) {
            try {
                ItemStack item = event.getItemInHand();
                if (item == null) return;
                String itemId = item.getItemId();
                if (itemId == null) return;
                Vector3i pos = event.getTargetBlock();
                World world = commandBuffer.getExternalData().getWorld();
                if (world == null) return;
                if (!itemId.contains("BluestoneTorch")) return;
                // The vertical look is read at placement time, so the delayed task orients the
                // torch by where the player was looking then. A value of 0 leaves the torch as
                // placed.
                int lookRot = lookVertical(chunk, entityRef);
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        try {
                            BlockType bt = WorldBlocks.getBlockType(world, pos);
                            if (bt == null) return;
                            String id = bt.getId();
                            // The block is checked again after the delay. If it was broken or
                            // replaced in the meantime, nothing is swapped or registered.
                            if (id == null || !id.contains("BluestoneTorch")) return;
                            // Up and Down torches are left as they are; only the plain torch is
                            // swapped.
                            if (id.contains("BluestoneTorchUp") || id.contains("BluestoneTorchDown")) { }
                            else {
                                String wantedId = null;
                                if (lookRot > 0) {
                                    wantedId = "BluestoneTorchUp";
                                } else if (lookRot < 0) {
                                    wantedId = "BluestoneTorchDown";
                                }
                                if (wantedId != null) {
                                    int placedIdx = BlockType.getAssetMap().getIndex(wantedId);
                                    // A negative index means no asset with that id is loaded. The
                                    // torch then stays as placed but is still registered below.
                                    if (placedIdx >= 0) {
                                        BlockType wantedBt = (BlockType)BlockType.getAssetMap().getAsset(placedIdx);
                                        WorldBlocks.setBlock(world, pos.x, pos.y, pos.z, placedIdx, wantedBt, 0, 0, 0);
                                    }
                                }
                            }
                            // Registration runs for every torch variant, including Up and Down
                            // torches that were placed directly and torches whose swap was
                            // skipped.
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
        public void handle(int entityRef, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull BreakBlockEvent event) {
            try {
                BlockType bt = event.getBlockType();
                if (bt == null) return;
                String id = bt.getId();
                if (id == null) return;
                if (!id.contains("BluestoneTorch")) return;
                Vector3i pos = event.getTargetBlock();
                if (breakIsBlocked(pos, id, chunk, entityRef)) return;
                World world = commandBuffer.getExternalData().getWorld();
                if (world == null) return;
                // The torch is unregistered 50 ms after the break, on the world thread.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> unregisterTorch(pos, world));
                }, 50L, java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (Exception e) { }
        }
    }



}
