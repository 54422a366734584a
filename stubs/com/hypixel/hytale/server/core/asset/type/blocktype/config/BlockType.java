// Stand-in for the game server's API: a block type from the stand-in data file. A block's states are separate
// block types with the id "*<Base>_State_Definitions_<State>" that share the base's settings; the data may give a
// state its own hitbox and gathering.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.assetstore.map.AssetMap;
import com.hypixel.hytale.builtin.crafting.component.BenchBlock;
import com.hypixel.hytale.builtin.crafting.component.ProcessingBenchBlock;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.protocol.Opacity;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.bench.Bench;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.farming.FarmingData;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.plugin.StoreRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import standin.Assets;

public class BlockType {
    /** Index 0 of the asset map: the empty cell. */
    public static final BlockType EMPTY = new BlockType("Empty", BlockMaterial.Empty, Opacity.Transparent, null, false,
            0, null, null, null, 0, null, null, List.of());

    private final String id;
    private final BlockMaterial material;
    private final Opacity opacity;
    private final String soundSetId;
    private final boolean door;
    private final int hitboxIndex;
    private final BlockGathering gathering;
    private final FarmingData farming;
    private final Bench bench;
    private final String useInteraction;
    private final BlockType base;
    private final String state;
    private final Map<String, BlockType> states;
    private final Holder<ChunkStore> blockEntity;
    private final List<String> componentIds;

    /**
     * Stand-in constructor of a base block. containerCapacity > 0 gives it an item container; processingSlots
     * (input, fuel, output) gives it a processing bench; both and bench become its block entity template.
     * useInteraction names what using the block does (see getUseInteraction). componentIds are the ids of further
     * components its block entity gets (see getBlockEntity).
     */
    public BlockType(String id, BlockMaterial material, Opacity opacity, String soundSetId, boolean door,
                     int hitboxIndex, BlockGathering gathering, FarmingData farming, Bench bench,
                     int containerCapacity, int[] processingSlots, String useInteraction, List<String> componentIds) {
        this.id = id;
        this.material = material;
        this.opacity = opacity;
        this.soundSetId = soundSetId;
        this.door = door;
        this.hitboxIndex = hitboxIndex;
        this.gathering = gathering;
        this.farming = farming;
        this.bench = bench;
        this.useInteraction = useInteraction;
        this.base = this;
        this.state = null;
        this.states = new LinkedHashMap<>();
        this.blockEntity = blockEntityTemplate(containerCapacity, bench, processingSlots);
        this.componentIds = componentIds;
    }

    private BlockType(BlockType base, String state, int hitboxIndex, BlockGathering gathering) {
        this.id = "*" + base.id + "_State_Definitions_" + state;
        this.material = base.material;
        this.opacity = base.opacity;
        this.soundSetId = base.soundSetId;
        this.door = base.door;
        this.hitboxIndex = hitboxIndex;
        this.gathering = gathering;
        this.farming = base.farming;
        this.bench = base.bench;
        this.useInteraction = base.useInteraction;
        this.base = base;
        this.state = state;
        this.states = base.states;
        this.blockEntity = base.blockEntity;
        this.componentIds = base.componentIds;
    }

    public static AssetMap<BlockType> getAssetMap() {
        return Assets.blockTypes();
    }

    // Stand-in extra (for the loader): defines a state of this base block with its own hitbox and gathering and
    // returns its block type.
    public BlockType addState(String stateName, int stateHitboxIndex, BlockGathering stateGathering) {
        BlockType variant = new BlockType(this, stateName, stateHitboxIndex, stateGathering);
        states.put(stateName, variant);
        return variant;
    }

    public String getId() {
        return id;
    }

    // Stand-in extra: the asset index.
    public int getIndex() {
        return getAssetMap().getIndex(id);
    }

    // Stand-in extra: the base block of a state (the block itself for a base).
    public BlockType getBaseType() {
        return base;
    }

    /** The state of the given block type: its state name, "default" for a base with states, null for a stateless block. */
    public String getStateForBlock(BlockType blockType) {
        if (blockType == null) return null;
        if (blockType.state != null) return blockType.state;
        return blockType.states.isEmpty() ? null : "default";
    }

    /** The block type of the named state of this block's base ("default" is the base), or null if it has no such state. */
    public BlockType getBlockForState(String stateName) {
        if ("default".equals(stateName)) return base;
        return states.get(stateName);
    }

    public String getBlockKeyForState(String stateName) {
        BlockType b = getBlockForState(stateName);
        return b == null ? null : b.id;
    }

    /** The state names the block defines; null for a block without states. */
    public Set<String> getState() {
        return states.isEmpty() ? null : states.keySet();
    }

    public boolean isDoor() {
        return door;
    }

    public int getHitboxTypeIndex() {
        return hitboxIndex;
    }

    public BlockMaterial getMaterial() {
        return material;
    }

    public Opacity getOpacity() {
        return opacity;
    }

    public String getBlockSoundSetId() {
        return soundSetId;
    }

    /** The item with the base block's id. */
    public Item getItem() {
        return Item.getAssetMap().getAsset(base.id);
    }

    public FarmingData getFarming() {
        return farming;
    }

    public BlockGathering getGathering() {
        return gathering;
    }

    public Bench getBench() {
        return bench;
    }

    // Stand-in extra: what the block's own use does, from the data file: "Toggle" (a lever: Pressed <-> default),
    // "Press" (a button: to Pressed), or null.
    public String getUseInteraction() {
        return useInteraction;
    }

    /**
     * Template of the block entity a placed block gets (the world places a copy), or null. The components the data
     * declares by id are added new, fields unset, under the type a plug-in registered for the id by then.
     */
    public Holder<ChunkStore> getBlockEntity() {
        if (componentIds.isEmpty()) return blockEntity;
        Holder<ChunkStore> h = blockEntity != null ? blockEntity.clone() : new Holder<>();
        for (String componentId : componentIds) StoreRegistry.putNewComponent(h, componentId);
        return h;
    }

    @Override
    public String toString() {
        return id;
    }

    private static Holder<ChunkStore> blockEntityTemplate(int containerCapacity, Bench bench, int[] processingSlots) {
        if (containerCapacity <= 0 && bench == null && processingSlots == null) return null;
        Holder<ChunkStore> h = new Holder<>();
        if (containerCapacity > 0) {
            h.putComponent(ItemContainerBlock.getComponentType(), new ItemContainerBlock(containerCapacity));
        }
        if (bench != null) h.putComponent(BenchBlock.getComponentType(), new BenchBlock(bench.getTierLevel()));
        if (processingSlots != null) {
            h.putComponent(ProcessingBenchBlock.getComponentType(), new ProcessingBenchBlock(
                    (short) processingSlots[0], (short) processingSlots[1], (short) processingSlots[2]));
        }
        return h;
    }
}
