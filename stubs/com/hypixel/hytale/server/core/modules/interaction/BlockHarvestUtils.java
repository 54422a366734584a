// Stand-in for the game server's API: block drops from the data file's gathering settings, removing a block, and
// one hit of a tool on a block (which breaks it at once when the tool can gather it).
package com.hypixel.hytale.server.core.modules.interaction;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockBreakingDropType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemTool;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemToolSpec;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.joml.Vector3d;
import org.joml.Vector3i;
import standin.Assets;

public final class BlockHarvestUtils {
    private BlockHarvestUtils() {
    }

    /** The item (quantity times) plus the entries of the drop list, as stacks. */
    public static List<ItemStack> getDrops(BlockType type, int quantity, String itemId, String dropListId) {
        List<ItemStack> drops = new ArrayList<>();
        if (itemId != null) drops.add(new ItemStack(itemId, quantity));
        if (dropListId != null) {
            for (Map.Entry<String, Integer> e : Assets.dropList(dropListId).entrySet()) {
                drops.add(new ItemStack(e.getKey(), e.getValue()));
            }
        }
        return drops;
    }

    /** Clears the cell (the caller spawns the drops). */
    public static void naturallyRemoveBlock(Vector3i pos, BlockType type, int a, int b, Object c, Object d, int settings,
                                            Ref<ChunkStore> chunkRef, Store<EntityStore> entityStore,
                                            Store<ChunkStore> chunkStore) {
        chunkStore.getExternalData().getWorld().setBlock(pos.x, pos.y, pos.z, "Empty", 0);
    }

    /**
     * One hit with the item: a soft block, or a block the tool (or a bare hand, by the gather type's spec) can gather
     * at the block's quality, breaks at once and drops its breaking (or soft) drops. False when nothing broke.
     */
    public static boolean performBlockDamage(Ref<ChunkStore> blockRef, Ref<EntityStore> attacker, Vector3i pos,
                                             ItemStack item, ItemTool tool, String toolId, boolean a, float damageScale,
                                             int b, boolean c, Ref<ChunkStore> sectionRef,
                                             Store<EntityStore> entityStore, Store<ChunkStore> chunkStore) {
        World world = chunkStore.getExternalData().getWorld();
        BlockType type = world.getBlockType(pos.x, pos.y, pos.z);
        if (type == null || type == BlockType.EMPTY) return false;
        BlockGathering gathering = type.getGathering();
        if (gathering == null) return false;
        List<ItemStack> drops;
        BlockBreakingDropType breaking = gathering.getBreaking();
        if (breaking != null) {
            if (!canGather(breaking, tool)) return false;
            drops = getDrops(type, breaking.getQuantity(), breaking.getItemId(), breaking.getDropListId());
        } else if (gathering.getSoft() != null) {
            drops = getDrops(type, 1, gathering.getSoft().getItemId(), gathering.getSoft().getDropListId());
        } else {
            return false;
        }
        world.setBlock(pos.x, pos.y, pos.z, "Empty", 0);
        if (!drops.isEmpty()) {
            Holder<EntityStore>[] holders = ItemComponent.generateItemDrops(entityStore, drops,
                    new Vector3d(pos.x + 0.5, pos.y + 0.5, pos.z + 0.5), Rotation3f.IDENTITY);
            entityStore.addEntities(holders, AddReason.SPAWN);
        }
        return true;
    }

    private static boolean canGather(BlockBreakingDropType breaking, ItemTool tool) {
        String gatherType = breaking.getGatherType();
        if (gatherType == null) return true;
        ItemToolSpec spec = null;
        if (tool != null) {
            for (ItemToolSpec s : tool.getSpecs()) {
                if (gatherType.equals(s.getGatherType())) {
                    spec = s;
                    break;
                }
            }
        }
        if (spec == null) spec = ItemToolSpec.getAssetMap().getAsset(gatherType);
        return spec != null && spec.getPower() > 0 && spec.getQuality() >= breaking.getQuality();
    }
}
