package de.fenmenex.bluestone;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockBreakingDropType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemTool;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemToolSpec;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.blockset.BlockSetModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import org.joml.Vector3i;

/**
 * Plugin holding the place/break event systems for plates, lamps, rail parts and carts. Every
 * handler reacts 50 ms after the event on the world thread and re-reads the block there.
 * Exceptions are swallowed, so a failure only drops that one update.
 */
public class FenmenexBluestone extends JavaPlugin {

    /** Rotationsindex des Blocks an (x, y, z); 0, wenn der Chunk nicht geladen ist. */
    static int rotationIndexAt(World world, int x, int y, int z) {
        // The chunk is checked first, so an unloaded chunk gives 0 instead of a rotation read.
        // Callers cannot tell this 0 from a real rotation index 0.
        return WorldBlocks.getChunk(world, ChunkUtil.indexChunkFromBlock(x, z)) == null ? 0
                : WorldBlocks.getRotationIndex(world, x, y, z);
    }

    /**
     * Created during field initialisation with this plugin. Every rail system above shares this
     * one instance.
     */
    final RailModule railModule = new RailModule(this);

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
                // Substring match, so any block id containing this name counts as a plate.
                if (blockId == null || !blockId.contains("BluestonePressurePlate")) return;

                Vector3i targetBlock = event.getTargetBlock();

                // A blocked break returns before anything is scheduled, so the plate stays
                // registered.
                if (breakIsBlocked(targetBlock, blockId, chunk, index)) return;

                World world = ((EntityStore) cmd.getExternalData()).getWorld();
                if (world == null) return;

                // The scheduler thread is not the world thread, so the delayed work is handed back
                // via world.execute. The 50 ms delay means it sees the world after the event, not
                // during it.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    // Unlike the lamp path, the position is not re-checked here; the plate is
                    // unregistered whenever the break passed breakIsBlocked.
                    world.execute(() -> unregisterPlate(targetBlock, world));
                }, 50, TimeUnit.MILLISECONDS);
            } catch (Exception e) {}
        }
    }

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
                World world = ((EntityStore) cmd.getExternalData()).getWorld();
                if (world == null) return;

                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        try {
                            // Re-read after the delay: if the placement did not produce a plate
                            // here, nothing is registered.
                            BlockType bt = WorldBlocks.getBlockType(world, targetBlock);
                            if (bt == null) return;
                            String btId = bt.getId();
                            if (btId == null || !btId.contains("BluestonePressurePlate")) return;
                            // Persisted first, then registered; both use the same position.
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

                World world = ((EntityStore) cmd.getExternalData()).getWorld();
                if (world == null) return;

                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        try {
                            BlockType current = WorldBlocks.getBlockType(world, targetBlock);
                            // If a lamp still stands here, the break did not take effect and the
                            // registration is kept.
                            if (current != null && current.getId() != null && current.getId().contains("BluestoneLamp")) return;
                            unregisterLamp(targetBlock, world);
                        } catch (Exception e) {}
                    });
                }, 50, TimeUnit.MILLISECONDS);
            } catch (Exception e) {}
        }
    }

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
                World world = ((EntityStore) cmd.getExternalData()).getWorld();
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
                // Every id accepted by isRailPartId goes through here, under the "railbooster"
                // key.
                if (blockId == null || !isRailPartId(blockId)) return;

                Vector3i targetBlock = event.getTargetBlock();

                if (breakIsBlocked(targetBlock, blockId, chunk, index)) return;

                World world = ((EntityStore) cmd.getExternalData()).getWorld();
                if (world == null) return;

                // A copy, so the delayed task does not depend on the event's vector staying
                // unchanged.
                Vector3i unregPos = new Vector3i(targetBlock.x, targetBlock.y, targetBlock.z);
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        try {
                            // Order: unregister, drop the persisted entry, then discard cached
                            // paths so no path still runs through the removed part.
                            redUnregister(world, unregPos);
                            removeFromPersistence("railbooster", unregPos);
                            railModule.invalidatePaths(world);
                        } catch (Exception e) {}
                    });
                }, 50, TimeUnit.MILLISECONDS);
            } catch (Exception e) {}
        }
    }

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
                World world = ((EntityStore) cmd.getExternalData()).getWorld();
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
                World world = ((EntityStore) cmd.getExternalData()).getWorld();
                if (world == null) return;
                final Vector3i placePos = new Vector3i(targetBlock.x, targetBlock.y, targetBlock.z);
                final RotationTuple rot = event.getRotation();
                final ItemStack placedItem = itemInHand;
                // Besitzer der Lore: UUID des platzierenden Spielers, sonst null.
                final var actRef = chunk.getReferenceTo(index);
                final Store<EntityStore> evStore = store;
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
                            // Reached only when the block placed here is still a cart block.
                            if (btId == null || !btId.contains("BluestoneCart")) return; // Platzierung scheiterte — keine Lore spawnen
                            // Lore nur auf einer Schiene oder direkt darueber.
                            boolean onRail = railModule.isRailAt(world, placePos.x, placePos.y, placePos.z);
                            // A rail directly below counts too, so a cart may be placed one block
                            // above a rail.
                            boolean onSlope = railModule.isRailAt(world, placePos.x, placePos.y - 1, placePos.z);
                            // Der platzierte Block wird immer entfernt; die Lore entsteht ueber das RailModule.
                            WorldBlocks.setBlock(world, placePos.x, placePos.y, placePos.z, "Empty", 4);
                            clearBlockOwner(placePos);
                            if (!onRail && !onSlope) {
                                // Nicht auf Schienen → Lore zurückgeben.
                                try {
                                    if (actRef != null && actRef.isValid()) {
                                        // Exactly one item is returned, whatever the quantity of
                                        // the stack that was held.
                                        Player.giveItem(placedItem.withQuantity(1), actRef, evStore);
                                    }
                                } catch (Exception ignored) {}
                                try {
                                    // The message is sent even if the item could not be returned.
                                    // A failed lookup is swallowed.
                                    PlayerRef pr = evStore.getComponent(actRef, PlayerRef.getComponentType());
                                    if (pr != null) pr.sendMessage(Message.raw(
                                        "Loren lassen sich nur auf Schienen platzieren."));
                                } catch (Exception ignored) {}
                                return;
                            }
                            // Zelle schon von einer Lore belegt? -> Item zurueck.
                            if (railModule.cartOccupiesPlaceCell(world, placePos)) {
                                try {
                                    if (actRef != null && actRef.isValid()) {
                                        Player.giveItem(placedItem.withQuantity(1), actRef, evStore);
                                    }
                                } catch (Exception ignored) {}
                                try {
                                    PlayerRef pr = evStore.getComponent(actRef, PlayerRef.getComponentType());
                                    if (pr != null) pr.sendMessage(Message.raw("Hier steht schon eine Lore."));
                                } catch (Exception ignored) {}
                                return;
                            }
                            // Blickrichtung aus der Platzier-Rotation ableiten.
                            float yaw = 0f;
                            try {
                                // The yaw faces opposite the direction vector. For example,
                                // (0,0,-1) gives atan2(0,1) = 0, (0,0,1) gives atan2(0,-1) = π,
                                // and (1,0,0) gives -π/2. On any failure the yaw stays 0.
                                Vector3i dir = getDirectionVector(rot.yaw());
                                yaw = (float) Math.atan2(-dir.x, -dir.z);
                            } catch (Exception ignored) {}
                            // The cart type is taken from the placed block id, not the item id.
                            // Both passed the "BluestoneCart" check.
                            railModule.onCartPlaced(world, placePos, yaw, RailModule.cartTypeFromItemId(btId), ownerUuidStr);
                        } catch (Exception ignored) {}
                    });
                }, 50, TimeUnit.MILLISECONDS);
            } catch (Exception e) {}
        }
    }

    /** Werkzeug-Spezifikation, mit der das Item den Block abbauen kann, oder null. */
    static ItemToolSpec specPowerDamageBlock(Item item, BlockType type, ItemTool tool) {
        // Null means the item cannot break the block: no gathering data, no gather type, a weapon
        // or builder tool, or too low a quality.
        if (type == null) return null;
        BlockGathering gathering = type.getGathering();
        if (gathering == null) return null;
        BlockBreakingDropType breaking = gathering.getBreaking();
        if (breaking == null) return null;
        String gatherType = breaking.getGatherType();
        if (gatherType == null) return null;
        // Weapons and builder tools never qualify, even if their tool specs would match.
        if (item != null && (item.getWeapon() != null || item.getBuilderTool() != null)) return null;
        int quality = breaking.getQuality();
        if (tool != null) {
            ItemToolSpec[] specs = tool.getSpecs();
            if (specs == null) return null;
            // Only the first spec with a matching gather type decides. A later matching spec is
            // never looked at.
            for (ItemToolSpec spec : specs) {
                if (Objects.equals(spec.getGatherType(), gatherType)) {
                    // The quality must reach the block's quality. For example, spec 1 against
                    // block 2 gives null, while 2 against 2 passes.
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
        // Soft blocks and blocks without gathering data cost no durability.
        if (type == null) return 0.0;
        BlockGathering gathering = type.getGathering();
        if (gathering != null && !gathering.isSoft()) {
            // item must not be null here: it is dereferenced whenever the block has non-soft
            // gathering.
            if (item.getTool() == null) return 0.0;
            ItemTool.DurabilityLossBlockTypes[] lossTypes = item.getTool().getDurabilityLossBlockTypes();
            // With no per-block rules, the item's default loss per hit applies.
            if (lossTypes == null) return item.getDurabilityLossOnHit();
            String blockId = type.getId();
            int blockIndex = BlockType.getAssetMap().getIndex(blockId);
            // Integer.MIN_VALUE is the asset map's "not found" result. An unregistered block id
            // throws instead of silently using the default.
            if (blockIndex == Integer.MIN_VALUE) {
                throw new IllegalArgumentException("Unknown block type: " + blockId);
            }
            BlockSetModule blockSets = BlockSetModule.getInstance();
            // Within each loss entry, direct block indexes are tested before block sets, and the
            // first match across entries wins. For example, a block listed in entry 2 and in a set
            // of entry 1 gets entry 1's loss.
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
            // No entry matched, so the item's default loss applies.
            return item.getDurabilityLossOnHit();
        }
        return 0.0;
    }
}
