package de.fenmenex.bluestone;

import com.hypixel.hytale.builtin.adventure.farming.states.FarmingBlock;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.HarvestingDropType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.farming.FarmingData;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.farming.FarmingStageData;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemTool;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemToolSpec;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.interaction.BlockHarvestUtils;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * The Bluestone Applicator — a directional block that, on a redstone signal, uses the item
 * held in its own container on the block it faces: placing blocks, breaking blocks, sowing
 * seeds, planting saplings, and placing or scooping fluids with buckets. With an empty
 * container it harvests the crop in front of it instead.
 *
 * <p>Three variants, told apart by block id: Horizontal ({@code BluestoneApplicator}, facing
 * follows the block rotation), Up ({@code BluestoneApplicatorUp}) and Down
 * ({@code BluestoneApplicatorDown}).
 *
 * <p>This module owns the applicator block/event layer and calls back into
 * {@code FenmenexBluestone} directly for plugin-wide helpers (redstone registration,
 * {@code canMoveBlock}, caches) — same-package access, no extra indirection.
 */
final class ApplicatorModule {

    /** Owning plugin — for cross-module calls and direct access to plugin-wide helpers. */
    private final FenmenexBluestone plugin;

    /** Stores a reference to the owning plugin. */
    ApplicatorModule(FenmenexBluestone plugin) {
        this.plugin = plugin;
    }

    /** Registers an applicator with redstone + persistence + the shared autonomous registry. */
    void registerApplicator(World world, Vector3i pos, UUID uuid) {
        plugin.redRegister(world, pos);
        String key = FenmenexBluestone.posKey(pos);
        plugin.applicatorOwnerMap.put(key, uuid);
        saveOwner(pos, uuid);
        // The callback captures this placer's uuid, so every position handed to it is mapped back
        // to the same owner.
        plugin.registerAutonomousBlock("applicator", world, pos, "BluestoneApplicator", (w, p) -> plugin.applicatorOwnerMap.put(FenmenexBluestone.posKey(p), uuid));
    }

    /** Unregisters an applicator from redstone + owner tracking + autonomous registry. */
    void unregisterApplicator(Vector3i pos) {
        plugin.redUnregister(pos);
        String key = FenmenexBluestone.posKey(pos);
        plugin.applicatorOwnerMap.remove(key);
        plugin.removeApplicatorOwner(pos);
        plugin.unregisterAutonomousBlock("applicator", pos);
    }

    /** Returns the output direction vector based on which Applicator variant is placed. */
    Vector3i getApplicatorOutputDirection(World world, Vector3i pos) {
        BlockType currentBlock = WorldBlocks.getBlockType(world, pos);
        // Without a readable block type the applicator falls back to facing -Z.
        if (currentBlock == null)
            return new Vector3i(0, 0, -1);
        String blockId = currentBlock.getId();
        if (blockId == null)
            return new Vector3i(0, 0, -1);
        // Matching is by substring. The horizontal id contains neither "Up" nor "Down", so it
        // falls through to the rotation lookup.
        if (blockId.contains("BluestoneApplicatorUp"))
            return new Vector3i(0, 1, 0);
        if (blockId.contains("BluestoneApplicatorDown"))
            return new Vector3i(0, -1, 0);
        // Horizontal: use rotation yaw to compute the output direction
        RotationTuple rotation = RotationTuple.get(plugin.rotationIndexAt(world, pos.x, pos.y, pos.z));
        return plugin.getDirectionVector(rotation.yaw());
    }

    // ── Applicator: redstone-powered block execution ────────

    /**
     * When redstone powers an Applicator, act on the block it faces:
     * - Container empty → harvest the crop in front.
     * - Special item (bucket, seed, sapling) → its own special action.
     * - Block item + target empty → PLACE it in-world.
     * - Target occupied → BREAK it with the loaded item (non-plant items only).
     * - Target empty, item is neither tool nor weapon → DROP one in front.
     */
    void onApplicatorRedstoneSignal(World world, Vector3i pos) {
        // The applicator's own item container
        var container = BlockModule.getComponent(
                ItemContainerBlock.getComponentType(), world, pos.x, pos.y, pos.z);
        if (container == null)
            return;

        var itemContainer = container.getItemContainer();
        if (itemContainer == null)
            return;

        // Empty container: harvest the crop in front of the applicator.
        if (isContainerTrulyEmpty(itemContainer)) {
            // Harvest uses the same one-block offset as every other action, including the Up and
            // Down variants.
            Vector3i applicatorDir = getApplicatorOutputDirection(world, pos);
            Vector3i harvestPos = new Vector3i(
                    pos.x + applicatorDir.x,
                    pos.y + applicatorDir.y,
                    pos.z + applicatorDir.z);
            // canMoveBlock gates both harvesting and every world change below, so permission is
            // checked against both positions.
            if (plugin.canMoveBlock(world, pos, harvestPos))
                applicatorHarvestCrop(world, harvestPos);
            return;
        }

        // Pick the first usable non-bucket stack; remember the first bucket as a fallback.
        ItemStack best = null;
        // Empty buckets, meaning ids that are keys of bucketScoop, have the lowest priority: a
        // non-bucket stack in any later slot wins over them. Filled buckets are not keys there, so
        // they count as ordinary candidates. Broken stacks are never chosen.
        short bestSlot = -1;
        ItemStack fallback = null;
        short fallbackSlot = -1;
        for (short i = 0; i < itemContainer.getCapacity(); i++) {
            ItemStack stack = itemContainer.getItemStack(i);
            if (stack == null || ItemStack.isEmpty(stack) || stack.isBroken())
                continue;
            if (!plugin.bucketScoop.containsKey(stack.getItemId())) {
                best = stack;
                bestSlot = i;
                break;
            }
            if (fallback == null) {
                fallback = stack;
                fallbackSlot = i;
            }
        }
        // No non-bucket item was loaded — use the bucket.
        if (best == null) {
            best = fallback;
            bestSlot = fallbackSlot;
        }
        // Reached when every occupied slot holds a broken stack. The container is not truly empty,
        // so no harvest happens either.
        if (best == null)
            return;

        // Calculate the target position: one block in the direction the Applicator faces
        Vector3i applicatorDir = getApplicatorOutputDirection(world, pos);
        Vector3i targetPos = new Vector3i(
                pos.x + applicatorDir.x,
                pos.y + applicatorDir.y,
                pos.z + applicatorDir.z);

        Item item = best.getItem();
        String itemId = best.getItemId();

        // Check the target block
        BlockType targetBlock = WorldBlocks.getBlockType(world, targetPos);
        // A target counts as empty when it has no type, no id, an id containing "Empty", or a
        // blank id.
        boolean isTargetEmpty = (targetBlock == null) || (targetBlock.getId() == null)
                || targetBlock.getId().contains("Empty") || targetBlock.getId().isEmpty();

        // SPECIAL ACTIONS (checked FIRST): seeds sow, saplings plant, buckets
        // place/scoop fluids. Each path acts directly and consumes its own ingredient.
        if (applicatorSpecialAction(world, pos, targetPos, isTargetEmpty, itemContainer, bestSlot, best, itemId))
            return;

        // Only block items are placed, and only into an empty target.
        if (item != null && item.hasBlockType() && isTargetEmpty) {
            if (!plugin.canMoveBlock(world, pos, targetPos))
                return;
            // The ingredient is consumed only when the block was actually set. Passing no target
            // block makes the consume step use the item's own loss, or 1.0.
            if (applicatorPlaceBlock(world, targetPos, best)) {
                applicatorConsumeItem(itemContainer, bestSlot, best, null);
            }
        } else if (!isTargetEmpty) {
            // Plant ingredients that had no special action (for example seeds with no crop block)
            // never break an occupied target.
            if (plugin.isPlantLikeItem(item, itemId))
                return; // never trample an occupied block with a crop ingredient
            if (!plugin.canMoveBlock(world, pos, targetPos))
                return;
            applicatorBreakBlock(world, targetPos, best);
            // Tool loses durability when used to break a block
            if (plugin.config.applicatorToolDurability) {
                // Wear is applied only when the config flag is on, and it does not depend on the
                // break result.
                applicatorWearTool(itemContainer, bestSlot, best, targetBlock);
            }
        } else {
            // Only reached with an empty target and an item that has no block type. Tools and
            // weapons stay loaded; anything else drops one unit.
            boolean hasAction = (item != null && item.getTool() != null)
                    || (item != null && item.getWeapon() != null);
            if (!hasAction) {
                applicatorDropItemFromContainer(world, targetPos, itemContainer, bestSlot, best);
            }
        }
    }

    /**
     * Dispatch the Applicator's non-block interactions. Each special item is matched by id, acts
     * directly on the world, and consumes its own ingredient — returns true when the item was a
     * special item (handled), false to fall through to the generic block place/break path.
     * A path whose precondition fails (wrong ground, occupied target) returns true WITHOUT acting
     * or consuming.
     */
    boolean applicatorSpecialAction(World world, Vector3i appPos, Vector3i targetPos,
            boolean isTargetEmpty, ItemContainer itemContainer, short bestSlot, ItemStack best, String itemId) {
        if (itemId == null)
            return false;

        // ── Filled bucket: place its fluid source into an empty target ──
        String fillFluid = plugin.bucketFillFluid.get(itemId);
        if (fillFluid != null) {
            // Returning true even on failure keeps a filled bucket out of the generic break path,
            // so it never damages an occupied target.
            if (!isTargetEmpty || !plugin.canMoveBlock(world, appPos, targetPos))
                return true; // target must be empty and permitted — leave the bucket untouched
            if (!placeFluidSource(world, targetPos, fillFluid))
                return true;
            try {
                String emptyItemId = plugin.bucketFillEmpty.get(itemId);
                double maxDur = best.getMaxDurability();
                // With no max durability the result is 0.0, which forces the quantity branch.
                // Example: max 3, current 3 gives 2.0, so the same bucket stays in the slot with
                // one charge fewer.
                double newDurability = maxDur > 0.0 ? best.getDurability() - 1.0 : 0.0;
                int qty = best.getQuantity();
                if (newDurability > 0.0) {
                    // Durability mode: bucket survives with fewer charges.
                    itemContainer.setItemStackForSlot(bestSlot, best.withDurability(newDurability));
                } else if (qty > 1) {
                    // Quantity mode: consume one, return one empty.
                    itemContainer.setItemStackForSlot(bestSlot, best.withQuantity(qty - 1).withDurability(maxDur));
                    ItemStackTransaction addResult = itemContainer.addItemStack(new ItemStack(emptyItemId, 1));
                    // If the container has no room, the empty bucket is dropped as an entity at
                    // the target, on top of the fluid just placed.
                    if (addResult == null || !addResult.succeeded())
                        applicatorDropItem(world, targetPos, new ItemStack(emptyItemId, 1));
                } else {
                    // Last charge consumed — return empty bucket.
                    itemContainer.setItemStackForSlot(bestSlot, new ItemStack(emptyItemId, 1));
                }
            } catch (Exception ignored) {
            }
            return true;
        }

        // ── Empty bucket: scoop a full fluid cube into the matching filled bucket ──
        Map<Integer, String> scoopMap = plugin.bucketScoop.get(itemId);
        if (scoopMap != null) {
            // No emptiness check here: fluid can share a cell with a block the empty test would
            // reject, so only the fluid itself is tested.
            if (!plugin.canMoveBlock(world, appPos, targetPos))
                return true;
            try {
                Ref<ChunkStore> secRef = world.getChunkStore().getChunkSectionReferenceAtBlock(
                        targetPos.x, targetPos.y, targetPos.z);
                if (secRef == null || !secRef.isValid())
                    return true;
                FluidSection fs = secRef.getStore().getComponent(secRef,
                        FluidSection.getComponentType());
                if (fs == null)
                    return true;
                int fluidId = fs.getFluidId(targetPos.x, targetPos.y, targetPos.z);
                if (fluidId <= 0)
                    return true;
                String filledItem = scoopMap.get(fluidId);
                if (filledItem == null)
                    return true; // unknown fluid — leave it
                Fluid fluidDef = Fluid.getAssetMap().getAsset(fluidId);
                if (fluidDef == null)
                    return true;
                // Only full cubes are scooped.
                if (fs.getFluidLevel(targetPos.x, targetPos.y, targetPos.z) < fluidDef.getMaxFluidLevel())
                    return true;
                // The fluid is cleared before the filled bucket is written. If the engine refuses,
                // the bucket keeps its old state and no fluid is lost or duplicated.
                if (!fs.setFluid(targetPos.x, targetPos.y, targetPos.z, 0, (byte) 0))
                    return true; // engine refused — bucket untouched
                plugin.refreshSupport(world, targetPos);
                int qty = best.getQuantity();
                if (qty > 1) {
                    // One bucket of the stack is filled; with no room it drops at the target.
                    itemContainer.setItemStackForSlot(bestSlot, best.withQuantity(qty - 1));
                    ItemStackTransaction addResult = itemContainer.addItemStack(new ItemStack(filledItem, 1));
                    if (addResult == null || !addResult.succeeded())
                        applicatorDropItem(world, targetPos, new ItemStack(filledItem, 1));
                } else {
                    itemContainer.setItemStackForSlot(bestSlot, new ItemStack(filledItem, 1));
                }
            } catch (Exception ignored) {
            }
            return true;
        }

        // ── Crop seeds: sow when the target is empty over valid ground ──
        if (itemId.startsWith("Plant_Seeds_")) {
            String cropBlock = cropBlockForSeed(itemId);
            if (cropBlock == null || !isTargetEmpty || !plugin.canMoveBlock(world, appPos, targetPos))
                return true;
            // The block under the target must be farmland (or crystal soil for crystal seeds).
            if (!isValidSeedGround(world, new Vector3i(targetPos.x, targetPos.y - 1, targetPos.z), itemId))
                return true;
            try {
                WorldBlocks.setBlock(world, targetPos.x, targetPos.y, targetPos.z, cropBlock);
                applicatorConsumeOne(itemContainer, bestSlot, best);
            } catch (Exception ignored) {
            }
            return true;
        }

        // ── Saplings (name-prefix pattern) ──
        if (itemId.startsWith("Plant_Sapling_")) {
            if (!isTargetEmpty || !plugin.canMoveBlock(world, appPos, targetPos))
                return true; // never trample an occupied block with a sapling
            // Only require a soil block under the target.
            BlockType ground = WorldBlocks.getBlockType(world,
                    new Vector3i(targetPos.x, targetPos.y - 1, targetPos.z));
            if (ground == null || !plugin.isSoilBlock(ground))
                return true; // not soil — leave the sapling untouched
            try {
                // The sapling item id is used directly as the block id to place.
                WorldBlocks.setBlock(world, targetPos.x, targetPos.y, targetPos.z, itemId);
                applicatorConsumeOne(itemContainer, bestSlot, best);
            } catch (Exception ignored) {
            }
            return true;
        }

        return false;
    }

    /** Consume exactly one unit of the executing stack — used after a non-block special action. */
    void applicatorConsumeOne(ItemContainer itemContainer, short slot, ItemStack best) {
        try {
            int qty = best.getQuantity();
            if (qty > 1)
                itemContainer.setItemStackForSlot(slot, best.withQuantity(qty - 1));
            else
                itemContainer.removeItemStackFromSlot(slot);
        } catch (Exception ignored) {
        }
    }

    /**
     * The crop block a seed item grows, cached per seed id. Resolved first from the seed's
     * interaction config ({@link #seedTargetFromItemVars}), then by the naming convention
     * "Plant_Seeds_X" → "Plant_Crop_X_Block" (Eternal-aware), validated against the block
     * asset registry. Unresolved seeds are cached as an empty string and return null.
     */
    String cropBlockForSeed(String seedItemId) {
        String cached = plugin.seedCropCache.get(seedItemId);
        if (cached != null)
            return cached.isEmpty() ? null : cached;

        String crop = seedTargetFromItemVars(seedItemId);

        if (crop != null) {
            plugin.seedCropCache.put(seedItemId, crop);
            return crop;
        }

        // Fallback: derive the crop block from the seed name.
        String rest = seedItemId.substring("Plant_Seeds_".length());
        boolean eternal = rest.endsWith("_Eternal");
        if (eternal)
            rest = rest.substring(0, rest.length() - "_Eternal".length());
        String derived = "Plant_Crop_" + rest + "_Block" + (eternal ? "_Eternal" : "");
        boolean valid = false;
        try {
            int idx = BlockType.getAssetMap().getIndex(derived);
            // getIndex signals an unknown key with Integer.MIN_VALUE, so both that and negative
            // indices mean the block does not exist.
            valid = (idx != Integer.MIN_VALUE && idx >= 0);
        } catch (Exception ignored) {
        }

        // An exception during the index lookup also caches the seed as unresolved, so it is not
        // retried for this cache's lifetime.
        plugin.seedCropCache.put(seedItemId, valid ? derived : "");
        return valid ? derived : null;
    }

    // Resolve the seed's InteractionVars "SeedId" to the crop block it places: walk the
    // referenced interactions (RootInteraction ids, nested interaction/next fields) and
    // return the first valid blockTypeKey. Fields are read reflectively across the runtime
    // class hierarchy. Cycle-safe via a visited set; capped at 16 visited ids.
    @Nullable
    String seedTargetFromItemVars(String seedItemId) {
        try {
            var item = Item.getAssetMap().getAsset(seedItemId);
            if (item == null)
                return null;
            Map<String, String> vars = item.getInteractionVars();
            if (vars == null)
                return null;
            String rootId = vars.get("SeedId");
            if (rootId == null)
                return null;

            ArrayDeque<String> pending = new ArrayDeque<>();
            HashSet<String> seen = new HashSet<>();
            pending.add(rootId);
            // The cap counts distinct ids taken from the queue, so at most 16 interactions or root
            // interactions are inspected per seed.
            while (!pending.isEmpty() && seen.size() < 16) {
                String id = pending.poll();
                // seen.add fails for repeated ids, which breaks cycles between interactions that
                // reference each other.
                if (id == null || !seen.add(id))
                    continue;
                var interaction = Interaction.getAssetMap().getAsset(id);
                if (interaction == null) {
                    // Possibly a RootInteraction (id-list) — walk its InteractionIds further.
                    var root = RootInteraction.getAssetMap().getAsset(id);
                    if (root != null && root.getInteractionIds() != null)
                        for (String child : root.getInteractionIds())
                            pending.add(child);
                    continue;
                }
                // Walk the runtime class hierarchy for blockTypeKey (hit) or nested
                // interaction ids (interactions / next / interactionIds) to keep resolving.
                for (Class<?> c = interaction.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers()))
                            continue;
                        String fname = field.getName();
                        if (!fname.equals("blockTypeKey") && !fname.equals("interactions")
                                && !fname.equals("next") && !fname.equals("interactionIds"))
                            continue;
                        field.setAccessible(true);
                        // getDeclaredFields returns fields in no guaranteed order, so when one
                        // class declares both blockTypeKey and a nested id field, which one is
                        // seen first is not fixed.
                        Object value = field.get(interaction);
                        if (value == null)
                            continue;
                        // The first blockTypeKey found ends the whole walk. An unknown key returns
                        // null even when other pending ids might still resolve.
                        if (fname.equals("blockTypeKey") && value instanceof String key) {
                            int idx = BlockType.getAssetMap().getIndex(key);
                            return (idx != Integer.MIN_VALUE && idx >= 0) ? key : null;
                        } else if (value instanceof String nextId) {
                            pending.add(nextId);
                        } else if (value instanceof String[] nextIds) {
                            for (String n : nextIds)
                                pending.add(n);
                        }
                    }
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // True when the block at groundPos is valid ground for the seed: crystal soil for
    // crystal seeds, otherwise one of the known farmland blocks.
    boolean isValidSeedGround(World world, Vector3i groundPos, String seedItemId) {
        try {
            int under = WorldBlocks.getBlock(world, groundPos.x, groundPos.y, groundPos.z);
            boolean crystal = seedItemId.startsWith("Plant_Seeds_Health")
                    || seedItemId.startsWith("Plant_Seeds_Mana");
            // Prefer the seed's Secondary interaction id: it names crystal planting when it
            // contains "Crystal". If the config can't be read, keep the prefix guess above.
            try {
                var seedItem = Item.getAssetMap().getAsset(seedItemId);
                Map<InteractionType, String> inter = seedItem != null ? seedItem.getInteractions() : null;
                String secondary = (inter != null) ? inter.get(InteractionType.Secondary) : null;
                // When a Secondary interaction exists it overrides the prefix guess in both
                // directions.
                if (secondary != null)
                    crystal = secondary.contains("Crystal");
            } catch (Throwable ignored) {
            }
            if (crystal)
                return plugin.crystalSoilBlockId != Integer.MIN_VALUE && under == plugin.crystalSoilBlockId;
            return plugin.farmlandBlockIds.contains(under);
        } catch (Exception e) {
            return false;
        }
    }

    // Resolve the farmland block ids (tilled dirt and its state variants) and the crystal
    // soil block id from the BlockType asset index, then build the bucket registry.
    void resolvePlantingIds() {
        // Ids that do not resolve are simply left out, so farmland holds only the variants present
        // in the asset registry.
        for (String id : new String[] {
                "Soil_Dirt_Tilled",
                "*Soil_Dirt_Tilled_State_Definitions_Watered",
                "*Soil_Dirt_Tilled_State_Definitions_Fertilized",
                "*Soil_Dirt_Tilled_State_Definitions_Fertilized_Watered" }) {
            try {
                int idx = BlockType.getAssetMap().getIndex(id);
                if (idx != Integer.MIN_VALUE)
                    plugin.farmlandBlockIds.add(idx);
            } catch (Exception ignored) {
            }
        }
        try {
            plugin.crystalSoilBlockId = BlockType.getAssetMap().getIndex("Soil_Dirt_Crystal");
        } catch (Exception ignored) {
        }
        initBucketRegistry();
    }

    // Build the bucket maps once: for each bucket item, read its Filled_* state items via
    // Item.getItemForState and map filled item → fluid source, filled item → empty bucket,
    // and (per empty bucket) fluid id → filled item. Unresolvable states are skipped.
    void initBucketRegistry() {
        String[][] fillStates = {
                { "Filled_Water", "Water_Source" },
                { "Filled_Lava", "Lava_Source" },
                { "Filled_Poison", "Poison_Source" },
                { "Filled_Slime", "Slime_Source" },
                { "Filled_Slime_Red", "Slime_Red_Source" },
                { "Filled_Tar", "Tar_Source" } };
        for (String bucketId : new String[] { "Fenmenex_Bucket", "Container_Bucket" }) {
            try {
                Item bucket = Item.getAssetMap().getAsset(bucketId);
                if (bucket == null)
                    continue;
                Map<Integer, String> scoop = new HashMap<>();
                for (String[] state : fillStates) {
                    Item filled = null;
                    try {
                        filled = bucket.getItemForState(state[0]);
                    } catch (Exception ignored) {
                    }
                    if (filled == null || filled.getId() == null)
                        continue;
                    int fluidId = fluidSourceId(state[1]);
                    // Fill, empty and scoop entries are added together and only for fluids that
                    // resolve, so the three maps stay consistent.
                    if (fluidId > 0) {
                        plugin.bucketFillFluid.put(filled.getId(), state[1]);
                        plugin.bucketFillEmpty.put(filled.getId(), bucketId);
                        scoop.put(fluidId, filled.getId());
                    }
                }
                // Only buckets with at least one resolved state land in bucketScoop, and its keys
                // are what the signal handler treats as empty buckets.
                if (!scoop.isEmpty())
                    plugin.bucketScoop.put(bucketId, scoop);
            } catch (Exception ignored) {
            }
        }
    }

    // Cached int fluid id for a fluid key (e.g. "Water_Source"), -1 if unknown.
    // Also caches the fluid's max level (at least 1) for placement.
    int fluidSourceId(String fluidKey) {
        // Unknown fluids are cached as -1 as well, so a failed lookup is not repeated.
        Integer cached = plugin.fluidIdCache.get(fluidKey);
        if (cached != null)
            return cached;
        int id;
        try {
            id = Fluid.getFluidIdOrUnknown(fluidKey, "Unknown fluid: %s", fluidKey);
            Fluid asset = Fluid.getAssetMap().getAsset(id);
            if (asset == null) {
                id = -1;
            } else {
                // The level is clamped to at least 1 so a placed source never has level 0.
                plugin.fluidLevelCache.put(fluidKey, (byte) Math.max(1, asset.getMaxFluidLevel()));
            }
        } catch (Exception e) {
            id = -1;
        }
        plugin.fluidIdCache.put(fluidKey, id);
        return id;
    }

    // Write a fluid source cube at pos if the cell holds no fluid, via FluidSection.setFluid.
    // Returns true on success.
    boolean placeFluidSource(World world, Vector3i pos, String fluidKey) {
        try {
            int fluidId = fluidSourceId(fluidKey);
            if (fluidId <= 0)
                return false;
            // The level is cached only when the asset resolved, which is also the only way fluidId
            // is positive; 1 covers a missing entry.
            Byte level = plugin.fluidLevelCache.get(fluidKey);
            Ref<ChunkStore> secRef = world.getChunkStore().getChunkSectionReferenceAtBlock(
                    pos.x, pos.y, pos.z);
            if (secRef == null || !secRef.isValid())
                return false;
            FluidSection fs = secRef.getStore().getComponent(secRef,
                    FluidSection.getComponentType());
            if (fs == null)
                return false;
            // Any existing fluid, even a partial level, blocks placement.
            if (fs.getFluidId(pos.x, pos.y, pos.z) != 0)
                return false; // target cell not empty
            if (!fs.setFluid(pos.x, pos.y, pos.z, fluidId, level != null ? level : (byte) 1))
                return false; // engine refused — caller keeps the bucket
            plugin.refreshSupport(world, pos);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ── Container emptiness (drives the harvest trigger) ────────
    // Checks EVERY slot, so the node is "empty" only when it holds no items at all.
    boolean isContainerTrulyEmpty(ItemContainer container) {
        for (short i = 0; i < container.getCapacity(); i++) {
            ItemStack stack = container.getItemStack(i);
            if (stack != null && !ItemStack.isEmpty(stack))
                return false;
        }
        return true;
    }

    /**
     * Harvest the crop at a position. Blocks without farming stages, or without an
     * after-harvest stage set, are broken and their harvest drops spawned. Otherwise the
     * block's FarmingBlock is reset to the after-harvest stage set (created if missing),
     * a tick is scheduled, the drops are spawned, and the first after-harvest stage is applied.
     */
    boolean applicatorHarvestCrop(World world, Vector3i harvestPos) {
        try {
            BlockType cropType = WorldBlocks.getBlockType(world, harvestPos);
            if (cropType == null || cropType.getId() == null)
                return false;

            BlockGathering gathering = cropType.getGathering();
            if (gathering == null)
                return false;

            HarvestingDropType harvestType = gathering.getHarvest();
            if (harvestType == null)
                return false;

            // The world's gathering rule applies to the applicator just as it would to a player.
            if (!world.getGameplayConfig().getWorldConfig().isBlockGatheringAllowed())
                return false;

            ChunkStore cs = world.getChunkStore();
            Store<ChunkStore> store = cs.getStore();
            // The chunk index uses only x and z; the section lookup below adds y.
            long chunkIndex = ChunkUtil.indexChunkFromBlock(harvestPos.x, harvestPos.z);
            Ref<ChunkStore> chunkRef = cs.getChunkReference(chunkIndex);
            WorldChunk worldChunk = WorldBlocks.getChunk(world, chunkIndex);
            if (chunkRef == null || worldChunk == null)
                return false;

            FarmingData farmingData = cropType.getFarming();
            if (farmingData == null || farmingData.getStages() == null) {
                // No farming stages — simple break + drop
                List<ItemStack> drops = BlockHarvestUtils.getDrops(
                        cropType, 1, harvestType.getItemId(), harvestType.getDropListId());
                applicatorDropItems(world, harvestPos, drops);
                WorldBlocks.breakBlock(world, harvestPos.x, harvestPos.y, harvestPos.z, 0);
                return true;
            }

            List<ItemStack> drops = BlockHarvestUtils.getDrops(
                    cropType, 1, harvestType.getItemId(), harvestType.getDropListId());

            // Locate the starting stage set + the after-harvest set.
            Map<String, FarmingStageData[]> stages = farmingData.getStages();
            FarmingStageData[] matureStages = stages.get(farmingData.getStartingStageSet());
            if (matureStages == null || matureStages.length == 0)
                return false;
            // The last stage of the starting set is handed to apply() as the previous stage when
            // the after-harvest stage is applied.
            FarmingStageData afterHarvestStage = matureStages[matureStages.length - 1];
            String afterHarvestSetName = farmingData.getStageSetAfterHarvest();
            FarmingStageData[] afterHarvestStages = afterHarvestSetName != null
                    ? stages.get(afterHarvestSetName) : null;

            if (afterHarvestStages == null || afterHarvestStages.length == 0) {
                // No regrowth — simple break + drop.
                applicatorDropItems(world, harvestPos, drops);
                WorldBlocks.breakBlock(world, harvestPos.x, harvestPos.y, harvestPos.z, 0);
                return true;
            }

            Ref<ChunkStore> sectionRef = cs.getChunkSectionReferenceAtBlock(
                    harvestPos.x, harvestPos.y, harvestPos.z);
            if (sectionRef == null)
                return false;
            BlockComponentSection componentSection = store.getComponent(sectionRef,
                    BlockComponentSection.getComponentType());
            if (componentSection == null)
                return false;

            Instant gameTime = world.getEntityStore().getStore()
                    .getResource(WorldTimeResource.getResourceType()).getGameTime();

            int blockIndex = ChunkUtil.indexBlock(harvestPos.x, harvestPos.y, harvestPos.z);

            Ref<ChunkStore> existingRef = componentSection.getBlockReference(blockIndex);
            // Treat a stale/invalid reference as absent.
            if (existingRef != null && !existingRef.isValid()) {
                existingRef = null;
            }

            if (existingRef == null) {
                // No block entity yet: create one carrying the after-harvest FarmingBlock.
                Holder<ChunkStore> holder = ChunkStore.REGISTRY.newHolder();
                holder.putComponent(BlockModule.BlockStateInfo.getComponentType(),
                        new BlockModule.BlockStateInfo(blockIndex, sectionRef));
                FarmingBlock farmingBlock = new FarmingBlock();
                farmingBlock.setLastTickGameTime(gameTime);
                farmingBlock.setCurrentStageSet(afterHarvestSetName);
                holder.addComponent(FarmingBlock.getComponentType(), farmingBlock);
                existingRef = store.addEntity(holder, AddReason.SPAWN);
            } else {
                // Reset the existing FarmingBlock to the start of the after-harvest set.
                FarmingBlock farmingBlock = store.ensureAndGetComponent(existingRef,
                        FarmingBlock.getComponentType());
                farmingBlock.setCurrentStageSet(afterHarvestSetName);
                farmingBlock.setGrowthProgress(0.0f);
                farmingBlock.setExecutions(0);
                // The generation counter is raised on every harvest, alongside the progress and
                // execution reset.
                farmingBlock.setGeneration(farmingBlock.getGeneration() + 1);
                farmingBlock.setLastTickGameTime(gameTime);
            }
            // addEntity may give back no reference. In that case nothing further is applied and
            // the harvest reports failure.
            if (existingRef == null)
                return false;

            BlockSection blockSection = store.getComponent(sectionRef,
                    BlockSection.getComponentType());
            if (blockSection != null) {
                // The tick is scheduled at the current game time so the farming stage logic runs
                // on this block again.
                blockSection.scheduleTick(ChunkUtil.indexBlock(harvestPos.x, harvestPos.y, harvestPos.z), gameTime);
            }

            // Drops are spawned before the stage is applied. If apply() throws, the drops already
            // exist, the warning is printed, and false is returned.
            applicatorDropItems(world, harvestPos, drops);

            afterHarvestStages[0].apply(store, sectionRef, existingRef, harvestPos.x, harvestPos.y, harvestPos.z, afterHarvestStage);

            return true;
        } catch (Exception e) {
            System.out.println("[FenmenexBluestone] WARNING: applicator harvest failed at "
                    + harvestPos.x + "," + harvestPos.y + "," + harvestPos.z + ": " + e);
            return false;
        }
    }

    // ── Drop items at a specific position ───────────────────

    // Spawns item entities for the given stacks at a position.
    void applicatorDropItems(World world, Vector3i pos, List<ItemStack> drops) {
        if (drops == null || drops.isEmpty())
            return;
        try {
            Store<EntityStore> entityStore = world.getEntityStore().getStore();
            Holder<EntityStore>[] holders = ItemComponent.generateItemDrops(
                    entityStore, drops,
                    new Vector3d(pos.x + 0.5, pos.y + 0.3, pos.z + 0.5),
                    Rotation3f.IDENTITY);
            if (holders != null && holders.length > 0) {
                entityStore.addEntities(holders, AddReason.SPAWN);
            }
        } catch (Exception ignored) {
        }
    }

    // ── In-world block placement ────────────────────────────

    /**
     * Place a block at the target position using the item's id as the block id, via the
     * {@code WorldBlocks} wrapper.
     *
     * Returns {@code true} if the block was set, {@code false} otherwise.
     */
    boolean applicatorPlaceBlock(World world, Vector3i pos, ItemStack item) {
        try {
            String itemId = item.getItemId();
            if (itemId == null)
                return false;
            WorldBlocks.setBlock(world, pos.x, pos.y, pos.z, itemId);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ── In-world block breaking ─────────────────────────────

    /**
     * Damage/break a block at the target position through
     * {@link BlockHarvestUtils#performBlockDamage}, passing the stack, its {@code ItemTool}
     * and the tool id resolved by {@link #resolveToolId}, with no player refs.
     *
     * Returns the result of {@code performBlockDamage}, or {@code false} if nothing was attempted.
     */
    boolean applicatorBreakBlock(World world, Vector3i pos, ItemStack item) {
        try {
            ChunkStore chunkStore = world.getChunkStore();
            Ref<ChunkStore> sectionRef = chunkStore.getChunkSectionReferenceAtBlock(pos.x, pos.y, pos.z);
            if (sectionRef == null)
                return false;

            Store<EntityStore> entityStore = world.getEntityStore().getStore();
            Store<ChunkStore> cStore = chunkStore.getStore();

            BlockType targetBlock = WorldBlocks.getBlockType(world, pos);
            if (targetBlock == null || targetBlock.getId() == null || targetBlock.getId().contains("Empty")
                    || targetBlock.getId().isEmpty())
                return false;

            Item applicatorItem = item.getItem();
            ItemTool applicatorTool = (applicatorItem != null) ? applicatorItem.getTool() : null;
            String toolId = resolveToolId(targetBlock, item);

            return BlockHarvestUtils.performBlockDamage((Ref<ChunkStore>) null, (Ref<EntityStore>) null, pos, item,
                    applicatorTool, toolId, false, 1.0f, 0, false, sectionRef, entityStore, cStore);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Resolve the {@code toolId} for {@link BlockHarvestUtils#performBlockDamage}: the first
     * key of the block's {@code BlockGathering.getToolData()} that the item id contains,
     * compared case-insensitively. Returns {@code null} when no key matches.
     */
    @Nullable
    String resolveToolId(BlockType type, ItemStack item) {
        try {
            String itemId = item.getItemId();
            if (itemId == null)
                return null;
            BlockGathering gathering = type.getGathering();
            if (gathering == null)
                return null;
            Map<String, ?> toolData = gathering.getToolData();
            if (toolData == null || toolData.isEmpty())
                return null;
            // Comparison is case-insensitive, and the first matching key in the map's iteration
            // order wins. Example: key "Pickaxe" matches an item id containing "pickaxe".
            String lower = itemId.toLowerCase(Locale.ROOT);
            for (String key : toolData.keySet()) {
                if (key != null && !key.isEmpty() && lower.contains(key.toLowerCase(Locale.ROOT)))
                    return key;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Wear the applicator's tool by its durability use against the broken block. Skips
     * unbreakable or durability-less items and tools with no power against the block.
     * Durability is clamped at zero.
     */
    void applicatorWearTool(ItemContainer itemContainer, short bestSlot, ItemStack best, @Nullable BlockType targetBlock) {
        try {
            if (targetBlock == null)
                return;
            double maxDur = best.getMaxDurability();
            if (maxDur <= 0.0 || best.isUnbreakable())
                return;
            Item item = best.getItem();
            if (item == null)
                return;

            // A tool with no power against this block is not worn at all.
            ItemToolSpec spec = FenmenexBluestone.specPowerDamageBlock(item, targetBlock, item.getTool());
            if (spec == null || spec.getPower() == 0.0f)
                return;

            double loss = FenmenexBluestone.durabilityUse(item, targetBlock);
            if (loss <= 0.0)
                return;

            double newDur = best.getDurability() - loss;
            // Durability stops at zero and the stack stays in its slot, unlike
            // applicatorConsumeItem, which clears the slot.
            itemContainer.setItemStackForSlot(bestSlot, best.withDurability(Math.max(0.0, newDur)));
        } catch (Exception ignored) {
        }
    }

    /**
     * Remove one item from the container slot and drop it at a specific position in the world.
     */
    void applicatorDropItemFromContainer(World world, Vector3i pos, ItemContainer itemContainer, short slot,
            ItemStack item) {
        try {
            int qty = item.getQuantity();
            // The slot is reduced before the drop, and the drop always spawns a single unit of the
            // original stack.
            if (qty > 1)
                itemContainer.setItemStackForSlot(slot, item.withQuantity(qty - 1));
            else
                itemContainer.removeItemStackFromSlot(slot);
            applicatorDropItem(world, pos, item);
        } catch (Exception ignored) {
        }
    }

    // ── In-world item drop (via entity) ──

    /** Drop one of the given item at the target position as a visible item entity. */
    boolean applicatorDropItem(World world, Vector3i pos, ItemStack item) {
        try {
            Store<EntityStore> entityStore = world.getEntityStore().getStore();
            Vector3d dropPos = new Vector3d(pos.x + 0.5, pos.y + 0.3, pos.z + 0.5);
            List<ItemStack> items = new ArrayList<>();
            items.add(item.withQuantity(1));
            Holder<EntityStore>[] holders = ItemComponent.generateItemDrops(
                    entityStore, items, dropPos, Rotation3f.IDENTITY);
            if (holders != null && holders.length > 0) {
                entityStore.addEntities(holders, AddReason.SPAWN);
            }
            // True is returned even when no drop entity was generated; false only means an
            // exception.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Consume the used ingredient. Items with durability lose their per-use durability loss
     * (block-specific when known, otherwise the item's own, at least 1.0); the slot is cleared
     * when durability reaches zero. Items without durability lose one from the stack.
     */
    void applicatorConsumeItem(ItemContainer itemContainer, short bestSlot, ItemStack best, @Nullable BlockType targetBlock) {
        try {
            double maxDur = best.getMaxDurability();
            if (maxDur > 0.0) {
                double dur = best.getDurability();
                double loss = 0.0;
                try {
                    Item item = best.getItem();
                    if (item != null && targetBlock != null) {
                        loss = FenmenexBluestone.durabilityUse(item, targetBlock);
                    }
                    // Fallback chain for the loss: block-specific use, then the tool entry listing
                    // this block id, then the first tool entry, then the item's own loss, then
                    // 1.0.
                    if (loss <= 0.0 && item != null && item.getTool() != null && targetBlock != null) {
                        // Read the tool's DurabilityLossBlockTypes directly
                        ItemTool tool = item.getTool();
                        ItemTool.DurabilityLossBlockTypes[] blockTypes = tool.getDurabilityLossBlockTypes();
                        if (blockTypes != null) {
                            String tid = targetBlock.getId();
                            for (ItemTool.DurabilityLossBlockTypes bt : blockTypes) {
                                boolean matched = false;
                                String[] keys = bt.getBlockTypes();
                                if (keys != null) {
                                    for (String k : keys) {
                                        if (k != null && k.equals(tid)) {
                                            matched = true;
                                            break;
                                        }
                                    }
                                }
                                if (matched) {
                                    loss = bt.getDurabilityLossOnHit();
                                    break;
                                }
                            }
                            // When no entry names the target block, the first entry's loss is
                            // used.
                            if (loss <= 0.0 && blockTypes.length > 0)
                                loss = blockTypes[0].getDurabilityLossOnHit();
                        }
                    }
                    if (loss <= 0.0 && item != null) {
                        loss = item.getDurabilityLossOnHit(); // last resort: the item's own loss
                    }
                    if (loss <= 0.0)
                        loss = 1.0;
                } catch (Exception ignored) {
                    loss = 1.0; // safe default
                }
                double newDur = dur - loss;
                // Unlike wear, reaching zero or below clears the slot.
                if (newDur <= 0.0) {
                    itemContainer.removeItemStackFromSlot(bestSlot);
                } else {
                    itemContainer.setItemStackForSlot(bestSlot, best.withDurability(newDur));
                }
            } else {
                // Non-durable items always lose exactly one unit; the last unit clears the slot.
                int qty = best.getQuantity() - 1;
                if (qty <= 0) {
                    itemContainer.removeItemStackFromSlot(bestSlot);
                } else {
                    itemContainer.setItemStackForSlot(bestSlot, best.withQuantity(qty));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Persist an applicator owner to a properties file in the plugin data directory.
     */
    void saveOwner(Vector3i pos, UUID owner) {
        try {
            // The path is relative, so it resolves against the server process's working directory.
            File file = new File("plugins/FenmenexBluestone/owners.properties");
            file.getParentFile().mkdirs();
            Properties props = new Properties();
            // The whole file is read and rewritten on every save, so entries for other positions
            // are kept.
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    props.load(fis);
                }
            }
            props.setProperty(FenmenexBluestone.posKey(pos), owner.toString());
            try (FileOutputStream fos = new FileOutputStream(file)) {
                props.store(fos, "FenmenexBluestone Applicator Owners");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Load an applicator owner from the properties file.
     */
    @Nullable
    UUID loadOwner(Vector3i pos) {
        try {
            File file = new File("plugins/FenmenexBluestone/owners.properties");
            if (!file.exists())
                return null;
            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(file)) {
                props.load(fis);
            }
            String val = props.getProperty(FenmenexBluestone.posKey(pos));
            // A malformed stored value makes UUID.fromString throw, and that ends in null through
            // the catch.
            return val != null ? UUID.fromString(val) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * ECS EVENT SYSTEM: Listens for block use events on Applicator blocks.
     * Currently takes no action.
     */
    public class ApplicatorUseBlockSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Post> {
        public ApplicatorUseBlockSystem() {
            super(UseBlockEvent.Post.class);
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                @Nonnull UseBlockEvent.Post event) {
            BlockType blockType = event.getBlockType();
            if (blockType == null)
                return;

            String blockId = blockType.getId();
            if (blockId == null)
                return;

            if (!blockId.contains("BluestoneApplicator"))
                return;

            return;
        }

        @Nullable
        @Override
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }
    }

    /**
     * ECS EVENT SYSTEM: Listens for block placement events of Applicator items.
     * The placer's vertical look decides whether the block is swapped to the Up or Down
     * variant; the applicator is then registered with the placer as owner.
     */
    public class ApplicatorPlaceBlockSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        public ApplicatorPlaceBlockSystem() {
            super(PlaceBlockEvent.class);
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                @Nonnull PlaceBlockEvent event) {
            ItemStack itemInHand = event.getItemInHand();
            if (itemInHand == null)
                return;

            String itemId = itemInHand.getItemId();
            if (itemId == null)
                return;

            // The substring check also covers the Up and Down item ids.
            if (!itemId.contains("BluestoneApplicator"))
                return;

            Vector3i placedPos = event.getTargetBlock();
            EntityStore entityStore = commandBuffer.getExternalData();
            World world = entityStore.getWorld();
            if (world == null)
                return;

            // Resolve placer UUID for ownership
            UUID placer = null;
            try {
                PlayerRef pr = chunk.getComponent(index, PlayerRef.getComponentType());
                if (pr != null)
                    placer = pr.getUuid();
            } catch (Exception ignored) {
            }
            // Placements with no PlayerRef on the placing entity are neither swapped nor
            // registered.
            if (placer == null)
                return; // no placer

            final UUID finalPlacer = placer;
            // Variant choice from the placer's vertical look: up → Up variant,
            // down → Down variant, otherwise keep the horizontal block.
            int pitchVertical = plugin.lookVertical(chunk, index);
            // A positive vertical look picks Up and a negative one picks Down. Zero keeps the
            // horizontal block, whose facing comes from its rotation.
            final String targetId = pitchVertical > 0 ? "BluestoneApplicatorUp"
                    : pitchVertical < 0 ? "BluestoneApplicatorDown" : null;
            // Delay the swap and registration until after the placement has completed.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                world.execute(() -> {
                    try {
                        if (targetId != null)
                            WorldBlocks.setBlock(world, placedPos.x, placedPos.y, placedPos.z, targetId, FenmenexBluestone.NO_BREAK_PARTICLES);
                        // Registration sits in the same try as the swap. If setBlock throws, the
                        // applicator is never registered for redstone or ownership.
                        registerApplicator(world, placedPos, finalPlacer);
                    } catch (Exception ignored) {
                    }
                });
            }, 100, TimeUnit.MILLISECONDS);
        }

        @Nullable
        @Override
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }
    }

    /**
     * ECS EVENT SYSTEM: Listens for block breaking events on Applicator blocks.
     * When an Applicator is broken (and the break isn't blocked), it is unregistered.
     */
    public class ApplicatorBreakBlockSystem
            extends EntityEventSystem<EntityStore, BreakBlockEvent> {

        public ApplicatorBreakBlockSystem() {
            super(BreakBlockEvent.class);
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                @Nonnull BreakBlockEvent event) {
            BlockType blockType = event.getBlockType();
            if (blockType == null)
                return;

            String blockId = blockType.getId();
            if (blockId == null)
                return;

            // If an Applicator block was broken, deregister it
            if (blockId.contains("BluestoneApplicator")) {
                // A blocked break leaves the applicator registered, because the block is still in
                // the world.
                if (plugin.breakIsBlocked(event.getTargetBlock(), blockId, chunk, index))
                    return;
                // The substring check matches all three variants, so each is unregistered the same
                // way.
                unregisterApplicator(event.getTargetBlock());
            }
        }

        @Nullable
        @Override
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }
    }
}
