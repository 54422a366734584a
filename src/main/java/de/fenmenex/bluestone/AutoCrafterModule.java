/*
 * Runs automatic crafting stations. Each registered crafter base is tracked as a CrafterData in a
 * concurrent map, and the fixed-rate task that start() launches passes every entry, grouped by
 * world, to tick. A tick checks the recipe, the touching bench, the bench fit, the Bluestone
 * pause, the ingredients in slots 0-8 and the room in the output slots, in that order. It then
 * waits out the recipe time before it consumes inputs and stores outputs, and the status key it
 * leaves behind sets the block's lamp state. Place, break and use event systems register and
 * unregister crafters and open a CrafterPage, which reads the same CrafterData, redraws when a
 * state signature changes and turns button events into recipe changes and item moves.
 */
package de.fenmenex.bluestone;

import com.hypixel.hytale.builtin.crafting.CraftingPlugin;
import com.hypixel.hytale.builtin.crafting.component.BenchBlock;
import com.hypixel.hytale.builtin.crafting.component.CraftingManager;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.protocol.BenchRequirement;
import com.hypixel.hytale.protocol.BenchType;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.ItemResourceType;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.bench.Bench;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.filter.FilterActionType;
import com.hypixel.hytale.server.core.inventory.container.filter.SlotFilter;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.i18n.I18nModule;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

/**
 * Crafter state is touched by the scheduled tick, by tasks run on world threads and by page
 * callbacks, which is why the registry is a ConcurrentHashMap and most CrafterData fields are
 * volatile.
 */
final class AutoCrafterModule {

    /**
     * Input i of the chosen recipe is expected in container slot i, so a recipe is only usable
     * with at most this many inputs.
     */
    static final int IN_SLOTS = 9;             // 3x3 input grid
    /**
     * Everything from this slot upward is the output store; ensureFilters denies external adds
     * there.
     */
    static final int OUT_FIRST = IN_SLOTS;     // first output store slot
    /**
     * Gives 36 output slots (9 through 44). The page and "takeall" loop up to this constant, while
     * the storage and space checks loop up to the container's reported capacity.
     */
    static final int CAPACITY = 45;            // input + output slots
    /**
     * Craft timing uses wall-clock milliseconds, so this only sets resolution: a 1.0 s recipe
     * completes on the first tick at least 1000 ms after jobStart, about four ticks later.
     */
    static final long TICK_MS = 250L;

    /**
     * A crafter that already has a bench only rechecks it every 3 s, since scanBench keeps the
     * current bench while it still touches.
     */
    static final long BENCH_RESCAN_MS = 3000L;
    /**
     * Without a bench the rescan is three times as frequent, so a freshly placed bench is found
     * within about a second plus one tick.
     */
    static final long BENCH_RESCAN_NOBENCH_MS = 1000L;
    /**
     * Interval at which an open CrafterPage recomputes its signature and redraws if it changed.
     */
    static final long PAGE_REFRESH_MS = 1000L;

    /**
     * Key prefixes of the ";"-separated block data string that parseData reads and saveData
     * writes.
     */
    static final String DATA_RECIPE = "recipe=";
    static final String DATA_OWNER = "owner=";

    /**
     * Provides block data persistence, cell registration, the powered check, protection checks,
     * per-world batching and item ejection.
     */
    private final FenmenexBluestone plugin;
    /**
     * Keyed by FenmenexBluestone.posKey of the base position. It is a concurrent map because the
     * periodic tick reads it while event handlers add and remove entries.
     */
    final Map<String, CrafterData> active = new ConcurrentHashMap<>();
    /**
     * Handle of the periodic tick; it is null before start() and after shutdown().
     */
    ScheduledFuture<?> tickTask;

    AutoCrafterModule(FenmenexBluestone plugin) {
        this.plugin = plugin;
    }

    /**
     * Runtime state of one crafter, identified by its base position. Only recipeId and owner
     * survive a reload, through saveData and parseData.
     */
    static final class CrafterData {
        final World world;
        final Vector3i pos;
        volatile String recipeId;              // chosen recipe (persisted)
        volatile UUID owner;                   // placer / last recipe picker (persisted)

        /**
         * The display text and the key are changed together through setStatus. The initial pair is
         * the same one tickInner sets when no recipe resolves.
         */
        volatile String status = "No recipe chosen";     
        volatile String statusKey = "norecipe";
        volatile long jobStart = -1L;          // craft start time (ms), -1 = idle
        /**
         * Starting at 0 makes now minus lastBenchScan exceed either rescan interval, so the first
         * tick scans for a bench.
         */
        volatile long lastBenchScan = 0L;      // last bench scan (ms)
        volatile Vector3i bench;               // bench currently in range (null = none)
        volatile String benchId;               // its block id
        volatile int benchTier;                // its tier level (upgrades raise it)
        volatile long crafted;                 // items crafted (info only)
        /**
         * ensureFilters compares this by reference with the current container. Setting it to null,
         * or getting a different container object, makes the filters get rewritten.
         */
        volatile ItemContainer filteredFor;    // filters assigned to this container
        /**
         * Starting at null means the first syncLamp always writes a state.
         */
        volatile String lamp = null;           // last applied lamp state (dedupe)
        /**
         * Replaced by assigning new lists rather than changed in place. The base comes first,
         * which scanBench relies on when it checks size below 2 to detect a missing list.
         */
        List<Vector3i> cells = Collections.emptyList(); // multiblock cells, base first
        CrafterData(World world, Vector3i pos) { this.world = world; this.pos = pos; }
    }

	/**
	 * Safe to call again for the same base. The first call creates the entry and registers it as
	 * an autonomous block, and every call reloads the persisted recipe and owner and rebuilds the
	 * cell list.
	 */
	void registerCrafter(World world, Vector3i pos) {
        String key = FenmenexBluestone.posKey(pos);
        CrafterData m = active.get(key);
        if (m == null) {
            m = new CrafterData(world, pos);
            active.put(key, m);
            plugin.registerAutonomousBlock("autocrafter", world, pos, "BluestoneAutoCrafter", null);
        }
        // This overwrites recipeId and owner from storage, so any in-memory change must have been
        // saved with saveData first. A missing record clears both.
        parseData(m, plugin.getBlockData("autocrafter", pos));
        m.cells = cellsOf(world, pos);
        // Each cell is registered separately, matching the per-cell powered check in tickInner,
        // which pauses the crafter if any cell is powered.
        for (Vector3i c : m.cells) plugin.redRegister(world, c);
        // Force filter + lamp (re)application on the next tick, and re-scan for a
        // touching bench. The job is deliberately not cleared, so re-registering
        // does not abort a craft already in progress.
        m.filteredFor = null;
        m.lamp = null;
        m.lastBenchScan = 0L;
    }

    /**
     * Removing the entry stops further ticks, because the tick only iterates the map's values.
     */
    void unregisterCrafter(Vector3i pos) {
        CrafterData crafter = active.remove(FenmenexBluestone.posKey(pos));
        if (crafter != null) {
            for (Vector3i c : crafter.cells) plugin.redUnregister(c);
            plugin.unregisterAutonomousBlock("autocrafter", pos);
        } else {
            // For an untracked crafter only the given position is unregistered, since its cell
            // list is not known.
            plugin.redUnregister(pos);
            plugin.unregisterAutonomousBlock("autocrafter", pos);
        }
    }

    /** Parse "recipe=<id>;owner=<uuid>" out of blockData. Tolerant of empty/garbage. */
    static void parseData(CrafterData m, String raw) {
        // Both fields are cleared first, so a record lacking a key, or a null record, leaves them
        // null and not stale.
        m.recipeId = null;
        m.owner = null;
        if (raw == null) return;
        // Parts can come in any order and a later duplicate wins. For example
        // "recipe=A;owner=not-a-uuid" sets recipeId to A and leaves owner null, because the parse
        // exception is swallowed.
        for (String part : raw.split(";")) {
            if (part.startsWith(DATA_RECIPE)) {
                String v = part.substring(DATA_RECIPE.length());
                // An empty id is turned into null, which mirrors saveData writing nothing after
                // the prefix for a null recipe.
                m.recipeId = v.isEmpty() ? null : v;
            } else if (part.startsWith(DATA_OWNER)) {
                try { m.owner = UUID.fromString(part.substring(DATA_OWNER.length())); }
                catch (Exception ignored) { }
            }
        }
    }

    void saveData(CrafterData m) {
        // Always writes both keys. A null recipe and owner round-trip through parseData back to
        // null.
        String data = DATA_RECIPE + (m.recipeId == null ? "" : m.recipeId)
                + ";" + DATA_OWNER + (m.owner == null ? "" : m.owner.toString());
        plugin.updateBlockData("autocrafter", m.pos, data);
    }

	public boolean setRecipeExternal(World w, Vector3i pos, String value) {
        // Lets callers outside the page set or clear the recipe. Like a pick from the page it
        // resets progress, saves and flushes the input buffer, but it leaves the owner unchanged.
        CrafterData m = active.get(FenmenexBluestone.posKey(pos));
        // Returns false only when no crafter is tracked at pos.
        if (m == null) return false;
        // A null value, an empty value or the literal "clear" all clear the recipe.
        String recipeId = (value == null || value.isEmpty() || "clear".equals(value)) ? null : value;
        // Accept recipe ids OR output ids: a value that is not a recipe id is
        // resolved to the first recipe whose primary output has that item id.
        if (recipeId != null && recipeById(recipeId) == null) {
            try {
                // The match depends on the asset map's iteration order when several recipes share
                // an output. A value that matches nothing is stored as given, recipeById cannot
                // resolve it, and the tick then reports "norecipe".
                for (Map.Entry<String, CraftingRecipe> e :
                        CraftingRecipe.getAssetMap().getAssetMap().entrySet()) {
                    if (e.getValue() != null && recipeId.equals(primaryOutputId(e.getValue()))) {
                        recipeId = e.getKey();
                        break;
                    }
                }
            } catch (Exception ignored) {}
        }
        // applyRecipeChange runs even when the id did not change, so the current job is always
        // restarted.
        m.recipeId = recipeId;
        applyRecipeChange(m);
        return true;
    }

    public String describe(Vector3i pos) {
        // Builds a one-line diagnostic string.
        CrafterData m = active.get(FenmenexBluestone.posKey(pos));
        if (m == null) return "no crafter";
        int allowedCount = -1;
        // allowed stays -1 if listing fails. Without a player, knowledge-gated recipes are left
        // out of the count.
        try { allowedCount = allowedRecipes(m, null).size(); } catch (Exception ignored) {}
        return "recipe=" + m.recipeId
                + " bench=" + (m.bench == null ? "none"
                : m.benchId + "@" + m.bench.x + "," + m.bench.y + "," + m.bench.z
                + " tier " + m.benchTier)
                + " status=" + m.statusKey
                + " crafted=" + m.crafted
                + " allowed=" + allowedCount;
    }

    /**
     * Multiblock base, or the block itself for single-cell stations.
     * getBaseBlock may return null for a cell that is not knitted
     * with a neighbour; fall back to the placed position instead of an NPE.
     */
    Vector3i resolveBase(World w, Vector3i placed) {
        try {
            // Any exception from the lookup also falls back to the placed position, so callers
            // always get a non-null position.
            BlockPosition base = WorldBlocks.getBaseBlock(w, new BlockPosition(placed.x, placed.y, placed.z));
            return base == null ? placed : new Vector3i(base.x, base.y, base.z);
        } catch (Exception ignored) {
            return placed;
        }
    }

    /** Every multiblock CELL of this crafter (base first). */
    List<Vector3i> cellsOf(World w, Vector3i base) {
        // The list starts with the base, and scanBench and registerCrafter rely on that order.
        List<Vector3i> out = new ArrayList<Vector3i>(4);
        out.add(base);
        // Offsets checked: the four horizontal neighbours at base height, the block above, and the
        // four horizontal neighbours of that block. Diagonal positions are not checked.
        int[][] off = {{1,0,0},{-1,0,0},{0,0,1},{0,0,-1},{0,1,0},{1,1,0},{-1,1,0},{0,1,1},{0,1,-1}};
        for (int[] o : off) {
            Vector3i c = new Vector3i(base.x + o[0], base.y + o[1], base.z + o[2]);
            Vector3i bb = resolveBase(w, c);
            // A neighbour counts as a cell only if its own base resolves back to this base. For
            // example, if base (10,64,10) has a part at (10,65,10) that resolves to (10,64,10),
            // the list is [base, (10,65,10)].
            if (bb.x == base.x && bb.y == base.y && bb.z == base.z) out.add(c);
        }
        return out;
    }

	/**
	 * Any bench type other than these two makes benchAt and recipeFitsBench reject the bench.
	 */
	static boolean usableBenchType(BenchType t) {
        return t == BenchType.Crafting || t == BenchType.StructuralCrafting;
    }

    /** All DISTINCT blocks touching the crafter (6 axis faces of every cell) that
     *  are usable crafting benches. Positions deduplicated across multiblock cells. */
    List<Vector3i> touchingBenches(CrafterData m) {
        // Positions are compared as "x,y,z" strings, because the sets hold string keys.
        List<Vector3i> out = new ArrayList<Vector3i>();
        Set<String> seen = new HashSet<String>();
        Set<String> own = new HashSet<String>();
        for (Vector3i c : m.cells) own.add(c.x + "," + c.y + "," + c.z);
        int[][] face = {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};
        for (Vector3i c : m.cells) {
            for (int[] f : face) {
                Vector3i np = new Vector3i(c.x + f[0], c.y + f[1], c.z + f[2]);
                // Faces that touch another cell of the same crafter are skipped, so the crafter
                // never counts itself.
                if (own.contains(np.x + "," + np.y + "," + np.z)) continue; // crafter's own
                Vector3i base = resolveBase(m.world, np); // collapse multiblock parts
                String k = base.x + "," + base.y + "," + base.z;
                // seen also records bases that turned out not to be benches, so each neighbouring
                // base is examined at most once.
                if (seen.contains(k)) continue;
                seen.add(k);
                // The result is ordered by cell, then by face. scanBench gives every entry an
                // equal chance.
                if (benchAt(m.world, base) != null) out.add(base);
            }
        }
        return out;
    }

    /** The usable Bench on this block (no tier gate), or null. */
    Bench benchAt(World w, Vector3i pos) {
        // Every failure, a missing block type or an unusable bench type returns null, so callers
        // only need a null check.
        try {
            BlockType bt = WorldBlocks.getBlockType(w, pos);
            if (bt == null) return null;
            Bench b = bt.getBench();
            if (b == null || !usableBenchType(b.getType())) return null;
            return b;
        } catch (Exception ignored) { return null; }
    }

    /** Current tier LEVEL of the bench at pos, read from the runtime BenchBlock
     *  component. 0 for a tier-less / non-bench block. */
    int benchTierAt(World w, Vector3i pos) {
        try {
            // The tier comes from the runtime component and not from the block type, so an
            // upgraded bench reports its new level on the next scan.
            BenchBlock bb = BlockModule
                    .getComponent(BenchBlock.getComponentType(), w, pos.x, pos.y, pos.z);
            return bb != null ? bb.getTierLevel() : 0;
        } catch (Exception ignored) { return 0; }
    }

	void scanBench(CrafterData m) {
        // The time is stamped before any early return, so a scan that finds nothing still waits a
        // full interval before the next try.
        m.lastBenchScan = System.currentTimeMillis();
        // This also replaces the empty default list. A genuine single-cell crafter simply has its
        // cells recomputed on every scan.
        if (m.cells.size() < 2) m.cells = cellsOf(m.world, m.pos); // (re)build if missing
        // Keep the random choice: if the bench we already have still touches, reuse it.
        if (m.bench != null) {
            Bench b = benchAt(m.world, m.bench);
            boolean still = false;
            // The kept bench must still be a usable bench and still be in the touching list.
            // Either failure drops it.
            if (b != null) for (Vector3i c : touchingBenches(m)) {
                if (c.equals(m.bench)) { still = true; break; }
            }
            if (still) {
                m.benchId = b.getId();
                // The id and tier are refreshed even when the bench is kept, so a tier upgrade
                // takes effect without a new pick.
                m.benchTier = benchTierAt(m.world, m.bench); // tier may have upgraded
                return;
            }
            // The old bench is cleared before candidates are searched, so if none is found the
            // crafter ends in the no-bench state.
            m.bench = null; m.benchId = null; m.benchTier = 0;
        }
        List<Vector3i> cand = touchingBenches(m);
        if (cand.isEmpty()) return; // no bench -> stay nobench
        // With several touching benches one is picked at random; with three candidates, nextInt(3)
        // picks index 0, 1 or 2. The pick stays until that bench stops touching.
        Vector3i chosen = cand.size() == 1 ? cand.get(0)
                : cand.get(ThreadLocalRandom.current().nextInt(cand.size()));
        // benchAt is read again to get the id. It is null only if the block changed between the
        // two lookups, in which case no bench is set.
        Bench b = benchAt(m.world, chosen);
        if (b == null) return;
        m.bench = chosen;
        m.benchId = b.getId();
        m.benchTier = benchTierAt(m.world, chosen);
    }

    /** Resolve a crafting recipe by id; null if unknown. */
    static CraftingRecipe recipeById(String id) {
        // A null id short-circuits here, so callers can pass an unset recipeId straight through.
        if (id == null) return null;
        try { return CraftingRecipe.getAssetMap().getAsset(id); }
        catch (Exception ignored) { return null; }
    }

    /** true when recipe uses benchId at the given tier level and tier is not too low. */
    static boolean recipeFitsBench(CraftingRecipe r, String benchId, int tierLevel) {
        // A recipe fits only if one of its requirements names this exact bench id with a usable
        // bench type, and the tier check does not restrict it. For example, a recipe needing bench
        // A at a higher tier fails at A tier 1 because isRestrictedByBenchTierLevel returns true.
        if (r == null || benchId == null) return false;
        BenchRequirement[] reqs = r.getBenchRequirement();
        if (reqs == null) return false;
        boolean match = false;
        for (BenchRequirement br : reqs) {
            if (br == null) continue;
            if (benchId.equals(br.id) && usableBenchType(br.type)) { match = true; break; }
        }
        if (!match) return false;
        // If the tier check throws, the recipe is treated as fitting.
        try { return !r.isRestrictedByBenchTierLevel(benchId, tierLevel); }
        catch (Exception ignored) { return true; }
    }

    /** All recipes this bench can make (level-1, not too-tiered). Knowledge-gated
     *  recipes are only included when the given player knows them; without a
     *  player they are skipped. */
    List<CraftingRecipe> allowedRecipes(CrafterData m, Player ownerOrNull) {
        // Every early return gives an empty list, which the picker reports as "No recipes
        // available here".
        List<CraftingRecipe> out = new ArrayList<CraftingRecipe>();
        if (m.bench == null) return out;
        Bench b = benchAt(m.world, m.bench);
        if (b == null) return out;
        List<CraftingRecipe> recipes;
        try { recipes = CraftingPlugin.getBenchRecipes(b); } catch (Exception ignored) { return out; }
        if (recipes == null) return out;
        // known stays null without a player or on failure, and then every knowledge-gated recipe
        // is skipped.
        Set<String> known = null;
        try {
            if (ownerOrNull != null && ownerOrNull.getPlayerConfigData() != null)
                known = ownerOrNull.getPlayerConfigData().getKnownRecipes();
        } catch (Exception ignored) { known = null; }
        for (CraftingRecipe r : recipes) {
            if (r == null) continue;
            try {
                // Only recipes at memories level 1 or below pass.
                if (r.getRequiredMemoriesLevel() > 1) continue;
                if (r.isKnowledgeRequired() && (known == null || !known.contains(r.getId()))) continue;
                if (!recipeFitsBench(r, m.benchId, m.benchTier)) continue;
                MaterialQuantity[] in = r.getInput();
                // Recipes needing no inputs or more than IN_SLOTS inputs are dropped, because
                // input i must map to slot i.
                if (in == null || in.length == 0 || in.length > IN_SLOTS) continue;
                // Because of this check, every recipe returned has a non-null primary output id,
                // which the picker's name filter and sort rely on.
                if (primaryOutputId(r) == null) continue;
            } catch (Exception ignored) { continue; }
            out.add(r);
        }
        return out;
    }

    /** Item id of the recipe's primary output (null -> skip). */
    static String primaryOutputId(CraftingRecipe r) {
        // The declared primary output comes first. Otherwise the id of the first computed output
        // stack is used, and null means the recipe has no usable output.
        try {
            MaterialQuantity out = r.getPrimaryOutput();
            if (out != null && out.getItemId() != null) return out.getItemId();
            List<ItemStack> outs = CraftingManager.getOutputItemStacks(r);
            if (outs != null && !outs.isEmpty() && outs.get(0) != null) return outs.get(0).getItemId();
        } catch (Exception ignored) {}
        return null;
    }

	static int primaryOutputQty(CraftingRecipe r) {
        // Used only for the "x<n>" label. A missing output, or a quantity below 1, shows as 1.
        try {
            MaterialQuantity out = r.getPrimaryOutput();
            return out == null ? 1 : Math.max(1, out.getQuantity());
        } catch (Exception ignored) { return 1; }
    }

    /**
     * Keyed by language, then "|", then item id. Entries are never removed, and fallbacks to the
     * raw id are cached too, so a failed lookup keeps showing the id until restart.
     */
    static final Map<String, String> NAME_CACHE = new ConcurrentHashMap<>();

    /** Display name of an item in the player's language, cached. */
    static String itemName(String itemId, String lang) {
        if (itemId == null) return "";
        // A null or empty language falls back to en-US. tickInner always passes null, so status
        // texts use en-US names.
        String l = lang == null || lang.isEmpty() ? "en-US" : lang;
        return NAME_CACHE.computeIfAbsent(l + "|" + itemId, k -> {
            try {
                Item it = Item.getAssetMap().getAsset(itemId);
                if (it == null || it.getTranslationKey() == null) return itemId;
                I18nModule i18n = I18nModule.get();
                String s = i18n.getMessage(l, it.getTranslationKey());
                return s == null || s.isEmpty() ? itemId : s;
            } catch (Exception e) { return itemId; }
        });
    }

    /** Human-readable name of one recipe material (item or resource category). */
    static String materialName(MaterialQuantity m, String lang) {
        // A specific item gives its localized name. A resource category gives "any " and its type
        // id with underscores shown as spaces.
        if (m == null) return "";
        if (m.getItemId() != null) return itemName(m.getItemId(), lang);
        if (m.getResourceTypeId() != null) return "any " + m.getResourceTypeId().replace('_', ' ');
        return "?";
    }

	ItemContainer containerAt(World w, Vector3i pos) {
        try {
            // Returns null when the block has no container component or the lookup throws. Every
            // caller treats null as "skip".
            ItemContainerBlock ib = BlockModule
                    .getComponent(ItemContainerBlock.getComponentType(), w, pos.x, pos.y, pos.z);
            return ib != null ? ib.getItemContainer() : null;
        } catch (Exception ignored) { return null; }
    }

    /** A filter that accepts only a single material of a recipe input slot. */
    static SlotFilter ingredientFilter(final MaterialQuantity mat) {
        // The filter only checks additions: removals always pass, and an added stack must match
        // the material by item id or by resource type.
        return (type, container, slot, stack) -> {
            if (type != FilterActionType.ADD) return true; // never restrict removals
            if (stack == null || mat == null) return false; // empty slot or unknown material
            try {
                return CraftingManager.matches(mat, stack);
            } catch (Exception e) {
                return false;
            }
        };
    }

    /** Apply per-slot ingredient filters; skips the write when already applied for this container. Slots 9-44 are the output store -> DENY. */
    void ensureFilters(CrafterData m, ItemContainer c) {
        // Skipped when the same container object already got filters, so the per-slot write
        // happens once, not on every tick.
        if (c == null || m.filteredFor == c) return;
        CraftingRecipe r = recipeById(m.recipeId);
        MaterialQuantity[] in = r != null ? r.getInput() : null;
        try {
            short cap = c.getCapacity();
            for (short s = 0; s < cap; s++) {
                SlotFilter f = SlotFilter.DENY;
                // Slot s gets the filter for input s only when it is an input slot and the recipe
                // has a material there. For example, a recipe with 4 inputs filters slots 0-3 and
                // denies slots 4-44.
                if (s < IN_SLOTS && in != null && s < in.length && in[s] != null) {
                    f = ingredientFilter(in[s]);
                }
                c.setSlotFilter(FilterActionType.ADD, s, f);
            }
            // Marked only after every slot is written, so an exception part way through leaves it
            // unset and the next call retries.
            m.filteredFor = c;
        } catch (Exception ignored) { }
    }

    /**
     * First ingredient slot (0-8) that does NOT satisfy its recipe material in amount, or -1 when the full recipe is present. CraftingManager.matches covers item ids AND resource-type categories (any log, etc.).
     */
    int missingIngredient(ItemContainer c, MaterialQuantity[] in) {
        // The caller passes the recipe's input array, and input i is checked against slot i. For
        // example, with inputs [2 of A, 1 of B], 3 A in slot 0 and slot 1 empty, the result is 1.
        for (int i = 0; i < in.length; i++) {
            ItemStack st = null;
            try { st = c.getItemStack((short) i); } catch (Exception ignored) { }
            if (st == null || st.isEmpty()) return i;
            if (!CraftingManager.matches(in[i], st)) return i;          // wrong material in slot
            if (st.getQuantity() < in[i].getQuantity()) return i;        // not enough of it
        }
        return -1;
    }

    static int maxStackOf(ItemStack s) {
        // Never returns less than 1, so the space simulation cannot treat a slot as holding zero.
        try {
            Item it = s.getItem();
            return it == null ? 1 : Math.max(1, it.getMaxStack());
        } catch (Exception ignored) { return 1; }
    }

    /**
     * Room for every crafted output in slots OUT_FIRST.. (CAPACITY-1)? Simulated
     * on copied quantities, so the real craft only runs when ALL outputs are
     * expected to fit.
     */
    boolean outputSpace(ItemContainer c, List<ItemStack> outs) {
        // A capacity that cannot be read counts as no space, which stops the craft with status
        // "full".
        short cap;
        try { cap = c.getCapacity(); } catch (Exception ignored) { return false; }
        // The arrays are indexed by real slot number. Entries below OUT_FIRST stay unused.
        String[] slotId = new String[cap];
        int[] qty = new int[cap];
        int[] max = new int[cap];
        for (int s = OUT_FIRST; s < cap; s++) {
            ItemStack st = null;
            try { st = c.getItemStack((short) s); } catch (Exception ignored) {}
            if (st == null || st.isEmpty()) continue;
            slotId[s] = st.getItemId();
            qty[s] = st.getQuantity();
            max[s] = maxStackOf(st);
        }
        // Outputs are placed in order against the same simulated slots, so space claimed by an
        // earlier output is not available to a later one.
        for (ItemStack o : outs) {
            if (o == null || o.isEmpty()) continue;
            int rem = o.getQuantity();
            int maxStack = maxStackOf(o);
            for (int s = OUT_FIRST; s < cap && rem > 0; s++) {
                // The first pass tops up existing stacks of the same id, and the second claims
                // empty slots. For example, with 60 of A in a slot holding 64 and no empty slots,
                // an output of 6 A leaves 2 over and the result is false.
                if (slotId[s] != null && slotId[s].equals(o.getItemId()) && qty[s] < max[s]) {
                    int add = Math.min(max[s] - qty[s], rem);
                    qty[s] += add;
                    rem -= add;
                }
            }
            for (int s = OUT_FIRST; s < cap && rem > 0; s++) {
                if (slotId[s] == null) {
                    slotId[s] = o.getItemId();
                    max[s] = maxStack;
                    int add = Math.min(maxStack, rem);
                    qty[s] = add;
                    rem -= add;
                }
            }
            if (rem > 0) return false; // would not fit alongside this and every earlier output
        }
        return true;
    }

	/**
     * Store as much as possible of stack into the crafter's output store (slots
     * OUT_FIRST.. (CAPACITY-1)), returning whatever did NOT fit (null when fully
     * stored). Used when a craft finishes and when flushing the input buffer.
     */
    ItemStack storeOutput(ItemContainer c, ItemStack stack) {
        // Any exception ends storing early and returns what is left, which callers handle like
        // stack that did not fit.
        ItemStack rem = stack;
        try {
            short cap = c.getCapacity();
            // Pass 0: merge into slots already holding the same item BEFORE using an empty
            // slot. Pass 1: only then open empty slots.
            for (int pass = 0; pass < 2 && rem != null && !rem.isEmpty(); pass++) {
                for (short s = OUT_FIRST; s < cap && rem != null && !rem.isEmpty(); s++) {
                    ItemStack cur = c.getItemStack(s);
                    boolean empty = (cur == null || cur.isEmpty());
                    if (pass == 0 && empty) continue;   // pass 0: same-item slots only
                    if (pass == 1 && !empty) continue;  // pass 1: empty slots only
                    // Only slots with the same id that are also stackable with the remainder are
                    // merged into.
                    if (!empty && (!cur.getItemId().equals(rem.getItemId())
                            || !cur.isStackableWith(rem))) continue;
                    // The slot's remainder carries on to the next slot. A null transaction leaves
                    // the remainder unchanged.
                    ItemStackSlotTransaction t = c.addItemStackToSlot(s, rem, false, false);
                    if (t != null) {
                        ItemStack r = t.getRemainder();
                        rem = (r == null || r.isEmpty()) ? null : r;
                    }
                }
            }
        } catch (Exception ignored) {}
        return rem;
    }

    /**
     * Ingredient slots (0-8) holding anything that is NOT the current recipe's
     * matching material are never consumed by a craft. Flush them into the output
     * store; leftovers that do not fit are put back into their slot.
     */
    void flushMismatchedBuffer(CrafterData m, ItemContainer c) {
        // Nothing to do without a container, as on a tick.
        if (c == null) return;
        CraftingRecipe r = recipeById(m.recipeId);
        MaterialQuantity[] in = r != null ? r.getInput() : null;
        for (short s = 0; s < IN_SLOTS; s++) {
            ItemStack st = null;
            try { st = c.getItemStack(s); } catch (Exception ignored) {}
            if (st == null || st.isEmpty()) continue;
            // A stack stays only if it matches the material at its own index. With no recipe,
            // every input slot is emptied. With a 2-input recipe, anything in slots 2-8 is moved.
            if (in != null && s < in.length && in[s] != null && CraftingManager.matches(in[s], st)) continue;
            int qty = st.getQuantity();
            ItemStackSlotTransaction rm;
            // The whole stack is removed first, so storeOutput can place it in the output slots.
            try { rm = c.removeItemStackFromSlot(s, qty, true, false); }
            catch (Exception e) { continue; }
            if (rm == null) continue;
            // The stack read before removal is what gets stored. Anything the output store cannot
            // take goes back to the slot it came from, so nothing is lost.
            ItemStack leftover = storeOutput(c, st);
            if (leftover != null && !leftover.isEmpty()) {
                try { c.addItemStackToSlot(s, leftover, false, false); } catch (Exception ignored) {}
            }
        }
    }

    /** Recipe-change handling: reset progress + filters, save, flush stale materials. */
    void applyRecipeChange(CrafterData m) {
        // The order matters. The job restarts, filteredFor is cleared so ensureFilters rewrites
        // the filters, the new recipe is saved, and only then are the stale input items moved out.
        m.jobStart = -1L;
        m.filteredFor = null;
        saveData(m);
        ItemContainer c = containerAt(m.world, m.pos);
        ensureFilters(m, c);
        flushMismatchedBuffer(m, c);
    }

    /** Status with a key (drives the block lamp) and a display text. */
    void setStatus(CrafterData m, String key, String text) {
        // statusKey goes to lampFor and the page signature, and status is the text shown on the
        // page.
        m.statusKey = key;
        m.status = text;
    }

    /** Lamp state for a status key. Working (crafting) and Blocked (everything that stops it) are the two states needed; everything else stays default. */
    static String lampFor(String statusKey) {
        // Any key not listed, such as "norecipe" or "missing", gives the default lamp state.
        if (statusKey == null) return "default";
        switch (statusKey) {
            case "working": return "Working";          // crafting in progress
            case "paused":  return "Blocked";          // Bluestone signal pause
            case "full":    return "Blocked";          // output store full
            case "nobench": return "Blocked";          // no bench touching
            case "wrongbench": return "Blocked";       // recipe not for this bench/tier
            case "badrecipe":  return "Blocked";       // recipe has no output
            default:        return "default";          // no recipe / waiting for items
        }
    }

    /**
     * Push the status-derived lamp state to the world, only on change.
     */
    void syncLamp(CrafterData m, BlockType bt) {
        String want = lampFor(m.statusKey);
        // Skips the world write when the last state that was written matches.
        if (want.equals(m.lamp)) return;
        try {
            WorldBlocks.setBlockInteractionState(m.world, m.pos, bt, want);
            // Recorded only after a successful write, so a failed write is retried on the next
            // tick.
            m.lamp = want;
        } catch (Exception ignored) {
            // Retry next tick.
        }
    }

    /** Per-crafter tick. Never aborts before syncLamp runs. */
    void tick(CrafterData m) {
        // An unloaded or non-ticking chunk freezes the crafter. No work is done and the lamp is
        // not touched.
        if (!plugin.cellTicking(m.world, m.pos)) return; // chunk not loaded -> freeze
        BlockType bt = WorldBlocks.getBlockType(m.world, m.pos);
        // If the block at the base is no longer a crafter, the tick does nothing but the entry
        // stays registered.
        if (bt == null || bt.getId() == null || !bt.getId().contains("BluestoneAutoCrafter")) return;
        // The finally block syncs the lamp even if tickInner throws; the exception still leaves
        // tick afterwards.
        try {
            tickInner(m, bt);
        } finally {
            syncLamp(m, bt);
        }
    }

    void tickInner(CrafterData m, BlockType bt) {
        // The checks run in a fixed order. Every early return sets jobStart to -1, so progress
        // never carries over an interruption and the craft timer restarts once all checks pass
        // again.
        ItemContainer c = containerAt(m.world, m.pos);
        if (c == null) return;
        // Filters are reapplied here if the container object changed or were cleared by a recipe
        // change.
        ensureFilters(m, c);

        long now = System.currentTimeMillis();
        // A crafter with a bench rescans every 3 s and one without rescans every 1 s. The strict
        // comparison means exactly the interval is not yet enough.
        long rescanMs = m.bench == null ? BENCH_RESCAN_NOBENCH_MS : BENCH_RESCAN_MS;
        if (now - m.lastBenchScan > rescanMs) scanBench(m);

        CraftingRecipe r = recipeById(m.recipeId);
        if (r == null) {
            m.jobStart = -1L;
            setStatus(m, "norecipe", "No recipe chosen");
            return;
        }
        if (m.bench == null) {
            m.jobStart = -1L;
            setStatus(m, "nobench", "No bench touching the crafter");
            return;
        }
        if (!recipeFitsBench(r, m.benchId, m.benchTier)) {
            m.jobStart = -1L;
            setStatus(m, "wrongbench", "Recipe not available at this bench");
            return;
        }
        boolean paused = false;
        // Any powered cell pauses the whole crafter.
        for (Vector3i cell : m.cells) {
            if (plugin.engineConsumerPowered(m.world, cell)) { paused = true; break; }
        }
        if (paused) {
            m.jobStart = -1L; // pause stops, it does not bank time
            setStatus(m, "paused", "Paused by Bluestone signal");
            return;
        }
        MaterialQuantity[] in = r.getInput();
        int miss = missingIngredient(c, in);
        if (miss >= 0) {
            m.jobStart = -1L;
            // The message uses the first slot that fails, such as "Waiting for <name> x2". A null
            // language gives en-US names.
            setStatus(m, "missing", "Waiting for " + materialName(in[miss], null)
                    + " x" + in[miss].getQuantity());
            return;
        }
        List<ItemStack> outs;
        // A failure while computing outputs is handled like a recipe with no output.
        try { outs = CraftingManager.getOutputItemStacks(r); } catch (Exception e) { outs = null; }
        if (outs == null || outs.isEmpty()) {
            m.jobStart = -1L;
            setStatus(m, "badrecipe", "Recipe has no output");
            return;
        }
        // Space is checked before the timer starts and on every tick of the wait, so a store that
        // fills up during a job resets it.
        if (!outputSpace(c, outs)) {
            m.jobStart = -1L;
            setStatus(m, "full", "Output store is full");
            return;
        }
        // Craft once the recipe time has elapsed since the job started.
        long durMs = (long) (Math.max(0f, r.getTimeSeconds()) * 1000f);
        // The tick that first passes all checks only records the start time, so the craft happens
        // on a later tick.
        if (m.jobStart < 0L) { m.jobStart = now; setStatus(m, "working", "Crafting..."); return; }
        if (now - m.jobStart < durMs) return;

        // Craft: consume inputs, store outputs (overflow drops at the crafter),
        // reset the progress.
        for (int s = 0; s < in.length; s++) {
            try { c.removeItemStackFromSlot((short) s, in[s].getQuantity(), true, false); }
            catch (Exception ignored) {}
        }
        for (ItemStack o : outs) {
            // Outputs that do not fit the store are spawned as item entities two blocks above the
            // base, so finished items are not lost even if space changed after the check.
            ItemStack leftover = storeOutput(c, o);
            if (leftover != null && !leftover.isEmpty()) {
                try {
                    plugin.ejector.spawnItemEntity(m.world,
                            new Vector3i(m.pos.x, m.pos.y + 2, m.pos.z), leftover);
                } catch (Exception ignored) {}
            }
        }
        m.crafted++;
        m.jobStart = -1L;
        // Status stays "working" after a craft, and the next tick that passes the checks starts
        // the next job.
        setStatus(m, "working", "Crafting...");
    }

    void start() {
        // The first run is one interval after start. Each run hands all crafters to the plugin's
        // batching helper, grouped by each crafter's world.
        tickTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            // Catching Throwable keeps the task alive, because a scheduled executor stops
            // repeating a task once one of its runs throws.
            try {
                if (active.isEmpty()) return;
                plugin.runPerWorldBatched(active.values(), d -> d.world, this::tick);
            } catch (Throwable ignored) { }
        }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    void shutdown() {
        // The task is cancelled without interrupting a run already in progress. Refresh timers of
        // open pages are separate and are not stopped here.
        if (tickTask != null) { tickTask.cancel(false); tickTask = null; }
        active.clear();
    }

    /**
     * Listens to every block placement but only acts when the item in hand is a crafter.
     */
    public class CrafterPlaceBlockSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        public CrafterPlaceBlockSystem() { super(PlaceBlockEvent.class); }
        @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }
        /**
         * Captures the placing player's UUID, if any, then defers registration by 50 ms to the
         * world's thread through execute.
         */
        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> cb, @Nonnull PlaceBlockEvent ev) {
            try {
                ItemStack hand = ev.getItemInHand();
                if (hand == null) return;
                String id = hand.getItemId();
                if (id == null || !id.contains("BluestoneAutoCrafter")) return;
                Vector3i p = ev.getTargetBlock();
                World w = cb.getExternalData().getWorld();
                if (w == null) return;
                final Vector3i pos = new Vector3i(p.x, p.y, p.z);
                UUID tmpOwner = null;
                try {
                    PlayerRef pr = chunk.getComponent(index, PlayerRef.getComponentType());
                    if (pr != null) tmpOwner = pr.getUuid();
                } catch (Exception ignored) {}
                final UUID owner = tmpOwner; // who placed it (nullable if system event)
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    w.execute(() -> {
                        registerCrafter(w, pos);
                        CrafterData m = active.get(FenmenexBluestone.posKey(pos));
                        // The placer becomes owner only if no owner was loaded from block data,
                        // and only then is the record saved again.
                        if (m != null && m.owner == null && owner != null) {
                            m.owner = owner;       // first placer becomes owner
                            saveData(m);
                        }
                        try { plugin.hopper.updateNeighborPipesLater(w, pos); } catch (Exception ignored) {}
                    });
                }, 50, TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Runs for every block break and only acts on crafter blocks.
     */
    public class CrafterBreakBlockSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        public CrafterBreakBlockSystem() { super(BreakBlockEvent.class); }
        @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }
        /**
         * The broken part is resolved to its base, so breaking any cell unregisters the whole
         * crafter. A blocked break is cancelled and leaves the crafter registered.
         */
        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> cb, @Nonnull BreakBlockEvent ev) {
            try {
                BlockType bt = ev.getBlockType();
                if (bt == null) return;
                String bid = bt.getId();
                if (bid == null || !bid.contains("BluestoneAutoCrafter")) return;
                World w = cb.getExternalData().getWorld();
                Vector3i p = ev.getTargetBlock();
                Vector3i rb = w != null ? resolveBase(w, new Vector3i(p.x, p.y, p.z)) : new Vector3i(p.x, p.y, p.z);
                // Central break protection check.
                if (plugin.breakIsBlocked(rb, bid, chunk, index)) { ev.setCancelled(true); return; }
                unregisterCrafter(rb);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Replaces the normal use interaction of a crafter block with the crafter page.
     */
    public class CrafterUseBlockSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Pre> {
        public CrafterUseBlockSystem() { super(UseBlockEvent.Pre.class); }
        @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }
        /**
         * The event is cancelled before the protection check, so a protected crafter does nothing
         * on use instead of falling back to the default interaction.
         */
        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> cb, @Nonnull UseBlockEvent.Pre ev) {
            try {
                World w = cb.getExternalData().getWorld();
                if (w == null) return;
                Vector3i p = ev.getTargetBlock();
                Vector3i pos = new Vector3i(p.x, p.y, p.z);
                BlockType bt = WorldBlocks.getBlockType(w, pos);
                String id = bt != null ? bt.getId() : null;
                if (id == null || !id.contains("BluestoneAutoCrafter")) return;
                Vector3i rb = resolveBase(w, pos); // touching part -> canonical base
                ev.setCancelled(true);
                // Protection check before opening the page.
                if (plugin.isBlockProtectedFrom(rb, id, chunk, index)) return;
                Player player = chunk.getComponent(index, Player.getComponentType());
                if (player == null) return;
                PlayerRef playerRef = chunk.getComponent(index, PlayerRef.getComponentType());
                CrafterData m = active.get(FenmenexBluestone.posKey(rb));
                // A crafter with no tracked entry, for example one not registered since load, is
                // registered on demand before the page opens.
                if (m == null) { registerCrafter(w, rb); m = active.get(FenmenexBluestone.posKey(rb)); }
                if (m == null) return;
                // Rescans when there is no bench or the last scan is more than 500 ms old, so the
                // page shows a current bench instead of waiting for the tick interval.
                if (m.bench == null || System.currentTimeMillis() - m.lastBenchScan > 500) scanBench(m);
                player.getPageManager().openCustomPage(chunk.getReferenceTo(index), store, new CrafterPage(playerRef, m));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Decoded event payload of the crafter page. The keys match the EventData built in slot and
     * buildContent.
     */
    public static final class CrafterEventData {
        public String action = "";
        /**
         * Slot arrives as a string and is parsed. Text that is not a number becomes -1, which
         * every handler rejects.
         */
        public int slot = -1;
        /**
         * Filled only by the search field's ValueChanged binding.
         */
        public String search;

        public static final BuilderCodec<CrafterEventData> CODEC =
                BuilderCodec.builder(CrafterEventData.class, CrafterEventData::new)
                        .append(new KeyedCodec<>("Action", Codec.STRING, true),
                                (dt, v) -> dt.action = v, dt -> dt.action).add()
                        .append(new KeyedCodec<>("Slot", Codec.STRING, true),
                                (dt, v) -> dt.slot = parseIntSafe(v), dt -> String.valueOf(dt.slot)).add()
                        .append(new KeyedCodec<>("@SearchQuery", Codec.STRING, true),
                                (dt, v) -> dt.search = v, dt -> dt.search).add()
                        .build();

        /**
         * Returns -1 for null or non-numeric input.
         */
        private static int parseIntSafe(String s) {
            try { return Integer.parseInt(s); } catch (Exception ignored) { return -1; }
        }
    }

    /**
     * One instance per open page and player. picking, search and pickList are per-page state, and
     * ref and store are kept so the refresh timer can rebuild without a player event.
     */
    public class CrafterPage extends InteractiveCustomUIPage<CrafterEventData> {
        private final CrafterData d;
        private final PlayerRef pr;
        /**
         * Switches between the main panel and the recipe picker.
         */
        private boolean picking = false;
        private String search = "";
        /**
         * The "pick" event's slot is an index into this list as it was last built, so it has to be
         * the same sorted list that was drawn.
         */
        private List<CraftingRecipe> pickList = new ArrayList<>();
        private ScheduledFuture<?> refresh;
        /**
         * The signature of what was last sent, so unchanged state is not redrawn.
         */
        private String lastSig = "";
        // Timer context so the refresh can rebuild without an interact call.
        private Ref<EntityStore> ref;
        private Store<EntityStore> store;

        public CrafterPage(PlayerRef pr, CrafterData d) {
            super(pr, CustomPageLifetime.CanDismiss, CrafterEventData.CODEC);
            this.pr = pr;
            this.d = d;
        }

        /**
         * Returns null when the language cannot be read, and itemName then falls back to en-US.
         */
        private String lang() {
            try { return pr != null ? pr.getLanguage() : null; } catch (Exception e) { return null; }
        }

        /**
         * Appends the page layout, fills it, records the drawn signature and starts the refresh
         * timer only once per page.
         */
        @Override
        public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder ev, @Nonnull Store<EntityStore> store) {
            this.ref = ref;
            this.store = store;
            cmd.append("Pages/BluestoneCrafterPage.ui");
            buildContent(ref, cmd, ev, store);
            lastSig = signature();
            if (refresh == null) {
                // Watch for server-side state changes (status, inventory) and
                // rebuild the page only when the signature changed.
                refresh = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
                    try {
                        // Runs on the crafter's world thread. It redraws only when the signature
                        // differs from the last one sent.
                        d.world.execute(() -> {
                            try {
                                String sig = signature();
                                if (sig.equals(lastSig)) return;
                                lastSig = sig;
                                UICommandBuilder cmd2 = new UICommandBuilder();
                                UIEventBuilder ev2 = new UIEventBuilder();
                                buildContent(this.ref, cmd2, ev2, this.store);
                                sendUpdate(cmd2, ev2, false);
                            } catch (Exception ignored) {}
                        });
                    } catch (Exception ignored) {}
                }, PAGE_REFRESH_MS, PAGE_REFRESH_MS, TimeUnit.MILLISECONDS);
            }
        }

        @Override
        public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
            // Cancels the timer before calling super, so no refresh runs against a dismissed page.
            stopRefresh();
            try { super.onDismiss(ref, store); } catch (Exception ignored) {}
        }

        private void stopRefresh() {
            if (refresh != null) { refresh.cancel(false); refresh = null; }
        }

        /**
         * Joins recipe, bench, status, picker state, search text and every non-empty slot as
         * "slot:idxqty,". Any change in these redraws the page, and changes elsewhere do not.
         */
        private String signature() {
            StringBuilder sb = new StringBuilder();
            sb.append(d.recipeId).append('|').append(d.benchId).append('|').append(d.statusKey)
                    .append('|').append(d.status).append('|').append(picking).append('|').append(search);
            ItemContainer c = containerAt(d.world, d.pos);
            if (c != null) try {
                short cap = c.getCapacity();
                for (short s = 0; s < cap; s++) {
                    ItemStack st = c.getItemStack(s);
                    if (st != null && !st.isEmpty())
                        sb.append(s).append(':').append(st.getItemId()).append('x').append(st.getQuantity()).append(',');
                }
            } catch (Exception ignored) {}
            return sb.toString();
        }

        /**
         * Appends one slot template to the grid, so index i must equal the number already appended
         * since the grid was last cleared.
         */
        private void slot(UICommandBuilder cmd, UIEventBuilder ev, String grid, int i,
                          String itemId, String amount, String action, int dataSlot) {
            String sel = "#" + grid + "[" + i + "]";
            // Append one BluestoneCrafterSlot.ui instance to the grid and fill it.
            cmd.append("#" + grid, "Pages/BluestoneCrafterSlot.ui");
            if (itemId != null && !itemId.isEmpty()) {
                cmd.set(sel + " #ItemSlot.ItemId", itemId);
                cmd.set(sel + " #ItemQuantity.Text", amount == null ? "" : amount);
                if (action != null) {
                    // A click binding is added only for a slot that shows an item and has an
                    // action. It sends the action plus dataSlot, which may differ from the grid
                    // index.
                    ev.addEventBinding(CustomUIEventBindingType.Activating, sel + " #SlotButton",
                            EventData.of("Action", action).append("Slot", String.valueOf(dataSlot)), false);
                }
            } else {
                cmd.set(sel + " #ItemQuantity.Text", amount == null ? "" : amount);
            }
        }

		/**
		 * Rebuilds every section in full. Grids are cleared and refilled, so it can be used for
		 * the first build and for incremental updates alike.
		 */
		private void buildContent(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder ev, @Nonnull Store<EntityStore> store) {
            String l = lang();
            CraftingRecipe r = recipeById(d.recipeId);
            ItemContainer c = containerAt(d.world, d.pos);

            // -- Header --
            cmd.set("#BenchText.Text", d.bench == null || d.benchId == null
                    ? "No bench touching the crafter - place a bench against it"
                    : "Bench: " + benchLabel(d.benchId) + (d.benchTier > 0 ? "  (tier " + d.benchTier + ")" : ""));
            cmd.set("#StatusText.Text", d.status == null ? "" : d.status);

            // -- Column A: recipe display + Choose/Clear --
            cmd.clear("#RecipeGrid");
            // Column A shows the output item and quantity, its localized name and the recipe time
            // with one decimal, formatted with the root locale.
            if (r != null) {
                String outId = primaryOutputId(r);
                slot(cmd, ev, "RecipeGrid", 0, outId, "x" + primaryOutputQty(r), null, 0);
                cmd.set("#RecipeName.Text", itemName(outId, l));
                cmd.set("#RecipeTime.Text", String.format(Locale.ROOT, "%.1f s per craft", r.getTimeSeconds()));
            } else {
                slot(cmd, ev, "RecipeGrid", 0, null, "", null, 0);
                cmd.set("#RecipeName.Text", "No recipe chosen");
                cmd.set("#RecipeTime.Text", d.bench == null ? "Needs a touching bench" : "Click 'Choose recipe'");
            }
            ev.addEventBinding(CustomUIEventBindingType.Activating, "#ChooseBtn", EventData.of("Action", "choose"), false);
            ev.addEventBinding(CustomUIEventBindingType.Activating, "#ClearBtn", EventData.of("Action", "clear"), false);

            // -- Column B: 3x3 input buffer + Deposit, with per-slot progress --
            cmd.clear("#IngGrid");
            MaterialQuantity[] in = r != null ? r.getInput() : null;
            // Each input slot shows "have/need". The item shown is the recipe's item id, otherwise
            // the item actually in the slot, otherwise a sample item of the resource type.
            for (int i = 0; i < IN_SLOTS; i++) {
                ItemStack st = null;
                try { if (c != null) st = c.getItemStack((short) i); } catch (Exception ignored) {}
                int have = st == null || st.isEmpty() ? 0 : st.getQuantity();
                if (in != null && i < in.length && in[i] != null) {
                    String need = in[i].getItemId();
                    if (need == null && st != null && !st.isEmpty()) need = st.getItemId();
                    if (need == null) need = firstItemOfResource(in[i].getResourceTypeId());
                    // A take button is bound only when the slot holds something.
                    slot(cmd, ev, "IngGrid", i, need, have + "/" + in[i].getQuantity(),
                            have > 0 ? "takein" : null, i);
                } else if (st != null && !st.isEmpty()) {
                    // Item that does not belong to the current recipe: show it and
                    // allow removal instead of hiding items the crafter holds.
                    slot(cmd, ev, "IngGrid", i, st.getItemId(), String.valueOf(have), "takein", i);
                } else {
                    slot(cmd, ev, "IngGrid", i, null, "", null, i);
                }
            }
            ev.addEventBinding(CustomUIEventBindingType.Activating, "#DepositBtn", EventData.of("Action", "deposit"), false);

            // -- Column C: output store + Take all --
            cmd.clear("#OutGrid");
            // Grid index counts from 0 while the data slot is the container slot.
            int oi = 0;
            // The grid index oi counts from 0, while the event carries the container slot s, so
            // "takeout" targets the right slot.
            for (int s = OUT_FIRST; s < CAPACITY; s++) {
                ItemStack st = null;
                try { if (c != null) st = c.getItemStack((short) s); } catch (Exception ignored) {}
                if (st != null && !st.isEmpty()) {
                    // A quantity of 1 shows no number.
                    slot(cmd, ev, "OutGrid", oi, st.getItemId(),
                            st.getQuantity() > 1 ? String.valueOf(st.getQuantity()) : "", "takeout", s);
                } else {
                    slot(cmd, ev, "OutGrid", oi, null, "", null, s);
                }
                oi++;
            }
            ev.addEventBinding(CustomUIEventBindingType.Activating, "#TakeAllBtn", EventData.of("Action", "takeall"), false);

            // -- Picker: search field over a recipe grid --
            cmd.set("#PickPanel.Visible", picking);
            cmd.set("#MainPanel.Visible", !picking);
            cmd.clear("#PickGrid");
            // The search field's binding sends its current value as @SearchQuery, and
            // handleDataEvent stores it.
            if (picking) {
                ev.addEventBinding(CustomUIEventBindingType.Activating, "#BackBtn", EventData.of("Action", "back"), false);
                ev.addEventBinding(CustomUIEventBindingType.ValueChanged, "#SearchInput",
                        EventData.of("@SearchQuery", "#SearchInput.Value"), false);
                Player p = null;
                try { p = store.getComponent(ref, Player.getComponentType()); } catch (Exception ignored) {}
                List<CraftingRecipe> allowed = allowedRecipes(d, p);
                // Matching ignores case and surrounding spaces, and compares against both the
                // localized name and the raw output id.
                String q = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
                pickList = new ArrayList<>();
                for (CraftingRecipe ar : allowed) {
                    String pid = primaryOutputId(ar);
                    if (!q.isEmpty()) {
                        String nm = itemName(pid, l).toLowerCase(Locale.ROOT);
                        // pid is never null here, because allowedRecipes drops recipes without an
                        // output id.
                        if (!(nm.contains(q) || pid.toLowerCase(Locale.ROOT).contains(q))) continue;
                    }
                    pickList.add(ar);
                }
                // Sorted by localized name, ignoring case. The picked index refers to this sorted
                // order.
                pickList.sort((a, b) -> itemName(primaryOutputId(a), l)
                        .compareToIgnoreCase(itemName(primaryOutputId(b), l)));
                int drawn = 0;
                // At most 200 entries are drawn. The full list is kept, and the info line says how
                // many are hidden.
                for (int i = 0; i < pickList.size() && drawn < 200; i++) {
                    CraftingRecipe ar = pickList.get(i);
                    String pid = primaryOutputId(ar);
                    slot(cmd, ev, "PickGrid", drawn, pid, "x" + primaryOutputQty(ar), "pick", i);
                    drawn++;
                }
                cmd.set("#PickInfo.Text", pickList.isEmpty()
                        ? (allowed.isEmpty() ? "No recipes available here" : "No match")
                        : (pickList.size() > 200
                        ? "Showing 200 of " + pickList.size() + " - type to narrow down"
                        : pickList.size() + " recipes - click one to automate it"));
            }
        }

        private String benchLabel(String benchId) {
            // For example "Workbench" becomes "Work Bench", then "Work  Bench", and whitespace
            // collapsing gives "Work Bench". Underscores also become spaces.
            String s = benchId.replace("bench", " Bench").replace("Bench", " Bench");
            s = s.replace('_', ' ');
            s = s.replaceAll("\\s+", " ").trim();
            // Falls back to the raw id if the cleanup leaves nothing.
            return s.isEmpty() ? benchId : s;
        }

        /** One example item id of a resource-type category (for input preview). */
        private String firstItemOfResource(String resourceTypeId) {
            if (resourceTypeId == null) return null;
            // The asset map is scanned once per resource type. If nothing is found,
            // computeIfAbsent stores nothing, so the scan repeats on the next build.
            return RESOURCE_SAMPLE.computeIfAbsent(resourceTypeId, rt -> {
                try {
                    for (Item it : Item.getAssetMap().getAssetMap().values()) {
                        if (it == null || it.getResourceTypes() == null) continue;
                        for (ItemResourceType x : it.getResourceTypes()) {
                            if (x != null && rt.equals(x.id)) return it.getId();
                        }
                    }
                } catch (Exception ignored) {}
                return null;
            });
        }

        /**
         * Applies one UI event, then always rebuilds and sends the full content. Any exception is
         * swallowed, so an event that fails leaves the page as it was.
         */
        @Override
        public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull CrafterEventData data) {
            try {
            if (data == null) return;
            this.ref = ref;
            this.store = store;
            String act = data.action == null ? "" : data.action;
            // A search event opens the picker and stores the text, except when the event is a
            // pick.
            if (data.search != null && !"pick".equals(act)) { search = data.search; picking = true; }
            Player player = store.getComponent(ref, Player.getComponentType());
            switch (act) {
                case "choose":
                    picking = true; search = "";
                    // Choosing rescans at once when no bench is known, instead of waiting for the
                    // next tick.
                    if (d.bench == null) scanBench(d);
                    break;
                case "back": picking = false; break;
                case "clear":
                    d.recipeId = null;
                    applyRecipeChange(d);
                    break;
                case "pick":
                    // The slot is checked against the list from the last build, so a stale or
                    // negative index does nothing.
                    if (data.slot >= 0 && data.slot < pickList.size()) {
                        CraftingRecipe pick = pickList.get(data.slot);
                        d.recipeId = pick.getId();
                        // The player who picks the recipe becomes the owner.
                        if (player != null && pr != null && pr.getUuid() != null) d.owner = pr.getUuid();
                        applyRecipeChange(d);
                        picking = false; search = "";
                    }
                    break;
                case "takein":
                case "takeout":
                    if (player != null && data.slot >= 0) takeSlot(player, ref, store, (short) data.slot);
                    break;
                case "takeall":
                    if (player != null) {
                        for (short s = OUT_FIRST; s < CAPACITY; s++) {
                            // Stops at the first slot that moves nothing. Empty slots and partial
                            // moves count as success, so the loop carries on past them.
                            if (!takeSlot(player, ref, store, s)) break; // inventory full
                        }
                    }
                    break;
                case "deposit":
                    if (player != null) deposit(player);
                    break;
                default: break;
            }
            UICommandBuilder cmd = new UICommandBuilder();
            UIEventBuilder ev = new UIEventBuilder();
            buildContent(ref, cmd, ev, store);
            // Setting the signature before sending keeps the timer from sending the same state
            // again.
            lastSig = signature(); // we just drew the current state -> no double update
            sendUpdate(cmd, ev, false);
            } catch (Exception ignored) {
            }
        }

		/** Take the whole stack of one crafter slot into the player's inventory (overflow stays in the crafter). */
        private boolean takeSlot(Player player, Ref<EntityStore> ref, Store<EntityStore> store, short slot) {
            // Returns true for an empty slot or when at least part of the stack moved, and false
            // when nothing moved. For example, 30 items with room for 10 puts 20 back and returns
            // true.
            ItemContainer c = containerAt(d.world, d.pos);
            if (c == null) return false;
            ItemStack st = null;
            try { st = c.getItemStack(slot); } catch (Exception ignored) {}
            if (st == null || st.isEmpty()) return true;
            int qty = st.getQuantity();
            ItemStackSlotTransaction rm;
            try { rm = c.removeItemStackFromSlot(slot, qty, true, false); } catch (Exception e) { return false; }
            if (rm == null) return false;
            ItemStack left = st;
            try {
                // The whole stack is offered to the player, and the transaction's remainder is
                // what did not fit.
                ItemStackTransaction t = Player.giveItem(st, ref, store);
                left = t != null ? t.getRemainder() : st;
            } catch (Exception ignored) {}
            if (left != null && !left.isEmpty()) {
                // Inventory full -> put back what did not fit.
                try { c.addItemStackToSlot(slot, left, false, false); } catch (Exception ignored) {}
                return left.getQuantity() < qty;
            }
            return true;
        }

        /** Move recipe-input stacks from the player's hotbar and storage to the crafter. */
        private void deposit(Player player) {
            // Requires a container and a resolvable recipe.
            ItemContainer c = containerAt(d.world, d.pos);
            CraftingRecipe r = recipeById(d.recipeId);
            if (c == null || r == null) return;
            // Filters are reapplied first, so the move meets the current per-slot filters.
            ensureFilters(d, c);
            MaterialQuantity[] in = r.getInput();
            Inventory inv = player.getInventory();
            if (inv == null) return;
            ItemContainer[] sources = new ItemContainer[] { null, null };
            try { sources[0] = inv.getHotbar(); } catch (Exception ignored) {}
            try { sources[1] = inv.getStorage(); } catch (Exception ignored) {}
            for (ItemContainer src : sources) {
                if (src == null) continue;
                short cap;
                try { cap = src.getCapacity(); } catch (Exception e) { continue; }
                for (short s = 0; s < cap; s++) {
                    ItemStack st = null;
                    try { st = src.getItemStack(s); } catch (Exception ignored) {}
                    if (st == null || st.isEmpty()) continue;
                    boolean isIng = false;
                    // A stack counts as an ingredient if it matches any input material. Where it
                    // lands in the crafter is up to moveItemStackFromSlot and the slot filters.
                    for (MaterialQuantity mq : in) {
                        if (mq != null && CraftingManager.matches(mq, st)) { isIng = true; break; }
                    }
                    if (!isIng) continue;
                    // Hotbar stacks are moved before storage stacks, and each whole stack is
                    // offered in one move.
                    try { src.moveItemStackFromSlot(s, st.getQuantity(), c); } catch (Exception ignored) {}
                }
            }
        }
    }

    /**
     * Shared by all pages and keyed by resource type id. It only holds types for which a sample
     * item was found.
     */
    static final Map<String, String> RESOURCE_SAMPLE = new ConcurrentHashMap<>();
}
