// Stand-in for the game server's assets: loads /standin/assets.json (hitboxes, blocks with their states and items,
// items, drop lists, tool specs, recipes, fluids, sounds, models) from the class path once, at first use.
package standin;

import com.google.gson.Gson;
import com.hypixel.hytale.assetstore.map.AssetMap;
import com.hypixel.hytale.builtin.adventure.farming.config.stages.BlockStateFarmingStageData;
import com.hypixel.hytale.builtin.adventure.farming.config.stages.BlockTypeFarmingStageData;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.protocol.BenchRequirement;
import com.hypixel.hytale.protocol.BenchType;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.protocol.ItemResourceType;
import com.hypixel.hytale.protocol.Opacity;
import com.hypixel.hytale.server.core.asset.type.blockhitbox.BlockBoundingBoxes;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockBreakingDropType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.HarvestingDropType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.bench.Bench;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.farming.FarmingData;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.farming.FarmingStageData;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemTool;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemToolSpec;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Assets {
    // Filled when the class is first used (at the first call of any method below).
    private static final AssetMap<BlockBoundingBoxes> HITBOXES = new AssetMap<>();
    private static final AssetMap<BlockType> BLOCKS = new AssetMap<>();
    private static final AssetMap<Item> ITEMS = new AssetMap<>();
    private static final AssetMap<ItemToolSpec> TOOL_SPECS = new AssetMap<>();
    private static final AssetMap<CraftingRecipe> RECIPES = new AssetMap<>();
    private static final AssetMap<Fluid> FLUIDS = new AssetMap<>();
    private static final AssetMap<SoundEvent> SOUNDS = new AssetMap<>();
    private static final AssetMap<ModelAsset> MODELS = new AssetMap<>();
    private static final Map<String, Map<String, Integer>> DROP_LISTS = new LinkedHashMap<>();

    static {
        load(read());
    }

    private Assets() {
    }

    public static AssetMap<BlockBoundingBoxes> hitboxes() {
        return HITBOXES;
    }

    public static AssetMap<BlockType> blockTypes() {
        return BLOCKS;
    }

    public static AssetMap<Item> items() {
        return ITEMS;
    }

    public static AssetMap<ItemToolSpec> toolSpecs() {
        return TOOL_SPECS;
    }

    public static AssetMap<CraftingRecipe> recipes() {
        return RECIPES;
    }

    public static AssetMap<Fluid> fluids() {
        return FLUIDS;
    }

    public static AssetMap<SoundEvent> sounds() {
        return SOUNDS;
    }

    public static AssetMap<ModelAsset> models() {
        return MODELS;
    }

    /** Item id -> quantity of a drop list; empty for an unknown list. */
    public static Map<String, Integer> dropList(String id) {
        return DROP_LISTS.getOrDefault(id, Collections.emptyMap());
    }

    private static DataFile read() {
        InputStream in = Assets.class.getResourceAsStream("/standin/assets.json");
        if (in == null) throw new IllegalStateException("/standin/assets.json is not on the class path");
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(r, DataFile.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read /standin/assets.json", e);
        }
    }

    private static void load(DataFile f) {
        f.hitboxes.forEach((id, cells) -> HITBOXES.add(id, new BlockBoundingBoxes(id, cells)));

        BLOCKS.add(BlockType.EMPTY.getId(), BlockType.EMPTY);
        for (BlockDef b : f.blocks) {
            BlockMaterial material = BlockMaterial.valueOf(b.material);
            Opacity opacity = material == BlockMaterial.Solid ? Opacity.Solid : Opacity.Transparent;
            Bench bench = b.bench == null ? null
                    : new Bench(BenchType.valueOf(b.bench.type), b.bench.id, b.bench.tier);
            // Hitbox 0 is the first in the data ("Full"); only door states name another.
            BlockType type = new BlockType(b.id, material, opacity, b.soundSet, b.door, 0, gathering(b.gathering),
                    farming(b.farming), bench, b.container, b.processing, b.useInteraction, b.components);
            BLOCKS.add(b.id, type);
            for (String state : b.states) {
                String stateHitbox = b.stateHitboxes.get(state);
                GatheringDef stateGathering = b.stateGathering.get(state);
                BlockType variant = type.addState(state, stateHitbox != null ? HITBOXES.getIndex(stateHitbox) : 0,
                        stateGathering != null ? gathering(stateGathering) : type.getGathering());
                BLOCKS.add(variant.getId(), variant);
            }
            ITEMS.add(b.id, new Item(b.id, b.id, 64, 0, 0, b.tags, resourceTypes(b.resourceTypes), null));
        }

        for (ItemDef i : f.items) {
            ItemTool tool = i.tool == null ? null : tool(i.tool);
            Item item = new Item(i.id, null, i.maxStack, i.maxDurability, i.durabilityLossOnHit, i.tags,
                    resourceTypes(i.resourceTypes), tool);
            ITEMS.add(i.id, item);
            for (String state : i.states) {
                String stateId = "*" + i.id + "_State_Definitions_" + state;
                Item stateItem = new Item(stateId, null, i.maxStack, i.maxDurability, i.durabilityLossOnHit, i.tags,
                        resourceTypes(i.resourceTypes), tool);
                item.addState(state, stateItem);
                ITEMS.add(stateId, stateItem);
            }
        }

        f.dropLists.forEach((id, drops) -> {
            Map<String, Integer> list = new LinkedHashMap<>();
            for (MaterialDef d : drops) list.put(d.itemId, d.quantity);
            DROP_LISTS.put(id, list);
        });

        for (SpecDef s : f.toolSpecs) TOOL_SPECS.add(s.gatherType, new ItemToolSpec(s.gatherType, s.quality, s.power));

        for (RecipeDef r : f.recipes) {
            MaterialQuantity[] input = new MaterialQuantity[r.input.size()];
            for (int k = 0; k < input.length; k++) input[k] = material(r.input.get(k));
            BenchRequirement[] benches = new BenchRequirement[r.benchRequirement.size()];
            for (int k = 0; k < benches.length; k++) {
                BenchRequirementDef br = r.benchRequirement.get(k);
                benches[k] = new BenchRequirement(br.id, BenchType.valueOf(br.type), br.requiredTierLevel);
            }
            RECIPES.add(r.id, new CraftingRecipe(r.id, input, material(r.output), benches, r.timeSeconds,
                    r.knowledgeRequired));
        }

        for (FluidDef fl : f.fluids) FLUIDS.add(fl.id, new Fluid(fl.id, fl.maxFluidLevel));

        for (String sound : f.sounds) SOUNDS.add(sound, new SoundEvent(sound));

        for (ModelDef m : f.models) {
            double[] b = m.box;
            MODELS.add(m.id, new ModelAsset(m.id, new Box(b[0], b[1], b[2], b[3], b[4], b[5])));
        }
    }

    private static BlockGathering gathering(GatheringDef g) {
        if (g == null) return null;
        return new BlockGathering(
                null,
                g.breaking == null ? null : new BlockBreakingDropType(g.breaking.gatherType, g.breaking.quality,
                        1, g.breaking.itemId, g.breaking.dropListId),
                g.soft == null ? null : new HarvestingDropType(g.soft.itemId, g.soft.dropListId),
                g.harvest == null ? null : new HarvestingDropType(g.harvest.itemId, g.harvest.dropListId),
                g.toolData);
    }

    private static FarmingData farming(FarmingDef fd) {
        if (fd == null) return null;
        Map<String, FarmingStageData[]> stages = new LinkedHashMap<>();
        fd.stages.forEach((set, list) -> {
            FarmingStageData[] out = new FarmingStageData[list.size()];
            for (int k = 0; k < out.length; k++) {
                StageDef s = list.get(k);
                out[k] = s.state != null ? new BlockStateFarmingStageData(s.state) : new BlockTypeFarmingStageData(s.block);
            }
            stages.put(set, out);
        });
        return new FarmingData(stages, fd.startingStageSet, fd.stageSetAfterHarvest);
    }

    private static ItemTool tool(ToolDef t) {
        ItemToolSpec[] specs = new ItemToolSpec[t.specs.size()];
        for (int k = 0; k < specs.length; k++) {
            SpecDef s = t.specs.get(k);
            specs[k] = new ItemToolSpec(s.gatherType, s.quality, s.power);
        }
        ItemTool.DurabilityLossBlockTypes[] losses = new ItemTool.DurabilityLossBlockTypes[t.durabilityLossBlockTypes.size()];
        for (int k = 0; k < losses.length; k++) {
            LossDef l = t.durabilityLossBlockTypes.get(k);
            losses[k] = new ItemTool.DurabilityLossBlockTypes(l.blockTypes, l.durabilityLossOnHit);
        }
        return new ItemTool(specs, losses);
    }

    private static ItemResourceType[] resourceTypes(List<String> ids) {
        if (ids == null) return null;
        ItemResourceType[] out = new ItemResourceType[ids.size()];
        for (int k = 0; k < out.length; k++) out[k] = new ItemResourceType(ids.get(k));
        return out;
    }

    private static MaterialQuantity material(MaterialDef m) {
        return new MaterialQuantity(m.itemId, m.resourceTypeId, m.quantity);
    }

    // The shape of assets.json (absent keys keep these defaults).

    static final class DataFile {
        Map<String, int[][]> hitboxes = new LinkedHashMap<>();
        List<BlockDef> blocks = new ArrayList<>();
        List<ItemDef> items = new ArrayList<>();
        Map<String, List<MaterialDef>> dropLists = new LinkedHashMap<>();
        List<SpecDef> toolSpecs = new ArrayList<>();
        List<RecipeDef> recipes = new ArrayList<>();
        List<FluidDef> fluids = new ArrayList<>();
        List<String> sounds = new ArrayList<>();
        List<ModelDef> models = new ArrayList<>();
    }

    static final class BlockDef {
        String id;
        String material = "Solid";
        String soundSet;
        boolean door;
        List<String> states = new ArrayList<>();
        Map<String, String> stateHitboxes = new LinkedHashMap<>();
        Map<String, String[]> tags;
        List<String> resourceTypes;
        GatheringDef gathering;
        Map<String, GatheringDef> stateGathering = new LinkedHashMap<>();
        FarmingDef farming;
        BenchDef bench;
        int container;
        int[] processing;
        String useInteraction;
        List<String> components = new ArrayList<>();
    }

    static final class GatheringDef {
        DropDef breaking;
        DropDef soft;
        DropDef harvest;
        Map<String, Object> toolData;
    }

    static final class DropDef {
        String gatherType;
        int quality;
        String itemId;
        String dropListId;
    }

    static final class FarmingDef {
        String startingStageSet;
        String stageSetAfterHarvest;
        Map<String, List<StageDef>> stages = new LinkedHashMap<>();
    }

    static final class StageDef {
        String state;
        String block;
    }

    static final class BenchDef {
        String type;
        String id;
        int tier = 1;
    }

    static final class ItemDef {
        String id;
        int maxStack = 64;
        double maxDurability;
        double durabilityLossOnHit;
        Map<String, String[]> tags;
        List<String> resourceTypes;
        ToolDef tool;
        List<String> states = new ArrayList<>();
    }

    static final class ToolDef {
        List<SpecDef> specs = new ArrayList<>();
        List<LossDef> durabilityLossBlockTypes = new ArrayList<>();
    }

    static final class SpecDef {
        String gatherType;
        int quality;
        float power;
    }

    static final class LossDef {
        String[] blockTypes;
        double durabilityLossOnHit;
    }

    static final class MaterialDef {
        String itemId;
        String resourceTypeId;
        int quantity = 1;
    }

    static final class BenchRequirementDef {
        String id;
        String type;
        int requiredTierLevel;
    }

    static final class RecipeDef {
        String id;
        List<MaterialDef> input = new ArrayList<>();
        MaterialDef output;
        List<BenchRequirementDef> benchRequirement = new ArrayList<>();
        float timeSeconds;
        boolean knowledgeRequired;
    }

    static final class FluidDef {
        String id;
        int maxFluidLevel;
    }

    static final class ModelDef {
        String id;
        double[] box;
    }
}
