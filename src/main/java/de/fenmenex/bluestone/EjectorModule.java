/*
 * Runs two kinds of item-handling blocks: ejectors, which move one item at a time out of their own
 * container, and incinerators, which destroy what they receive and show a glow level through block
 * variants. The place and break event systems register or unregister each block in the plugin's
 * shared maps (activeEjectors, activeIncinerators) and in its autonomous-block registry. A trigger
 * passes a per-ejector cooldown, takes one item from the first usable slot, and offers it to the
 * container on the output side before dropping it as an entity. Feeding an incinerator raises its
 * level, and incineratorTickWorld lowers it over time until the entry is removed when cold.
 */
package de.fenmenex.bluestone;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Ejector and Incinerator module.
 *
 * <p>Ejector: when triggered, it takes one item from its container and pushes
 * it into the container on its output side, or drops it there when that fails.
 * Incinerator: items arriving in it are consumed and make it glow; the glow
 * cools down over time.
 */
final class EjectorModule {
    /**
     * All shared state lives on the plugin (maps, constants, helpers); this module holds no maps
     * of its own.
     */
    private final FenmenexBluestone plugin;

    EjectorModule(FenmenexBluestone plugin) {
        this.plugin = plugin;
    }
    /**
     * redRegister runs on every call, but putIfAbsent on the position key makes sure the
     * autonomous-block registration happens only for the first call at a given position.
     */
    void registerEjector(World world, Vector3i pos) {
        plugin.redRegister(world, pos);
        String key = FenmenexBluestone.posKey(pos);
        if (plugin.activeEjectors.putIfAbsent(key, new FenmenexBluestone.EjectorData(world, pos)) == null) {
            plugin.registerAutonomousBlock("ejector", world, pos, "BluestoneEjector", null);
        }
    }

    /**
     * Mirrors registration: the autonomous entry is removed only if the map actually held an
     * ejector at this key, so unregistering an unknown position only affects the red registration.
     */
    void unregisterEjector(Vector3i pos) {
        plugin.redUnregister(pos);
        if (plugin.activeEjectors.remove(FenmenexBluestone.posKey(pos)) != null) {
            plugin.unregisterAutonomousBlock("ejector", pos);
        }
    }

    /**
     * Positions without an entry in activeEjectors are ignored, so triggers on unregistered blocks
     * do nothing.
     */
    void triggerEjector(Vector3i pos) {
        FenmenexBluestone.EjectorData data = plugin.activeEjectors.get(FenmenexBluestone.posKey(pos));
        if (data == null) return;

        long now = System.currentTimeMillis();
        // Wall-clock cooldown: if the cooldown were 500 ms and the last eject was at t=1000, a
        // trigger at t=1400 is dropped and one at t=1500 proceeds.
        if (now - data.lastEjectTime < FenmenexBluestone.EJECT_COOLDOWN_MS) return;
        // The timestamp is stored before ejecting, so a trigger that finds an empty container
        // still uses up the cooldown window.
        data.lastEjectTime = now;

        ejectItem(data);
    }

    void ejectItem(FenmenexBluestone.EjectorData data) {
        BlockType blockType = WorldBlocks.getBlockType(data.world, data.pos);
        if (blockType == null) return;
        String blockId = blockType.getId();
        // The contains check accepts the Up and Down variants as well, since their ids include the
        // base name.
        if (blockId == null || !(blockId.contains("BluestoneEjector"))) return;

        ItemContainerBlock cb = BlockModule.getComponent(ItemContainerBlock.getComponentType(),
            data.world, data.pos.x, data.pos.y, data.pos.z);
        if (cb == null) return;
        ItemContainer container = cb.getItemContainer();
        if (container == null) return;

        // Find first non-empty slot and extract one item
        ItemStack toEject = null;
        // The first slot holding a non-empty, valid stack wins; later slots are not looked at in
        // the same trigger.
        for (short i = 0; i < container.getCapacity(); i++) {
            ItemStack slot = container.getItemStack(i);
            if (slot != null && !slot.isEmpty() && slot.isValid()) {
                // A stack of 5 is written back as 4 and a new stack of 1 is ejected; a stack of
                // exactly 1 is removed from the slot and ejected as is.
                if (slot.getQuantity() > 1) {
                    container.setItemStackForSlot(i, slot.withQuantity(slot.getQuantity() - 1));
                    toEject = slot.withQuantity(1);
                } else {
                    container.removeItemStackFromSlot(i);
                    toEject = slot;
                }
                break;
            }
        }
        if (toEject == null) return;

        // Eject outward: into neighbor container if exists, else spawn item
        Vector3i outDir = getEjectorOutputDirection(data.world, data.pos, blockId);
        Vector3i neighborPos = new Vector3i(
            data.pos.x + outDir.x, data.pos.y + outDir.y, data.pos.z + outDir.z);

        ItemContainerBlock neighborCb = BlockModule.getComponent(
            ItemContainerBlock.getComponentType(),
            data.world, neighborPos.x, neighborPos.y, neighborPos.z);
        if (neighborCb != null) {
            ItemContainer neighborContainer = neighborCb.getItemContainer();
            // incineratorConsume only acts if the neighbour is an incinerator; for any other
            // container the item simply stays there after the add.
            if (neighborContainer != null
                    && neighborContainer.addItemStack(toEject).succeeded()) {
                // If the receiver is an incinerator, it consumes the items
                // and heats up.
                incineratorConsume(data.world, neighborPos, neighborContainer, toEject.getQuantity());
                return;
            }
        }
        // Reached when there is no neighbour container, its container is null, or the add did not
        // succeed; the item drops in the neighbour cell, not in the ejector's own cell.
        spawnItemEntity(data.world, neighborPos, toEject);
    }

    // Spawn a dropped item entity right at the destination
    void spawnItemEntity(World world, Vector3i pos, ItemStack stack) {
        try {
            Store<EntityStore> store = world.getEntityStore().getStore();
            // Centres the drop horizontally and lifts it slightly above the block floor, e.g.
            // block (10, 64, -3) gives (10.5, 64.3, -2.5).
            Vector3d dropPos = new Vector3d(pos.x + 0.5, pos.y + 0.3, pos.z + 0.5);
            List<ItemStack> items = new ArrayList<>();
            items.add(stack);
            Holder<EntityStore>[] drops = ItemComponent.generateItemDrops(
                store, items, dropPos, Rotation3f.IDENTITY);
            if (drops != null && drops.length > 0) {
                store.addEntities(drops, AddReason.SPAWN);
            }
        } catch (Exception ignored) {
        }
    }

    // Output direction depends on variant and rotation. The name encodes the
    // variant: Up/Down eject vertically. Otherwise the horizontal rotation
    // decides.
    Vector3i getEjectorOutputDirection(World world, Vector3i pos, String blockId) {
        // Up is tested before Down, and both are substring tests, so any id containing "Up" ejects
        // upward.
        if (blockId.contains("Up")) return new Vector3i(0, 1, 0);
        if (blockId.contains("Down")) return new Vector3i(0, -1, 0);
        // Chunk not loaded: fall back to -Z.
        if (WorldBlocks.getChunk(world, ChunkUtil.indexChunkFromBlock(pos.x, pos.z)) == null) return new Vector3i(0, 0, -1);
        // Rotation indices 0 to 3 map to -Z, -X, +Z and +X; any other value falls back to -Z. For
        // example, rotation 1 at (5, 0, 5) ejects into (4, 0, 5).
        switch (WorldBlocks.getRotationIndex(world, pos.x, pos.y, pos.z)) {
            case 0: return new Vector3i(0, 0, -1);
            case 1: return new Vector3i(-1, 0, 0);
            case 2: return new Vector3i(0, 0, 1);
            case 3: return new Vector3i(1, 0, 0);
            default: return new Vector3i(0, 0, -1);
        }
    }

    // Incinerator
    // -------------------------------------------------------------------

    void registerIncinerator(World world, Vector3i pos) {
        // The callback forgets the glow state and resets the block to its
        // cold variant.
        plugin.registerAutonomousBlock("incinerator", world, pos, "BluestoneIncinerator",
            (w, p) -> { plugin.activeIncinerators.remove(FenmenexBluestone.posKey(p)); applyIncineratorLevel(w, p, 0); });
    }

    /**
     * Drops the glow entry and the autonomous registration; unlike the registration callback, it
     * does not reset the block variant.
     */
    void unregisterIncinerator(Vector3i pos) {
        plugin.activeIncinerators.remove(FenmenexBluestone.posKey(pos));
        plugin.unregisterAutonomousBlock("incinerator", pos);
    }

    boolean isIncineratorAt(World world, Vector3i pos) {
        try {
            BlockType bt = WorldBlocks.getBlockType(world, pos);
            String id = bt != null ? bt.getId() : null;
            // The prefix test on the cleaned id also matches the glowing "BluestoneIncineratorG…"
            // variants, so a hot incinerator is still recognised.
            return id != null && FenmenexBluestone.cleanBlockId(id).startsWith("BluestoneIncinerator");
        } catch (Exception ex) {
            return false;
        }
    }

    // Only an incinerator consumes: its container is emptied and the amount
    // feeds its glow.
    void incineratorConsume(World world, Vector3i pos, ItemContainer container, int qty) {
        try {
            // This guard is what lets an ejector feed ordinary containers through the same path
            // without losing items.
            if (!isIncineratorAt(world, pos)) return;
            // clear empties the whole container, not only the stack that just arrived.
            if (container != null) container.clear();
            incineratorFeed(world, pos, qty);
        } catch (Exception ignored) {
        }
    }

    void incineratorFeed(World world, Vector3i pos, int qty) {
        String key = FenmenexBluestone.posKey(pos);
        // The first feed creates the entry; the position is copied so the stored entry does not
        // share the caller's vector.
        FenmenexBluestone.IncineratorData d = plugin.activeIncinerators.computeIfAbsent(key,
            k -> new FenmenexBluestone.IncineratorData(world, new Vector3i(pos.x, pos.y, pos.z)));
        // One level per started batch of 8 items, capped at level 4
        int gain = 1 + Math.max(0, qty - 1) / FenmenexBluestone.INCINERATOR_ITEMS_PER_LEVEL;
        d.level = Math.min(FenmenexBluestone.INCINERATOR_MAX_LEVEL, d.level + gain);
        // Resetting idleTicks restarts the full decay delay after every feed.
        d.idleTicks = 0;
        applyIncineratorLevel(world, pos, d.level);
    }

    void applyIncineratorLevel(World world, Vector3i pos, int level) {
        try {
            BlockType bt = WorldBlocks.getBlockType(world, pos);
            String cur = bt != null ? bt.getId() : null;
            if (cur == null) return;
            // Level 0 or below maps to the cold block; level n maps to the id with suffix "G" plus
            // n, e.g. level 2 gives BluestoneIncineratorG2.
            String want = level <= 0 ? "BluestoneIncinerator" : "BluestoneIncineratorG" + level;
            // Skipping an unchanged variant avoids a redundant setBlock on every feed at the
            // capped level.
            if (FenmenexBluestone.cleanBlockId(cur).equals(want)) return;
            WorldBlocks.setBlock(world, pos.x, pos.y, pos.z, want, FenmenexBluestone.NO_BREAK_PARTICLES);
        } catch (Exception ignored) {
        }
    }

    /**
     * The map holds incinerators of all worlds, so each entry is filtered by world name before it
     * is touched.
     */
    void incineratorTickWorld(World world) {
        if (plugin.activeIncinerators.isEmpty()) return;
        String wname = world.getName();
        for (FenmenexBluestone.IncineratorData d : plugin.activeIncinerators.values()) {
            try {
                if (d.world == null || !wname.equals(d.world.getName())) continue;
                // A sleeping cell is skipped without counting idle ticks, so its decay resumes
                // where it stopped once the cell is awake again.
                if (!plugin.cellAwake(d.world, d.pos)) continue; // sleeping cell: frozen glow
                // An entry whose block is no longer an incinerator (broken or replaced) is removed
                // without changing any block.
                if (!isIncineratorAt(world, d.pos)) {
                    plugin.activeIncinerators.remove(FenmenexBluestone.posKey(d.pos));
                    continue;
                }
                // Only glowing incinerators are in the map and cool down;
                // every sixth tick one level of glow decays.
                d.idleTicks++;
                if (d.idleTicks < FenmenexBluestone.INCINERATOR_DECAY_TICKS) continue;
                d.idleTicks = 0;
                // Each decay step lowers the level by one, e.g. 3 becomes 2; when it reaches 0 the
                // cold variant is set and the entry is removed.
                d.level = d.level - 1;
                applyIncineratorLevel(world, d.pos, d.level);
                if (d.level <= 0) plugin.activeIncinerators.remove(FenmenexBluestone.posKey(d.pos));
            } catch (Exception ignored) {
            }
        }
    }

    // -------------------------------------------------------------------
    // ECS Event Systems
    // -------------------------------------------------------------------

    public class IncineratorPlaceBlockSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        /**
         * Each event system has an empty query and is placed in RootDependency.lastSet ordering;
         * handle does the item-id or block-id filtering itself.
         */
        public IncineratorPlaceBlockSystem() { super(PlaceBlockEvent.class); }
        @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }

        @Override
        public void handle(int index,
                @Nonnull ArchetypeChunk<EntityStore> chunk,
                @Nonnull Store<EntityStore> store,
                @Nonnull CommandBuffer<EntityStore> buffer,
                @Nonnull PlaceBlockEvent event) {
            ItemStack item = event.getItemInHand();
            if (item == null) return;
            String itemId = item.getItemId();
            // Placement is recognised by the id of the item in hand, not by the block that ends up
            // in the world.
            if (itemId == null || !itemId.contains("BluestoneIncinerator")) return;

            Vector3i pos0 = event.getTargetBlock();
            World world = buffer.getExternalData().getWorld();
            if (world == null) return;
            // The target is copied so the delayed task works on its own vector.
            Vector3i pos = new Vector3i(pos0.x, pos0.y, pos0.z);

            // Registration runs 50 ms later and on the world's own thread through world.execute,
            // not inside the event handler.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                world.execute(() -> registerIncinerator(world, pos));
            }, 50, TimeUnit.MILLISECONDS);
        }
    }

    public class IncineratorBreakBlockSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        public IncineratorBreakBlockSystem() { super(BreakBlockEvent.class); }
        @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }

        @Override
        public void handle(int index,
                @Nonnull ArchetypeChunk<EntityStore> chunk,
                @Nonnull Store<EntityStore> store,
                @Nonnull CommandBuffer<EntityStore> buffer,
                @Nonnull BreakBlockEvent event) {
            BlockType bt = event.getBlockType();
            if (bt == null) return;
            String id = bt.getId();
            if (id == null || !id.contains("BluestoneIncinerator")) return;
            // If the break is blocked, the block stays, so its registration and glow are kept.
            if (plugin.breakIsBlocked(event.getTargetBlock(), id, chunk, index)) return;
            // Unregistering on break leaves no cold-variant reset, since the block itself is gone.
            unregisterIncinerator(event.getTargetBlock());
        }
    }

    public class EjectorPlaceBlockSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        public EjectorPlaceBlockSystem() { super(PlaceBlockEvent.class); }
        @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }

        @Override
        public void handle(int index,
                @Nonnull ArchetypeChunk<EntityStore> chunk,
                @Nonnull Store<EntityStore> store,
                @Nonnull CommandBuffer<EntityStore> buffer,
                @Nonnull PlaceBlockEvent event) {
            ItemStack item = event.getItemInHand();
            if (item == null) return;
            String itemId = item.getItemId();
            if (itemId == null || !itemId.contains("BluestoneEjector")) return;

            Vector3i pos0 = event.getTargetBlock();
            World world = buffer.getExternalData().getWorld();
            if (world == null) return;
            Vector3i pos = new Vector3i(pos0.x, pos0.y, pos0.z);
            // Looking up or down while placing swaps in the vertical variant.
            int vertical = plugin.lookVertical(chunk, index);

            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                world.execute(() -> {
                    // The variant swap happens before registerEjector in the same task, so later
                    // calls to ejectItem read the Up or Down id when choosing the direction.
                    if (vertical > 0) WorldBlocks.setBlock(world, pos.x, pos.y, pos.z, "BluestoneEjectorUp", FenmenexBluestone.NO_BREAK_PARTICLES);
                    else if (vertical < 0) WorldBlocks.setBlock(world, pos.x, pos.y, pos.z, "BluestoneEjectorDown", FenmenexBluestone.NO_BREAK_PARTICLES);
                    registerEjector(world, pos);
                });
            }, 50, TimeUnit.MILLISECONDS);
        }
    }

    public class EjectorBreakBlockSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        public EjectorBreakBlockSystem() { super(BreakBlockEvent.class); }
        @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }

        @Override
        public void handle(int index,
                @Nonnull ArchetypeChunk<EntityStore> chunk,
                @Nonnull Store<EntityStore> store,
                @Nonnull CommandBuffer<EntityStore> buffer,
                @Nonnull BreakBlockEvent event) {
            BlockType bt = event.getBlockType();
            if (bt == null) return;
            String id = bt.getId();
            if (id == null || !id.contains("BluestoneEjector")) return;
            // A blocked break keeps the ejector registered, matching the incinerator's break
            // handling.
            if (plugin.breakIsBlocked(event.getTargetBlock(), id, chunk, index)) return;
            unregisterEjector(event.getTargetBlock());
        }
    }

}
