/*
 * Moves items between hopper blocks and their neighbouring containers, and keeps the shapes and
 * filters of those hoppers up to date. Two kinds of block are handled: pipes, whose id contains
 * BluestoneHopper but not Down and which face one of four horizontal ways, and downward hoppers,
 * whose id also contains Down. The place and break systems add hoppers to or remove them from
 * plugin.activeHoppers and reshape nearby pipes. pullItem and pushItem each move at most one item
 * per call, gated by timers kept on a HopperData and by per-cell filters in plugin.pipeFilters. A
 * push stamps entry side and timers onto the receiving hopper's HopperData, so neighbouring
 * hoppers pace each other, and filters are saved to a text file and edited through FilterPage.
 */
package de.fenmenex.bluestone;

import com.hypixel.hytale.builtin.crafting.component.BenchBlock;
import com.hypixel.hytale.builtin.crafting.component.ProcessingBenchBlock;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Vector3dUtil;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.MoveTransaction;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Holds no state of its own; every map, timer and helper it uses lives on the plugin passed in, so
 * the inner systems and the filter page all share that plugin's state.
 */
final class HopperModule {

    /**
     * Source of activeHoppers, pipeFilters, the rail and ejector modules, and the chunk and
     * protection checks used throughout.
     */
    private final FenmenexBluestone plugin;

    HopperModule(FenmenexBluestone plugin) {
        this.plugin = plugin;
    }

    /**
     * The HopperData is created only when no entry exists for this position key, so placing over
     * an already tracked cell keeps its timers and does not register the autonomous block twice;
     * redRegister is still called every time.
     */
    void registerHopper(World world, Vector3i blockPos) {
        this.plugin.redRegister(world, blockPos);
        String key = FenmenexBluestone.posKey(blockPos);
        if (this.plugin.activeHoppers.putIfAbsent(key, new FenmenexBluestone.HopperData(world, blockPos)) == null)
            this.plugin.registerAutonomousBlock("hopper", world, blockPos, "BluestoneHopper", null);
    }

    /**
     * Mirrors registerHopper: redUnregister runs always, but unregisterAutonomousBlock runs only
     * when a tracked entry was really removed.
     */
    void unregisterHopper(Vector3i blockPos) {
        this.plugin.redUnregister(blockPos);
        if (this.plugin.activeHoppers.remove(FenmenexBluestone.posKey(blockPos)) != null)
            this.plugin.unregisterAutonomousBlock("hopper", blockPos);
    }

    // ─── Item Filters ────────────────────────────────────────────────────────────
    /** Hopper-local DIR5 index for a unit item vector: 0=N(-Z) 1=E(+X) 2=S(+Z) 3=W(-X) 4=Down 5=Up, -1=other. */
    static int dirIndex(Vector3i d) {
        // y is tested before z and x, so a vector such as (1,-1,0) gives 4 (Down); the zero vector
        // gives -1, which never equals a loop index in pushItem.
        if (d.y == -1) return 4;      // Down
        if (d.y ==  1) return 5;      // Up
        if (d.z == -1) return 0;      // North
        if (d.z ==  1) return 2;      // South
        if (d.x ==  1) return 1;      // East
        if (d.x == -1) return 3;      // West
        return -1;
    }

    /**
     * Filters are keyed by cell, and each entry is a two-slot array {whitelist item, blacklist
     * item}. Example: {"Stone", null} accepts only Stone; {null, "Stone"} accepts everything
     * except Stone; no entry accepts everything.
     */
    boolean filterAccepts(Vector3i pos, String itemId) {
        String[] f = this.plugin.pipeFilters.get(FenmenexBluestone.posKey(pos));
        if (f == null) return true;
        if (f[0] != null && !f[0].equals(itemId)) return false;   // whitelist
        return f[1] == null || !f[1].equals(itemId);               // blacklist
    }

    /**
     * Reads one filter per line in the form key|whitelist|blacklist, where "-" marks an empty
     * slot; a missing file leaves pipeFilters untouched, and any read error is swallowed.
     */
    void loadFilters() {
        try {
            File f = new File("plugins/FenmenexBluestone/pipe_filters.txt");
            if (!f.exists()) return;
            for (String ln : Files.readAllLines(f.toPath())) {
                if (ln == null || ln.isEmpty()) continue;
                // The -1 limit keeps trailing empty fields, so a line with three fields always
                // yields at least three parts; lines with fewer are skipped and extra fields are
                // ignored.
                String[] p = ln.split("\\|", -1);
                if (p.length < 3) continue;
                String w = "-".equals(p[1]) ? null : p[1];
                String b = "-".equals(p[2]) ? null : p[2];
                // Keeps the same one-mode rule as setFilter, so a line that names both items loads
                // as a whitelist only, and a line with "-" in both slots adds no entry.
                if (w != null && b != null) b = null;        // whitelist precedes blacklist
                if (w != null || b != null) this.plugin.pipeFilters.put(p[0], new String[]{w, b});
            }
        } catch (Exception ignored) {}
    }

    /**
     * Rewrites the whole file from the current map each time, in the exact format loadFilters
     * parses; synchronized makes concurrent saves through this module run one after another, and
     * failures are swallowed.
     */
    synchronized void saveFilters() {
        try {
            File f = new File("plugins/FenmenexBluestone/pipe_filters.txt");
            f.getParentFile().mkdirs();
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String[]> e : this.plugin.pipeFilters.entrySet()) {
                String[] v = e.getValue();
                sb.append(e.getKey()).append('|')
                        .append(v[0] == null ? "-" : v[0]).append('|')
                        .append(v[1] == null ? "-" : v[1]).append('\n');
            }
            // Files.write without options creates the file or truncates an existing one, so
            // removed filters disappear from disk on the next save.
            Files.write(f.toPath(), sb.toString().getBytes());
        } catch (Exception ignored) {}
    }

    /** mode 0 = whitelist ({@code item} kept), 1 = blacklist ({@code item} denied). */
    void setFilter(Vector3i pos, int mode, String item) {
        // mode must be 0 or 1, since it indexes the two-slot array directly and 1 - mode picks the
        // other slot.
        String key = FenmenexBluestone.posKey(pos);
        String[] v = this.plugin.pipeFilters.get(key);
        // An existing array is changed in place inside the map, so readers holding it see the new
        // values at once.
        if (v == null) v = new String[2];
        v[mode] = item;
        // Setting one slot clears the other, so {null, "Dirt"} with setFilter(pos, 0, "Stone")
        // becomes {"Stone", null}; passing a null item only clears the chosen slot.
        if (item != null) v[1 - mode] = null;                      // one mode at a time; never both
        // An array left with both slots null is removed, so a stored entry always has exactly one
        // item set.
        if (v[0] == null && v[1] == null) this.plugin.pipeFilters.remove(key);
        else this.plugin.pipeFilters.put(key, v);
        // Each change is saved to disk and mirrored through selfReport straight away.
        saveFilters();
        this.plugin.selfReport.mirrorFilter(pos);
    }

    /**
     * Saves and mirrors only when an entry existed, so breaking a hopper without a filter writes
     * nothing.
     */
    void clearFilterAt(Vector3i pos) {
        if (this.plugin.pipeFilters.remove(FenmenexBluestone.posKey(pos)) != null) {
            saveFilters();
            this.plugin.selfReport.mirrorFilter(pos);
        }
    }

    /**
     * Any failure while opening the page is swallowed, so use of the block simply does nothing
     * visible.
     */
    void openFilterPage(Player player, Ref<EntityStore> pg, Store<EntityStore> ps, PlayerRef pr, Vector3i spos) {
        try { player.getPageManager().openCustomPage(pg, ps, new FilterPage(pr, spos)); }
        catch (Exception ignored) {}
    }

    public static final class FilterEventData {
        /**
         * All three keys are decoded as strings; Slot is turned into an int on decode and back
         * into a string on encode.
         */
        public static final BuilderCodec<FilterEventData> CODEC =
                BuilderCodec.builder(FilterEventData.class, FilterEventData::new)
                        .append(new KeyedCodec<>("Action", Codec.STRING, true),
                                (d, v) -> d.action = v, d -> d.action).add()
                        .append(new KeyedCodec<>("Slot", Codec.STRING, true),
                                (d, s) -> d.slot = parseIntSafe(s), d -> String.valueOf(d.slot)).add()
                        .append(new KeyedCodec<>("Cont", Codec.STRING, true),
                                (d, v) -> d.cont = v, d -> d.cont).add()
                        .build();
        /**
         * Defaults stand in for keys the client leaves out: no action, slot -1 and the storage
         * container tag.
         */
        public String action = ""; public int slot = -1; public String cont = "s";
        /**
         * A malformed slot becomes -1, which handleDataEvent rejects before touching any
         * inventory.
         */
        private static int parseIntSafe(String s) { try { return Integer.parseInt(s); } catch (Exception e) { return -1; } }
    }

    /**
     * A dismissable page bound to one hopper cell; it shows the current filter item, a mode switch
     * and the player's hotbar and storage, and each click changes the stored filter and re-renders
     * the page.
     */
    public class FilterPage extends InteractiveCustomUIPage<FilterEventData> {
        private final Vector3i fpos;
        /**
         * Held per open page, not in pipeFilters, so switching mode while no item is set is kept
         * only in this page.
         */
        private int mode; // 0 = whitelist, 1 = blacklist
        public FilterPage(PlayerRef pr, Vector3i pos) {
            super(pr, CustomPageLifetime.CanDismiss, FilterEventData.CODEC);
            this.fpos = pos;
            String[] f = HopperModule.this.plugin.pipeFilters.get(FenmenexBluestone.posKey(pos));
            // Opens in blacklist mode only when a blacklist item is stored; otherwise whitelist.
            this.mode = (f != null && f[1] != null) ? 1 : 0;
        }

        @Override
        public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder b, @Nonnull UIEventBuilder e, @Nonnull Store<EntityStore> store) {
            // The base layout is appended only here; later refreshes go through buildContent
            // alone.
            b.append("Pages/BluestoneFilterPage.ui");
            buildContent(ref, b, e, store);
        }

        /**
         * Re-reads the filter from the map on every call, so the page always shows the stored
         * state rather than a copy.
         */
        private void buildContent(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder b, @Nonnull UIEventBuilder e, @Nonnull Store<EntityStore> store) {
            String[] f = HopperModule.this.plugin.pipeFilters.get(FenmenexBluestone.posKey(this.fpos));
            // Only one slot is ever set, so whichever is non-null is the item to display.
            String cur = f != null ? (f[0] != null ? f[0] : f[1]) : null;
            b.set("#FilterItem.ItemId", cur != null ? cur : "");
            b.set("#ModeButton.Text", (this.mode == 0 ? "Mode: Whitelist" : "Mode: Blacklist") + "  (click to switch)");
            e.addEventBinding(CustomUIEventBindingType.Activating, "#FilterSlot", EventData.of("Action", "clear"), false);
            e.addEventBinding(CustomUIEventBindingType.Activating, "#ModeButton", EventData.of("Action", "togglemode"), false);

            // The grid is cleared before slots are appended, so a refresh does not stack a second
            // copy of the inventory under the first.
            b.clear("#InvGrid");
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) return;
            Inventory inv = player.getInventory();
            if (inv == null) return;
            ItemContainer container = null; ItemContainer storage = null;
            // Each container is fetched on its own, so a failing hotbar still lets storage render,
            // and the reverse.
            try { container = inv.getHotbar(); } catch (Exception ignored) {}
            try { storage = inv.getStorage(); } catch (Exception ignored) {}
            // Hotbar slots come first and storage continues from the returned index; with a hotbar
            // of 9 slots, storage starts at grid cell 9.
            int idx = renderInvGrid(b, e, container,"h", 0);
            renderInvGrid(b, e, storage, "s", idx);
        }

        /**
         * Appends one slot element per container slot and returns the next free grid index; a null
         * container or a failing capacity read adds nothing and returns idx unchanged.
         */
        private int renderInvGrid(@Nonnull UICommandBuilder b, @Nonnull UIEventBuilder e, ItemContainer container, String contTag, int idx) {
            if (container == null) return idx;
            short cap;
            try { cap = container.getCapacity(); } catch (Exception ignored) { return idx; }
            // i is the slot inside the container while idx is the position in the shared grid;
            // both advance together.
            for (short i = 0; i < cap; i++, idx++) {
                String sp = "#InvGrid[" + idx + "]";
                b.append("#InvGrid", "Pages/BluestoneSlot.ui");
                ItemStack is = null;
                try { is = container.getItemStack(i); } catch (Exception ignored) {}
                if (is != null && !is.isEmpty()) {
                    b.set(sp + " #ItemSlot.ItemId", is.getItemId());
                    int q = is.getQuantity();
                    b.set(sp + " #ItemQuantity.Text", q > 1 ? String.valueOf(q) : "");
                    // The event carries the container-local slot plus the h or s tag, not the grid
                    // index, so handleDataEvent can read the same stack back; empty slots get no
                    // binding and cannot be picked.
                    e.addEventBinding(CustomUIEventBindingType.Activating, sp + " #SlotButton", EventData.of("Action", "pick").append("Slot", String.valueOf(i)).append("Cont", contTag), false);
                } else {
                    b.set(sp + " #ItemQuantity.Text", "");
                }
            }
            return idx;
        }

        /**
         * Handles the three actions from the page, then rebuilds the dynamic content and sends it
         * as an update; an unknown action, a bad slot or a missing inventory returns before the
         * refresh, and all errors are swallowed.
         */
        @Override
        public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull FilterEventData data) {
            try {
                if (data == null || data.action == null) return;
                if ("togglemode".equals(data.action)) {
                    // Flips between 0 and 1; with {"Stone", null} stored, the toggle calls
                    // setFilter(pos, 1, "Stone") and the entry becomes {null, "Stone"}.
                    this.mode = 1 - this.mode;
                    // Re-apply the existing filter item under the newly selected mode.
                    String[] f = HopperModule.this.plugin.pipeFilters.get(FenmenexBluestone.posKey(this.fpos));
                    String cur = f != null ? (f[0] != null ? f[0] : f[1]) : null;
                    if (cur != null) HopperModule.this.setFilter(this.fpos, this.mode, cur);
                } else if ("clear".equals(data.action)) {
                    HopperModule.this.clearFilterAt(this.fpos);
                } else {
                    // Only a pick with a non-negative slot goes on; a pick with slot -1 from a bad
                    // number stops here.
                    if (!"pick".equals(data.action) || data.slot < 0) return;
                    Player player = store.getComponent(ref, Player.getComponentType());
                    if (player == null) return;
                    Inventory inv = player.getInventory();
                    if (inv == null) return;
                    ItemContainer container = null;
                    // Any tag other than h selects storage, matching the default tag s.
                    try { container = "h".equals(data.cont) ? inv.getHotbar() : inv.getStorage(); } catch (Exception ignored) {}
                    if (container == null) return;
                    ItemStack st = null;
                    try { st = container.getItemStack((short) data.slot); } catch (Exception ignored) {}
                    // An empty slot changes nothing, but the page is still rebuilt below.
                    if (st != null && !st.isEmpty()) HopperModule.this.setFilter(this.fpos, this.mode, st.getItemId());
                }
                // Fresh builders hold only the changed content, since the layout file was appended
                // once in build.
                UICommandBuilder b = new UICommandBuilder();
                UIEventBuilder e = new UIEventBuilder();
                buildContent(ref, b, e, store);
                sendUpdate(b, e, false);
            } catch (Exception ignored) {}
        }
    }

    /** Returns the player's main storage container, or null. */
    static ItemContainer pageStorage(Player player) {
        // Returns null both when the inventory is missing and when either getter throws.
        try { Inventory inv = player.getInventory(); return inv != null ? inv.getStorage() : null; }
        catch (Exception e) { return null; }
    }

    /**
     * A pipe is any hopper block whose id lacks Down, so downward hoppers never count as pipe
     * connections.
     */
    boolean isPipeAt(World world, int x, int y, int z) {
        BlockType bt = WorldBlocks.getBlockType(world, new Vector3i(x, y, z));
        if (bt == null) return false;
        String id = bt.getId();
        return id != null && id.contains("BluestoneHopper") && !id.contains("Down");
    }

    /** Snap-grid direction → bitmask bit (1=N,2=E,4=S,8=W). 0 if not a flat horizontal. */
    static int maskBitOfDir(Vector3i d) {
        // Checks z before x, so only one bit is ever returned; a purely vertical vector such as
        // (0,-1,0) gives 0, and OR-ing 0 into a mask changes nothing.
        if (d.z < 0) return 1;   // N
        if (d.x > 0) return 2;   // E
        if (d.z > 0) return 4;   // S
        if (d.x < 0) return 8;   // W
        return 0;
    }

    /**
     * asInput tells which side is being tested: another hopper counts only when it is a downward
     * hopper on the output side, so a pipe never docks to another pipe through this check.
     */
    boolean isDockableContainerAt(World world, Vector3i pos, boolean asInput) {
        BlockType bt = WorldBlocks.getBlockType(world, pos);
        String id = (bt != null) ? bt.getId() : null;
        if (id != null && id.contains("BluestoneHopper")) return !asInput && id.contains("Down");
        // Multi-cell blocks keep their components on a base cell, so the lookup uses that cell.
        Vector3i b = resolveBaseBlock(world, pos);
        if (BlockModule.getComponent(ItemContainerBlock.getComponentType(), world, b.x, b.y, b.z) != null) return true;
        return BlockModule.getComponent(ProcessingBenchBlock.getComponentType(), world, b.x, b.y, b.z) != null;
    }

    /**
     * Tests only the four horizontal neighbours on the same y, the same cells that updatePipeShape
     * reads into its mask.
     */
    boolean anyLyingPipeNeighbor(World world, Vector3i pos) {
        return isPipeAt(world, pos.x, pos.y, pos.z - 1) || isPipeAt(world, pos.x + 1, pos.y, pos.z) || isPipeAt(world, pos.x, pos.y, pos.z + 1) || isPipeAt(world, pos.x - 1, pos.y, pos.z);
    }

    /**
     * The position is copied so the task keeps its own coordinates; after 150 ms the four
     * neighbour updates run on the world's thread through world.execute, and non-pipe cells return
     * early inside updatePipeShape.
     */
    void updateNeighborPipesLater(World world, Vector3i pos) {
        Vector3i p = new Vector3i(pos.x, pos.y, pos.z);
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> world.execute(() -> {
            updatePipeShape(world, new Vector3i(p.x, p.y, p.z - 1));
            updatePipeShape(world, new Vector3i(p.x + 1, p.y, p.z));
            updatePipeShape(world, new Vector3i(p.x, p.y, p.z + 1));
            updatePipeShape(world, new Vector3i(p.x - 1, p.y, p.z));
        }), 150L, TimeUnit.MILLISECONDS);
    }

    /** Maps a direction index to the model's counter-clockwise slot index. */
    static int ccwOfDir(int canonicalDir) {
        // Gives the counter-clockwise order N=0, W=1, S=2, E=3; index 1 and any other value fall
        // to 3.
        switch (canonicalDir) {
            case 0: return 0;
            case 2: return 2;
            case 3: return 1;
            default: return 3;
        }
    }

    /** Builds a state name from the model slot offset by the block rotation. */
    static String slotState(String prefix, int modelCcw, int rot) {
        // The double modulo keeps the suffix in 0..3 even when the difference is negative:
        // modelCcw 1 with rot 3 gives (1 - 3) % 4 = -2, then (-2 + 4) % 4 = 2, so End2.
        return prefix + ((modelCcw - rot) % 4 + 4) % 4;
    }

    /** Neighbour bitmask + rotation → pipe state name (null = no dedicated state). */
    String pipeStateForMask(int m, int rot) {
        // n counts connected sides in the low four bits; one to four sides choose End, Elbow, T or
        // Cross.
        int n = Integer.bitCount(m & 0xF);
        if (n == 0) return null;
        if (n == 4) return "Cross";
        // The single bit maps to a direction index and then to its counter-clockwise slot: m = 2
        // (east) gives index 1, ccwOfDir gives 3, and with rot 0 the state is End3.
        if (n == 1) return slotState("End", ccwOfDir(m == 1 ? 0 : m == 2 ? 1 : m == 4 ? 2 : 3), rot);
        if (n == 2) {
            // N+S (0b0101) and E+W (0b1010) return null, which updatePipeShape turns into the
            // default state.
            if (m == 0b0101 || m == 0b1010) return null; // straight: no dedicated state
            // Elbow slots are given directly: N+E is 0, N+W is 1, S+W is 2, and the remaining
            // pair, E+S, is 3.
            return slotState("Elbow", m == 0b0011 ? 0 : m == 0b1001 ? 1 : m == 0b1100 ? 2 : 3, rot);
        }
        // With three bits set, the chosen side is the one whose opposite is missing. For m =
        // 0b0111 (W missing), N has S set and fails, E has W absent and wins: index 1, slot 3, so
        // T3 at rot 0.
        return slotState("T", ccwOfDir((m & 1) != 0 && (m & 4) == 0 ? 0 : (m & 2) != 0 && (m & 8) == 0 ? 1 : (m & 4) != 0 && (m & 1) == 0 ? 2 : 3), rot);
    }

    /** Sets a pipe's state from its neighbour bitmask and rotation: End=1, Elbow=2 adjacent, T=3, Cross=4 connections. */
    void updatePipeShape(World world, Vector3i pos) {
        // Recomputes one pipe's connection state from the world; anything that is not a pipe,
        // including a downward hopper, is left alone.
        BlockType bt = WorldBlocks.getBlockType(world, pos);
        if (bt == null) return;
        String id = bt.getId();
        if (id == null || !id.contains("BluestoneHopper") || id.contains("Down")) return;
        int mask = 0;
        if (isPipeAt(world, pos.x, pos.y, pos.z - 1)) mask |= 1;      // N
        if (isPipeAt(world, pos.x + 1, pos.y, pos.z)) mask |= 2;      // E
        if (isPipeAt(world, pos.x, pos.y, pos.z + 1)) mask |= 4;      // S
        if (isPipeAt(world, pos.x - 1, pos.y, pos.z)) mask |= 8;      // W
        // Containers on the output and input side count as connections too.
        Vector3i tdir = getHopperOutputDirection(world, pos, id);
        // outBit and inBit are the mask bits for the pipe's front and back; a facing of None gives
        // output (0,0,-1), so outBit is 1 (N) and inBit is 4 (S).
        int outBit = maskBitOfDir(tdir);
        // The input side is taken as the exact opposite of the output vector, which matches
        // getHopperInputDirection for every pipe rotation.
        int inBit = maskBitOfDir(new Vector3i(-tdir.x, 0, -tdir.z));
        if ((mask & outBit) == 0 && isDockableContainerAt(world, new Vector3i(pos.x + tdir.x, pos.y, pos.z + tdir.z), false)) mask |= outBit;
        if ((mask & inBit) == 0 && isDockableContainerAt(world, new Vector3i(pos.x - tdir.x, pos.y, pos.z - tdir.z), true)) mask |= inBit;
        // Example: a pipe facing north with only a chest in front has mask 1, so it gets an End
        // state turned by its rotation index.
        String wanted = pipeStateForMask(mask, FenmenexBluestone.rotationIndexAt(world, pos.x, pos.y, pos.z));
        if (wanted == null) wanted = "default";
        // The current state name is read from the block type itself; a null name is treated as
        // default so the comparison below still works.
        String have = bt.getStateForBlock(bt);
        if (have == null) have = "default";
        // The block is rewritten only when the state differs, so repeated calls on an unchanged
        // pipe cause no block update.
        if (!have.equals(wanted)) {
            try { WorldBlocks.setBlockInteractionState(world, pos, bt, wanted); } catch (Exception ignored) {}
        }
    }

    /**
     * Reshapes the pipe at pos and its four horizontal neighbours right away, with no delay.
     */
    void updatePipeAndNeighbors(World world, Vector3i pos) {
        updatePipeShape(world, pos);
        updatePipeShape(world, new Vector3i(pos.x, pos.y, pos.z - 1));
        updatePipeShape(world, new Vector3i(pos.x + 1, pos.y, pos.z));
        updatePipeShape(world, new Vector3i(pos.x, pos.y, pos.z + 1));
        updatePipeShape(world, new Vector3i(pos.x - 1, pos.y, pos.z));
    }

    /**
     * Moves at most one item into the hopper per call: from the block behind a pipe or above a
     * downward hopper, from a cart in that cell, from a bench's output, or, for a downward hopper
     * with nothing above, from items lying on the ground.
     */
    void pullItem(FenmenexBluestone.HopperData data) {
        long now =  System.currentTimeMillis();
        // lastPullTime moves only on a successful pull, so a hopper that finds nothing tries again
        // on every call past the interval.
        if (now - data.lastPullTime < FenmenexBluestone.PULL_INTERVAL_MS) return;
        if (! this.plugin.cellTicking(data.world, data.pos)) return;
        BlockType bt = WorldBlocks.getBlockType(data.world, data.pos);
        if (bt == null) return;
        String id = bt.getId();
        if (id == null || !id.contains("BluestoneHopper")) return;
        ItemContainerBlock hopperBlock = BlockModule.getComponent(ItemContainerBlock.getComponentType(), data.world, data.pos.x, data.pos.y, data.pos.z);
        if (hopperBlock == null) return;
        // While anyone has the hopper open, its contents are not changed from here.
        if (isBeingViewed(hopperBlock)) return;
        SimpleItemContainer hopperContainer = hopperBlock.getItemContainer();
        if (hopperContainer == null) return;
        Vector3i inputDir = getHopperInputDirection(data.world, data.pos, id);
        // The neighbour cell is mapped to its base block, so a pull from any cell of a multi-cell
        // container reads the container itself.
        Vector3i neighborPos = resolveBaseBlock(data.world, new Vector3i(data.pos.x + inputDir.x, data.pos.y + inputDir.y, data.pos.z + inputDir.z));
        if (!this.plugin.isChunkLoaded(data.world, neighborPos)) return;
        ItemContainerBlock sourceBlock = BlockModule.getComponent(ItemContainerBlock.getComponentType(), data.world, neighborPos.x, neighborPos.y, neighborPos.z);

        ItemContainer sourceContainer;
        int scanStart = 0;
        if (sourceBlock != null) {
            BlockType neighborBt = WorldBlocks.getBlockType(data.world, neighborPos);
            String nId = (neighborBt != null) ? neighborBt.getId() : null;
            boolean neighborIsHopper = (nId != null && nId.contains("BluestoneHopper"));
            // An AutoCrafter source is scanned from slot 9 on, so its slots 0 to 8 are never
            // pulled from.
            if (nId != null && nId.contains("BluestoneAutoCrafter")) scanStart = 9;
            boolean inputIsDown = id.contains("Down");
            // A pipe does not pull from a hopper behind it; items reach it only when that hopper
            // pushes. A downward hopper may pull from a hopper above.
            if (neighborIsHopper && !inputIsDown) return;
            sourceContainer = sourceBlock.getItemContainer();
        } else {
            // Carts are checked only when the cell has no item container block, so a container
            // block takes priority.
            ItemContainer cartContainer = this.plugin.railModule.cartContainerAtCell(data.world, neighborPos);
            if (cartContainer != null) {
                sourceContainer = cartContainer;
            } else {
                ProcessingBenchBlock bench = BlockModule.getComponent(ProcessingBenchBlock.getComponentType(), data.world, neighborPos.x, neighborPos.y, neighborPos.z);
                if (bench == null) {
                    // Ground pickup applies only to downward hoppers, and only when no container
                    // block, cart or bench sits above.
                    if (id.contains("Down")) pickupNearbyItems(data, hopperContainer, now);
                    return;
                }
                if (isBenchBeingViewed(data.world, neighborPos)) return;
                sourceContainer = bench.getOutputContainer();
            }
        }
        if (sourceContainer == null) return;

        // Recorded before the move so the push timer can be restarted when this item is the first
        // to arrive.
        boolean wasEmpty = !hasItems(hopperContainer);
        // Slots are scanned in order, so the lowest accepted slot is always the one that feeds the
        // hopper.
        for (short i = (short)scanStart; i < sourceContainer.getCapacity(); ++i) {
            ItemStack stack = sourceContainer.getItemStack(i);
            if (stack == null || stack.isEmpty() || !stack.isValid()) continue;
            if (!filterAccepts(data.pos, stack.getItemId())) continue; // leave for another path
            // Moves a single item from the slot; items the hopper's own filter rejects are skipped
            // and stay behind.
            MoveTransaction transaction = sourceContainer.moveItemStackFromSlot(i, 1, hopperContainer);
            // A failed move ends the call instead of trying later slots, so a full hopper stops
            // scanning at once.
            if (transaction == null || !transaction.succeeded()) break;
            data.lastPullTime = now;
            // Restarting the push clock on an empty hopper makes the new item wait a full push
            // interval before it leaves.
            if (wasEmpty) data.lastPushTime = now;
            // Recording the entry side lets pushItem skip that side, so the item is not sent
            // straight back.
            data.lastInDir = dirIndex(inputDir);
            break;
        }
    }

    /**
     * Takes one item from the nearest loose item entity within PICKUP_RADIUS of the block centre
     * that may be picked up, passes the filter and fits; any failure is swallowed and nothing
     * moves.
     */
    void pickupNearbyItems(FenmenexBluestone.HopperData data, ItemContainer hopperContainer, long now) {
        try {
            EntityStore es = data.world.getEntityStore();
            Store<EntityStore> store = es.getStore();
            ComponentType<EntityStore, ItemComponent> icType = ItemComponent.getComponentType();
            ComponentType<EntityStore, TransformComponent> tcType = TransformComponent.getComponentType();
            Vector3d center = new Vector3d(data.pos.x + 0.5, data.pos.y + 0.5, data.pos.z + 0.5);
            final List<Object[]> nearby = new ArrayList();
            // The scan only collects; entities are changed later, after all chunks have been
            // visited.
            store.forEachChunk(Query.<EntityStore>and(icType, tcType), (chunk, cb) -> {
                for (int i = 0; i < chunk.size(); ++i) {
                    ItemComponent ic = chunk.getComponent(i, icType);
                    if (ic == null || !ic.canPickUp()) continue;
                    ItemStack stack = ic.getItemStack();
                    if (stack == null || stack.isEmpty()) continue;
                    TransformComponent tc = chunk.getComponent(i, tcType);
                    if (tc == null) continue;
                    double dist = center.distance(tc.getPosition());
                    if (dist > FenmenexBluestone.PICKUP_RADIUS) continue;
                    nearby.add(new Object[]{dist, chunk.getReferenceTo(i), stack});
                }
            });
            // Each entry is {distance, ref, stack}; sorting by distance makes an item 0.8 away win
            // over one 1.5 away.
            nearby.sort((a, b) -> Double.compare((Double)a[0], (Double)b[0]));
            for (Object[] entry : nearby) {
                Ref itemRef = (Ref)entry[1];
                ItemStack stack = (ItemStack)entry[2];
                if (!filterAccepts(data.pos, stack.getItemId())) continue;
                // The fit test checks every slot for a single item before anything is added, so a
                // full hopper leaves the entity as it is.
                ItemStack single = stack.withQuantity(1);
                boolean canFit = false;
                for (short s = 0; s < hopperContainer.getCapacity(); ++s) {
                    if (!hopperContainer.canAddItemStackToSlot(s, single, false, true)) continue;
                    canFit = true;
                    break;
                }
                if (!canFit) continue;
                boolean wasEmpty = !hasItems(hopperContainer);
                if (!hopperContainer.addItemStack(single).succeeded()) continue;
                // A multi-item entity keeps the rest of its stack; a single item entity is removed
                // from the world.
                if (stack.getQuantity() > 1) {
                    ItemComponent ic = store.getComponent(itemRef, icType);
                    if (ic != null) {
                        ic.setItemStack(stack.withQuantity(stack.getQuantity() - 1));
                    }
                } else {
                    store.removeEntity(itemRef, RemoveReason.REMOVE);
                }
                data.lastPullTime = now;
                if (wasEmpty) {
                    data.lastPushTime = now;
                }
                // Returns after the first success, so at most one item is picked up per call.
                return;
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Moves at most one item out of the hopper per call; it waits a short settle time after items
     * appear, picks valid neighbour targets, then sends one item to one of them.
     */
    void pushItem(FenmenexBluestone.HopperData data) {
        long now =  System.currentTimeMillis();
        if (now - data.lastPushTime < FenmenexBluestone.PUSH_INTERVAL_MS) return;
        if (! this.plugin.cellTicking(data.world, data.pos)) return; // outside chunk activation range — freeze items in place
        BlockType bt = WorldBlocks.getBlockType(data.world, data.pos);
        if (bt == null) return;
        String id = bt.getId();
        if (id == null || !id.contains("BluestoneHopper")) return;
        ItemContainerBlock hopperBlock = BlockModule.getComponent(ItemContainerBlock.getComponentType(), data.world, data.pos.x, data.pos.y, data.pos.z);
        if (hopperBlock == null) return;
        if (isBeingViewed(hopperBlock)) return;
        ItemContainer hopperContainer = hopperBlock.getItemContainer();
        if (hopperContainer == null) return;
        // An empty hopper resets the settle clock, so the next item waits TRANSFER_DELAY_MS again
        // from when it is first seen.
        if (!hasItems(hopperContainer)) { data.itemsDetectedSince = 0L; return; }
        // 0.4s settle time after items first appear.
        if (data.itemsDetectedSince == 0L) data.itemsDetectedSince = now;
        if (now - data.itemsDetectedSince < FenmenexBluestone.TRANSFER_DELAY_MS) return;

        // Candidate targets per DIR5 slot (0..3 = N/E/S/W, 4 = Down) with their cells.
        final ItemContainer[] cContainers = new ItemContainer[5];
        final Vector3i[]      cPos        = new Vector3i[5];
        // A downward hopper only ever outputs into the cell below, in slot 4.
        if (id.contains("Down")) {
            cPos[4] = new Vector3i(data.pos.x, data.pos.y - 1, data.pos.z);
            cContainers[4] = this.plugin.isChunkLoaded(data.world, cPos[4]) ? resolvePushTarget(data.world, cPos[4], FenmenexBluestone.DIR5[4]) : null;
        } else {
            Vector3i dir = getHopperOutputDirection(data.world, data.pos, id);
            int pushSlot = dirIndex(dir);
            // Only slots 0 to 4 are checked, so a pipe never pushes upward, and a lastInDir of 5
            // never matches a slot here.
            for (int d = 0; d < 5; ++d) {
                // The entry side recorded by the last pull or push is skipped, so items do not go
                // back where they came from.
                if (d == data.lastInDir) continue;
                Vector3i off = FenmenexBluestone.DIR5[d];
                Vector3i np = new Vector3i(data.pos.x + off.x, data.pos.y + off.y, data.pos.z + off.z);
                if (!this.plugin.isChunkLoaded(data.world, np)) continue;
                BlockType nbt = WorldBlocks.getBlockType(data.world, np);
                String nId = (nbt != null) ? nbt.getId() : null;
                boolean isNeighborHopper = nId != null && nId.contains("BluestoneHopper");
                // A non-hopper block is a target only on the output side; a neighbouring hopper on
                // any side counts.
                if (!isNeighborHopper && d != pushSlot) continue;
                // A hopper below is fed only when its input faces up, meaning a downward hopper; a
                // pipe lying below is never fed.
                if (d == 4 && isNeighborHopper && getHopperInputDirection(data.world, np, nId).y != 1) continue;
                cPos[d] = np;
                cContainers[d] = resolvePushTarget(data.world, np, off);
            }
        }
        // Fed vertically with exactly two opposite side targets: keep only the output side.
        if (!id.contains("Down") && (data.lastInDir == 4 || data.lastInDir == 5)) {
            // Applies when the last item came in from below or above: if exactly two opposite side
            // targets remain, such as N and S (mask 0b0101), and one of them is the output side,
            // the other is dropped.
            int altCount = 0, altMask = 0;
            for (int d = 0; d < 4; ++d) if (cContainers[d] != null) { altCount++; altMask |= 1 << d; }
            if (altCount == 2 && (altMask == 0b0101 || altMask == 0b1010)) {
                Vector3i out = getHopperOutputDirection(data.world, data.pos, id);
                int ox = dirIndex(out);
                if (ox >= 0 && ox < 4 && cContainers[ox] != null)
                    for (int d = 0; d < 4; ++d) if (d != ox) cContainers[d] = null;
            }
        }
        // Same-container dedupe: neighbours resolving to the same container count once.
        for (int d = 0; d < 5; ++d) if (cContainers[d] != null)
            for (int e = d + 1; e < 5; ++e) if (cContainers[e] == cContainers[d]) cContainers[e] = null;
        // Stops early when no neighbour gave a container, leaving the settle clock as it is.
        boolean anyTarget = false;
        for (ItemContainer c : cContainers) if (c != null) { anyTarget = true; break; }
        if (!anyTarget) return;
        // Hopper slots are tried in order; a stack that no target can take is passed over so a
        // later stack may still move.
        for (short i = 0; i < hopperContainer.getCapacity(); ++i) {
            ItemStack stack = hopperContainer.getItemStack(i);
            if (stack == null || stack.isEmpty() || !stack.isValid()) continue;
            ItemStack oneItem = stack.withQuantity(1);
            // valid lists up to five target slots that accept one item of this stack; vc is how
            // many were found.
            int[] valid = new int[5];
            int vc = 0;
            for (int d = 0; d < 5; ++d) {
                ItemContainer tc = cContainers[d];
                if (tc == null) continue;
                // The filter checked is the one at the target cell, so a hopper's filter limits
                // what other hoppers push into it as well as what it pulls.
                if (!filterAccepts(cPos[d], stack.getItemId())) continue;
                for (short s = 0; s < tc.getCapacity(); ++s) {
                    if (tc.canAddItemStackToSlot(s, oneItem, false, true)) { valid[vc++] = d; break; }
                }
            }
            if (vc == 0) continue;
            // Several targets: a pipe without an entry side prefers its output side, otherwise pick at random.
            int target;
            // With one valid target it is used; with several, a pipe with no recorded entry side
            // takes its output side if that is valid, otherwise each valid target is equally
            // likely.
            if (vc == 1) {
                target = valid[0];
            } else {
                target = -1;
                if (data.lastInDir == -1 && !id.contains("Down")) {
                    int out = dirIndex(getHopperOutputDirection(data.world, data.pos, id));
                    for (int k = 0; k < vc; ++k) if (valid[k] == out) { target = out; break; }
                }
                if (target < 0) target = valid[ThreadLocalRandom.current().nextInt(vc)];
            }
            ItemContainer tc = cContainers[target];
            // Read before the add, so a target hopper that was empty can get its push clock
            // restarted below.
            boolean targetWasEmpty = !hasItems(tc);
            if (!tc.addItemStack(oneItem).succeeded()) continue;
            if (stack.getQuantity() > 1) {
                hopperContainer.setItemStackForSlot(i, stack.withQuantity(stack.getQuantity() - 1));
            } else {
                hopperContainer.removeItemStackFromSlot(i);
            }
            data.lastPushTime = now;
            // The target cell, container and count of one item go to ejector.incineratorConsume
            // after every successful push.
            this.plugin.ejector.incineratorConsume(data.world, cPos[target], tc, oneItem.getQuantity());
            FenmenexBluestone.HopperData tData = this.plugin.activeHoppers.get(FenmenexBluestone.posKey(cPos[target]));
            if (tData != null) {
                // OPP_DIR turns the side this hopper pushed toward into the side the target
                // received from, so the target will not push the item straight back.
                tData.lastInDir = FenmenexBluestone.OPP_DIR[target];    // entered from the opposite side
                if (targetWasEmpty) tData.lastPushTime = now;
                // The target's pull clock is stamped too, so it waits a full pull interval before
                // pulling on its own.
                tData.lastPullTime = now;
            }
            // Once the last item leaves, the settle clock resets for the next item that arrives.
            if (!hasItems(hopperContainer)) data.itemsDetectedSince = 0L; // settle clocks from next item
            // One item per call keeps throughput tied to PUSH_INTERVAL_MS.
            break;
        }
    }

    /**
     * Downward hoppers always output down; a pipe's yaw picks the horizontal output: None is north
     * (-Z), Ninety is -X, OneEighty is +Z, TwoSeventy is +X.
     */
    Vector3i getHopperOutputDirection(World world, Vector3i pos, String id) {
        if (id.contains("Down")) return new Vector3i(0, -1, 0);
        Rotation rotation = RotationTuple.get(FenmenexBluestone.rotationIndexAt(world, pos.x, pos.y, pos.z)).yaw();
        switch(rotation) {
            case None:
                return new Vector3i(0, 0, -1);
            case Ninety:
                return new Vector3i(-1, 0, 0);
            case OneEighty:
                return new Vector3i(0, 0, 1);
            case TwoSeventy:
                return new Vector3i(1, 0, 0);
        }
        // Reached only when the yaw matches none of the four cases, and then treated like None.
        return new Vector3i(0, 0, -1); // Fallback
    }

    /**
     * The input is always the opposite of getHopperOutputDirection for the same block, and above
     * for a downward hopper.
     */
    Vector3i getHopperInputDirection(World world, Vector3i pos, String id) {
        if (id.contains("Down")) return new Vector3i(0, 1, 0);
        Rotation rotation = RotationTuple.get(FenmenexBluestone.rotationIndexAt(world, pos.x, pos.y, pos.z)).yaw();
        switch(rotation) {
            case None:
                return new Vector3i(0, 0, 1);
            case Ninety:
                return new Vector3i(1, 0, 0);
            case OneEighty:
                return new Vector3i(0, 0, -1);
            case TwoSeventy:
                return new Vector3i(-1, 0, 0);
        }
        return new Vector3i(0, 0, 1); // Fallback
    }

    /**
     * Counts only stacks that are non-null, non-empty and valid, the same test the pull and push
     * loops use.
     */
    boolean hasItems(ItemContainer container) {
        for (short i = 0; i < container.getCapacity(); ++i) {
            ItemStack stack = container.getItemStack(i);
            if (stack == null || stack.isEmpty() || !stack.isValid()) continue;
            return true;
        }
        return false;
    }

    /**
     * An open window means someone is viewing the container, and both pull and push back off while
     * it is open.
     */
    boolean isBeingViewed(ItemContainerBlock block) {
        if (block == null) return false;
        return !block.getWindows().isEmpty();
    }

    /**
     * Resolves the push target at cell {@code pos} for the travel direction {@code offset}:
     * cart first, then an item container block, then a bench that nobody is viewing
     * (down = bench input, side = fuel if it has slots, else input).
     */
    ItemContainer resolvePushTarget(World world, Vector3i pos, Vector3i offset) {
        ItemContainer cartContainer = this.plugin.railModule.cartContainerAtCell(world, pos);
        if (cartContainer != null) return cartContainer;
        Vector3i bp = resolveBaseBlock(world, pos);
        ItemContainerBlock targetBlock = BlockModule.getComponent(
                ItemContainerBlock.getComponentType(), world, bp.x, bp.y, bp.z);
        if (targetBlock != null) return targetBlock.getItemContainer();
        ProcessingBenchBlock targetBench = BlockModule.getComponent(
                ProcessingBenchBlock.getComponentType(), world, bp.x, bp.y, bp.z);
        if (targetBench != null && !isBenchBeingViewed(world, bp)) {
            // An item coming from above goes into the bench input; from the side it goes into fuel
            // when that container has any slots, otherwise into input.
            if (offset.y < 0) return targetBench.getInputContainer();
            ItemContainer fuel = targetBench.getFuelContainer();
            return (fuel != null && fuel.getCapacity() > 0) ? fuel : targetBench.getInputContainer();
        }
        return null;
    }

    /**
     * Checks the bench component on the cell given, so callers pass a base cell or a neighbour
     * cell directly.
     */
    boolean isBenchBeingViewed(World world, Vector3i pos) {
        // Any open window on the bench blocks transfers.
        BenchBlock bench = BlockModule.getComponent(BenchBlock.getComponentType(), world, pos.x, pos.y, pos.z);
        return bench != null && bench.getWindows() != null && !bench.getWindows().isEmpty();
    }

    /**
     * Falls back to the cell itself when no base block is found or the lookup throws, so callers
     * can use the result without a null check.
     */
    Vector3i resolveBaseBlock(World world, Vector3i pos) {
        try {
            BlockPosition bp = WorldBlocks.getBaseBlock(world, new BlockPosition(pos.x, pos.y, pos.z));
            return bp != null ? new Vector3i(bp.x, bp.y, bp.z) : pos;
        } catch (Exception e) {
            return pos;
        }
    }

    /**
     * After any block placement, places and registers a hopper when the item was one, and reshapes
     * nearby pipes either way.
     */
    public class HopperPlaceBlockSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        public HopperPlaceBlockSystem() {
            super(PlaceBlockEvent.class);
        }

        @Override
        public Query<EntityStore> getQuery() {
            // The empty archetype matches every entity, so every placement event reaches handle.
            return Archetype.empty();
        }

        @Override
        public @Nonnull Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.<EntityStore>lastSet();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull PlaceBlockEvent event) {
            ItemStack itemInHand = event.getItemInHand();
            if (itemInHand == null) return;
            String itemId = itemInHand.getItemId();
            if (itemId == null) return;
            // A non-hopper block placed beside a pipe still changes that pipe's mask, so its
            // neighbours are reshaped after a delay.
            if (! itemId.contains("BluestoneHopper")) {
                Vector3i p = event.getTargetBlock();
                World w = commandBuffer.getExternalData().getWorld();
                if (w != null && anyLyingPipeNeighbor(w, p)) updateNeighborPipesLater(w, p);
                return;
            }
            Vector3i pos = event.getTargetBlock();
            World world = commandBuffer.getExternalData().getWorld();
            if (world == null) return;
            Vector3i placedPos = new Vector3i(pos.x, pos.y, pos.z);

            // The placing entity's head rotation decides the hopper kind; without it the hopper is
            // always placed as a pipe.
            HeadRotation hrComp = archetypeChunk.getComponent(index, HeadRotation.getComponentType());
            boolean placingDown = false;
            if (hrComp != null && hrComp.getRotation() != null) {
                Rotation3f rot = hrComp.getRotation();
                Vector3d look = Vector3dUtil.setYawPitch(rot.yaw(), rot.pitch(), new Vector3d());
                // Placing counts as downward only when the look vector's y is below -0.94, which
                // is a look of roughly 70 degrees or more below level.
                placingDown = -look.y > 0.94;
            }
            final boolean finalPlacingDown = placingDown;

            // After 50 ms, on the world's thread, the block is swapped for a downward hopper when
            // needed, then registered, then the pipe and its neighbours are reshaped; doing the
            // swap first lets the reshaping see the final block.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> world.execute(() -> {
                if (finalPlacingDown) {
                    WorldBlocks.setBlock(world, placedPos.x, placedPos.y, placedPos.z, "BluestoneHopperDown", FenmenexBluestone.NO_BREAK_PARTICLES);
                }
                registerHopper(world, placedPos);
                updatePipeAndNeighbors(world, placedPos);
            }), 50L, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Unregisters a broken hopper and drops its filter, then reshapes the four pipes around it;
     * other broken blocks next to pipes also trigger a reshape.
     */
    public class HopperBreakBlockSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        public HopperBreakBlockSystem() {
            super(BreakBlockEvent.class);
        }

        @Override
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

        @Override
        public @Nonnull Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.<EntityStore>lastSet();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull BreakBlockEvent event) {
            BlockType blockType = event.getBlockType();
            if (blockType == null) return;
            String id = blockType.getId();
            if (id == null) return;
            if (!id.contains("BluestoneHopper")) {
                Vector3i p = event.getTargetBlock();
                World w = commandBuffer.getExternalData().getWorld();
                if (w != null && anyLyingPipeNeighbor(w, p)) updateNeighborPipesLater(w, p);
                return;
            }
            Vector3i pos = event.getTargetBlock();
            // A blocked break returns before any state changes, so the hopper stays registered and
            // keeps its filter.
            if (plugin.breakIsBlocked(pos, id, archetypeChunk, index)) return;
            unregisterHopper(pos);
            clearFilterAt(pos);
            World world = commandBuffer.getExternalData().getWorld();
            if (world == null) return;
            Vector3i brokenPos = new Vector3i(pos.x, pos.y, pos.z);
            // Only the four neighbours are reshaped; the broken cell itself is skipped, since
            // updatePipeShape would ignore it once it is gone.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> world.execute(() -> {
                updatePipeShape(world, new Vector3i(brokenPos.x, brokenPos.y, brokenPos.z - 1));
                updatePipeShape(world, new Vector3i(brokenPos.x + 1, brokenPos.y, brokenPos.z));
                updatePipeShape(world, new Vector3i(brokenPos.x, brokenPos.y, brokenPos.z + 1));
                updatePipeShape(world, new Vector3i(brokenPos.x - 1, brokenPos.y, brokenPos.z));
            }), 50L, TimeUnit.MILLISECONDS);
        }
    }

    /** Intercepts use of a hopper block and opens the item-filter menu. */
    public class FilterUseBlockSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Pre> {
        public FilterUseBlockSystem() { super(UseBlockEvent.Pre.class); }

        @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Override
        public @Nonnull Set<Dependency<EntityStore>> getDependencies() { return RootDependency.<EntityStore>lastSet(); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb, @Nonnull UseBlockEvent.Pre event) {
            // All errors are swallowed, so a failure here leaves the event as it was.
            try {
                World world = cb.getExternalData().getWorld();
                if (world == null) return;
                Vector3i t = event.getTargetBlock();
                Vector3i pos = new Vector3i(t.x, t.y, t.z);
                BlockType bt = WorldBlocks.getBlockType(world, pos);
                if (bt == null) return;
                String id = bt.getId();
                if (id == null || !id.contains("BluestoneHopper")) return;
                Player player = chunk.getComponent(index, Player.getComponentType());
                // Protection is checked before the player test, so a protected hopper cancels use
                // even when the acting entity is not a player.
                if (plugin.isBlockProtectedFrom(pos, id, chunk, index)) { event.setCancelled(true); return; }
                if (player == null) return;
                // Only open with an item in hand — bare-hand use stays untouched.
                Inventory inv = player.getInventory();
                // Without an item in hand the method returns before cancelling, so the block's
                // normal use goes ahead.
                ItemStack active = inv != null ? inv.getActiveHotbarItem() : null;
                if (active == null || active.isEmpty()) return;
                PlayerRef pr = chunk.getComponent(index, PlayerRef.getComponentType());
                // Cancelled before the page opens, so the normal use does not run alongside the
                // filter menu.
                event.setCancelled(true);
                openFilterPage(player, chunk.getReferenceTo(index), store, pr, pos);
            } catch (Exception ignored) {}
        }
    }
}
