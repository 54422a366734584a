package de.fenmenex.bluestone;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.hypixel.hytale.builtin.mounts.MountPlugin;
import com.hypixel.hytale.builtin.mounts.minecart.MinecartComponent;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.NonSerialized;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.HolderSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.MoveTransaction;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.PersistentModel;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Rail minecarts driven by the plugin: every cart is a minecart entity whose position is stepped
 * cell by cell along a path walked over rail blocks. Cart records are persisted to a JSON file and
 * their entities are respawned when a player comes near.
 */
final class RailModule {

    // ---- tuning ----
    private static final long TICK_MS = 50L;
    private static final double SPEED = 5.0;              // blocks/sec along the rail
    /**
     * 0.25 blocks per 50 ms tick gives 5 blocks per second, the same figure as SPEED.
     */
    private static final double STEP = 0.25;              // blocks of travel per tick
    private static final double RAIL_Y_OFFSET = 0.1;      // cart height above the rail cell's base
    /**
     * At 0.25 per tick, 47 flat segments last 188 ticks (about 9.4 s) before a rebuild.
     */
    private static final int PATH_AHEAD = 48;             // path length built per recompute

    // ---- entity / item ids ----
    private static final String CART_MODEL = "Minecart";            // model of the basic cart and fallback model

    /** Item id of the basic cart. */
    static final String CART_ITEM_ID = "BluestoneCart";
    static final String BOOSTER_BLOCK_BASE = "BluestoneRailBooster";

    static final String SENSOR_BLOCK_BASE = "BluestoneRailSensor";
    static final String SWITCH_BLOCK_BASE = "BluestoneRailSwitch";

    /** Rail that switches a hopper cart's intake off while powered. */
    static final String ACTIVATOR_BLOCK_BASE = "BluestoneRailActivator";

    /** Item id of the 27-slot chest cart. */
    static final String CART_CHEST_ITEM_ID = "BluestoneCartChest";
    /** Item id of the 9-slot hopper cart, which exchanges items with storage at the cells it enters. */
    static final String CART_HOPPER_ITEM_ID = "BluestoneCartHopper";
    private static final int CHEST_CART_SLOTS = 27;
    private static final int HOPPER_CART_SLOTS = 9;
    /** Max items moved per direction between a hopper cart and a cell's storage. */
    private static final int TRANSFER_CAP_PER_CELL = 16;

    private static final String CARTS_FILE = "plugins/FenmenexBluestone/carts.json";

    private static final JsonWriterSettings META_JSON =
            JsonWriterSettings.builder().outputMode(JsonMode.EXTENDED).build();

    private static final long RESPAWN_RETRY_MS = 1000L;
    private static final long REMOVE_CONFIRM_MS = 750L;

    // ---- state ----
    private final FenmenexBluestone plugin;
    private final Set<Integer> railIds = new HashSet<>();
    private final Set<Integer> boosterIds = new HashSet<>();
    private final Set<Integer> sensorIds = new HashSet<>();
    private final Set<Integer> switchIds = new HashSet<>();
    private final Set<Integer> activatorIds = new HashSet<>();

    /**
     * The map is read by the 30 s save task on the scheduler thread and written by world threads,
     * hence the concurrent map.
     */
    private final ConcurrentHashMap<String, CartData> carts = new ConcurrentHashMap<>();
    /** Minecart component type; null until {@link #setup()} resolves it. */
    private ComponentType<EntityStore, MinecartComponent> minecartType;
    private ScheduledFuture<?> tickTask;
    private ScheduledFuture<?> saveTask;
    /**
     * Volatile because it is set on world threads and read and cleared by the save task.
     */
    private volatile boolean dirty = false;
    /** Set when the carts file could not be read, so that it is not overwritten. */
    private volatile boolean loadFailed = false;
    /** XZ distance (blocks) within which a player must be for a missing cart entity to be respawned. */
    private static final int VIEWER_RADIUS_BLOCKS = 192;

    /* ============================= cart data ============================= */

    static final class CartData {
        String id;
        String world;
        /**
         * Worked example: rail cell (10, 64, -3) gives position (10.5, 64.1, -2.5), and floor() of
         * that gives back the cell.
         */
        double x, y, z;          // position = the rail cell ccx,ccy,ccz + (0.5, RAIL_Y_OFFSET, 0.5)
        int hdx, hdz;            // -1/0/1 along-axis heading
        boolean moving;
        /** Cart role: "basic", "chest" (27 slots) or "hopper" (9 slots). */
        String type = "basic";
        /** Hopper cart: whether it also loads from storage above. Cleared while it is on a powered
         *  activator rail, set again on an unpowered one. */
        boolean intake = true;
        /** Owner player uuid string, or null. Only the owner or an admin can damage an owned cart. */
        String owner;
        // previous cell, i.e. the direction the cart entered its current cell from
        Integer lx, lz, ly;
        // cart inventory (chest/hopper only), created lazily with the type's slot count
        transient SimpleItemContainer container;
        // live (derived)
        transient Ref<EntityStore> ref;
        /**
         * cells holds [x, y, z] rail cells. cursor indexes the start of the current segment and
         * segProgress runs from 0 to 1 along it.
         */
        transient List<int[]> cells;
        transient int cursor;
        transient double segProgress;
        transient long nextRespawnTry;
        /** Set when the entity is removed for a reason other than unloading; once this time has passed
         *  without a live entity and the chunk is loaded, the cart is deleted. */
        transient long removeConfirmAt;
        /** True while a moving cart waits because its way ahead is blocked. */
        transient boolean held;
        /** The integer cell this cart currently occupies. */
        transient int ccx, ccy, ccz;
        /**
         * While false, readers call deriveCellFromPos before using ccx/ccy/ccz.
         */
        transient boolean ccValid;

        void setCell(int x, int y, int z) { ccx = x; ccy = y; ccz = z; ccValid = true; }

        void deriveCellFromPos() {
            // On a slope mid-segment, floor of the interpolated y can differ from the rail cell's
            // y. This is why the lookups by cell allow y within ±1.
            ccx = (int) Math.floor(x); ccy = (int) Math.floor(y); ccz = (int) Math.floor(z); ccValid = true;
        }
    }

    /* ============================= construction ============================= */

    RailModule(FenmenexBluestone plugin) { this.plugin = plugin; }

    void setup() {
        // Resolve the minecart component type, falling back to the component's own accessor.
        try {
            // If neither lookup succeeds, minecartType stays null.
            minecartType = MountPlugin.getInstance().getMinecartComponentType();
        } catch (Exception ignored) {
            try { minecartType = MinecartComponent.getComponentType(); } catch (Exception ignored2) {}
        }
    }

    /** System that reports removed minecart entities to this module. */
    HolderSystem<EntityStore> createLifecycleSystem() { return new CartLifecycleSystem(); }

    /**
     * Damage filter for owned carts: damage is cancelled unless the attacker is the owner or an admin,
     * and a player attacker is told the cart isn't theirs.
     */
    EntityEventSystem<EntityStore, Damage> createProtectSystem() { return new CartProtectSystem(); }

    final class CartProtectSystem extends EntityEventSystem<EntityStore, Damage> {
        CartProtectSystem() { super(Damage.class); }

        @Override
        public void handle(int idx, @Nonnull ArchetypeChunk<EntityStore> chunk,
                @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb,
                @Nonnull Damage dmg) {
            try {
                UUIDComponent uc = chunk.getComponent(idx, UUIDComponent.getComponentType());
                if (uc == null) return;
                // The cart id is also the entity's UUID (set in spawnCartEntity), so this matches
                // the record for the damaged entity.
                CartData cd = carts.get(uc.getUuid().toString());
                // Unowned carts and non-cart entities are left alone.
                if (cd == null || cd.owner == null) return;

                PlayerRef attacker = null;
                try {
                    Object src = dmg.getSource();
                    if (src instanceof Damage.EntitySource es) {
                        Ref<EntityStore> source = es.getRef();
                        if (source != null && source.isValid()) {
                            attacker = store.getComponent(source, PlayerRef.getComponentType());
                        }
                    }
                } catch (Exception ignored) {}

                // Damage with no player source, for example from the environment, is cancelled
                // too.
                if (attacker != null && (cd.owner.equals(attacker.getUuid().toString()) ||
                        plugin.isAdminUuid(attacker.getUuid()))) return;

                // Both the cancel flag and a zero amount are set.
                dmg.setCancelled(true);
                dmg.setAmount(0f);

                if (attacker != null) {
                    try {
                        attacker.sendMessage(Message.raw("Diese Lore gehoert dir nicht."));
                    } catch (Exception ignored) {}
                }
            } catch (Exception ignore) {}
        }

        /**
         * The empty query matches every entity; the carts lookup above does the filtering.
         */
        @Override @Nullable public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Override @Nonnull public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }
        @Override @Nullable public SystemGroup<EntityStore> getGroup() {
            return DamageModule.get().getFilterDamageGroup();
        }
    }

    /** HolderSystem over minecart entities; forwards removals to {@link #onCartEntityRemoved}. */
    final class CartLifecycleSystem extends HolderSystem<EntityStore> {
        @Override
        public void onEntityAdd(@Nonnull Holder<EntityStore> h, @Nonnull AddReason r,
                @Nonnull Store<EntityStore> store) {
            // Nothing to do; the world tick rebinds live refs.
        }

        @Override
        public void onEntityRemoved(@Nonnull Holder<EntityStore> h, @Nonnull RemoveReason r,
                @Nonnull Store<EntityStore> store) {
            try {
                UUIDComponent uc = h.getComponent(UUIDComponent.getComponentType());
                // Any minecart entity is reported; UUIDs without a cart record are ignored
                // downstream.
                if (uc != null) onCartEntityRemoved(uc.getUuid(), r);
            } catch (Exception ignored) { }
        }

        @Nonnull @Override
        public Query<EntityStore> getQuery() { return minecartType; }

        @Nonnull @Override
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
    }

    @Nullable ComponentType<EntityStore, MinecartComponent> getMinecartType() { return minecartType; }

    /* ============================= lifecycle ============================= */

    void start() {
        loadCarts();
        // Every world gets a tick task per 50 ms, run on the world's own thread via execute. No
        // work is queued while there are no carts.
        tickTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            try {
                if (carts.isEmpty()) return;
                for (Map.Entry<String, World> e : Universe.get().getWorlds().entrySet()) {
                    World w = e.getValue();
                    w.execute(() -> {
                        try { tickWorld(w); } catch (Throwable ignored) {}
                    });
                }
            } catch (Throwable ignored) {}
        }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
        // Changes are flushed at most every 30 seconds. Placement saves immediately.
        saveTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            try { if (dirty) saveCarts(); } catch (Throwable ignored) {}
        }, 30, 30, TimeUnit.SECONDS);
    }

    void shutdown() {
        if (tickTask != null) tickTask.cancel(false);
        if (saveTask != null) saveTask.cancel(false);
        // A final save runs after the tick and save tasks are cancelled.
        saveCarts();
    }

    /* ============================= rail recognition ============================= */

    private synchronized void ensureRailIds() {
        // Ids are gathered once. While the asset map yields no rails, the scan repeats on every
        // call.
        if (!railIds.isEmpty()) return;
        try {
            for (Object k : BlockType.getAssetMap().getAssetMap().keySet()) {
                if (k == null) continue;
                String full = k.toString();
                // The leading "*" is stripped only for name matching; the index lookup uses the
                // full key.
                String base = full.startsWith("*") ? full.substring(1) : full;
                // Names matching the rail patterns count as rails, but any name containing "Kart"
                // is excluded.
                boolean isRail = base.equals("Rail") || base.startsWith("Rail_") || base.contains("_Rail_") || base.endsWith("_Rail");
                if (isRail && base.contains("Kart")) isRail = false;
                boolean isBooster = base.contains(BOOSTER_BLOCK_BASE);
                boolean isSensor = base.contains(SENSOR_BLOCK_BASE);
                boolean isSwitch = base.contains(SWITCH_BLOCK_BASE);
                boolean isActivator = base.contains(ACTIVATOR_BLOCK_BASE);
                if (isRail || isBooster || isSensor || isSwitch || isActivator) {
                    try {
                        int idx = BlockType.getAssetMap().getIndex(full);
                        // An index of Integer.MIN_VALUE or below zero is treated as no asset.
                        if (idx == Integer.MIN_VALUE || idx < 0) continue;
                        // Booster, sensor, switch and activator blocks are added to railIds as
                        // well, so carts run over them like plain rail.
                        railIds.add(idx);
                        if (isBooster) boosterIds.add(idx);
                        if (isSensor) sensorIds.add(idx);
                        if (isSwitch) switchIds.add(idx);
                        if (isActivator) activatorIds.add(idx);
                    } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {}
    }

    private boolean isRailCell(World w, int x, int y, int z) {
        ensureRailIds();
        try { return railIds.contains(WorldBlocks.getBlock(w, x, y, z)); } catch (Exception e) { return false; }
    }

    private boolean isBoosterCell(World w, int x, int y, int z) {
        ensureRailIds();
        try { return boosterIds.contains(WorldBlocks.getBlock(w, x, y, z)); } catch (Exception e) { return false; }
    }

    static boolean idIsBooster(String id) { return id != null && id.contains(BOOSTER_BLOCK_BASE); }

    /** Whether the block at this cell is any recognised rail (incl. booster/sensor/switch/activator). */
    boolean isRailAt(World w, int x, int y, int z) { return isRailCell(w, x, y, z); }

    private boolean isSensorCell(World w, int x, int y, int z) {
        ensureRailIds();
        try { return sensorIds.contains(WorldBlocks.getBlock(w, x, y, z)); } catch (Exception e) { return false; }
    }

    /** 15 while any cart sits at this cell (same x/z, y within ±1), else 0. */
    int sensorLevel(World w, Vector3i cell) {
        String wn = w.getName();
        for (CartData cd : carts.values()) {
            if (!wn.equals(cd.world)) continue;
            if (!cd.ccValid) cd.deriveCellFromPos();
            // y within ±1 lets a cart mid-slope still trigger the sensor.
            if (cd.ccx == cell.x && cd.ccz == cell.z && Math.abs(cd.ccy - cell.y) <= 1) return 15;
        }
        return 0;
    }

    /** Cell logic for a non-basic cart entering a cell. An activator rail sets the cart's intake to
     *  the inverse of its power. A hopper cart then unloads into storage one or two blocks below and,
     *  while intake is on, loads from storage one or two blocks above, up to
     *  {@link #TRANSFER_CAP_PER_CELL} items per direction. Skipped when the cell's chunk isn't loaded. */
    private void handleCellTransfers(World w, CartData cd, int cx, int cy, int cz) {
        try {
            if (activatorIds.contains(WorldBlocks.getBlock(w, cx, cy, cz))) {
                plugin.railEnsureTracked(w, new Vector3i(cx, cy, cz));
                boolean pow = plugin.railBoosterPowered(w, new Vector3i(cx, cy, cz));
                // Written only on change, so crossing an activator in its current state leaves
                // dirty alone.
                if (cd.intake == pow) { cd.intake = !pow; dirty = true; }   // powered → no intake; unpowered → intake
            }
        } catch (Exception ignored) {}
        if (!"hopper".equals(cd.type)) return;
        try {
            if (WorldBlocks.getChunkIfLoaded(w, ChunkUtil.indexChunkFromBlock(cx, cz)) == null) return;
        } catch (Exception e) { return; }
        ItemContainer cartInv = ensureContainer(cd);
        if (cartInv == null) return;
        // Unload into the storage below the rail.
        ItemContainer below = plugin.railCartExchangeContainer(w, new Vector3i(cx, cy - 1, cz));
        // Storage two blocks below is used only when there is none directly below; the same holds
        // above.
        if (below == null) below = plugin.railCartExchangeContainer(w, new Vector3i(cx, cy - 2, cz));
        if (below != null) {
            // Unloading runs before loading, so items taken in from above at this cell stay aboard
            // until a later cell.
            bulkMove(cartInv, below, TRANSFER_CAP_PER_CELL, "cart->chest@" + cx + "," + cy + "," + cz);
        }
        if (!cd.intake) return;
        // Load from the storage above the rail.
        ItemContainer above = plugin.railCartExchangeContainer(w, new Vector3i(cx, cy + 1, cz));
        if (above == null) above = plugin.railCartExchangeContainer(w, new Vector3i(cx, cy + 2, cz));
        if (above != null) bulkMove(above, cartInv, TRANSFER_CAP_PER_CELL, "chest->cart@" + cx + "," + cy + "," + cz);
    }

    /** Move up to {@code limit} items in total from {@code from} to {@code to}, slot by slot, one item
     *  per move (at most 64 moves per slot). */
    private void bulkMove(ItemContainer from, ItemContainer to, int limit, String logCtx) {
        int moved = 0;
        for (short i = 0; i < from.getCapacity() && moved < limit; i++) {
            // One item per move and 64 moves per slot; the slot is re-read each time because it
            // shrinks as items leave.
            for (int stackMove = 0; stackMove < 64 && moved < limit; stackMove++) {
                ItemStack probe = from.getItemStack(i);
                if (probe == null || probe.isEmpty() || !probe.isValid()) break;
                MoveTransaction<?> t = from.moveItemStackFromSlot(i, 1, to);
                // A failed move, for example when the target is full, ends this slot only; the
                // next slot is still tried.
                if (t == null || !t.succeeded()) break;
                moved++;
            }
        }
    }

    /** The inventory of a cart exactly at this cell, creating it if needed. Null when no cart is there
     *  or the cart has no inventory. */
    ItemContainer cartContainerAtCell(World w, Vector3i cell) {
        String wn = w.getName();
        for (CartData cd : carts.values()) {
            if (!wn.equals(cd.world)) continue;
            if (!cd.ccValid) cd.deriveCellFromPos();
            // Unlike the sensor and fill lookups, this needs an exact y match.
            if (cd.ccx == cell.x && cd.ccy == cell.y && cd.ccz == cell.z) return ensureContainer(cd);
        }
        return null;
    }

    /** Comparator level (0..15) of a cart at this cell (y within ±1) = round(15 * filledSlots/cap),
     *  at least 1 when not empty. 0 when no cart or empty; 15 for a cart without inventory. */
    int cartFillLevel(World w, Vector3i cell) {
        String wn = w.getName();
        for (CartData cd : carts.values()) {
            if (!wn.equals(cd.world)) continue;
            if (!cd.ccValid) cd.deriveCellFromPos();
            if (cd.ccx == cell.x && cd.ccz == cell.z && Math.abs(cd.ccy - cell.y) <= 1) {
                ItemContainer c = ensureContainer(cd);
                if (c == null) return 15;   // a basic cart has no inventory — treat as full
                int cap = c.getCapacity(), n = 0;
                for (short i = 0; i < cap; i++) {
                    ItemStack s = c.getItemStack(i);
                    if (s != null && !s.isEmpty() && s.isValid()) n++;
                }
                // Worked example: a chest cart with 4 of 27 slots filled gives round(2.22) = 2; a
                // hopper cart with 1 of 9 gives round(1.67) = 2.
                return n <= 0 ? 0 : Math.max(1, (int) Math.round(15.0 * n / cap));
            }
        }
        return 0;
    }

    /** Recompute sensor state at one cell after a cart enters/leaves it. */
    private void updateSensorCell(World w, int x, int y, int z) {
        if (!isSensorCell(w, x, y, z)) return;
        Vector3i cell = new Vector3i(x, y, z);
        plugin.railEnsureTracked(w, cell);
        boolean on = sensorLevel(w, cell) > 0;
        try {
            BlockType cur = WorldBlocks.getBlockType(w, cell);
            if (cur != null) WorldBlocks.setBlockInteractionState(w, cell, cur, on ? "On" : "default");
        } catch (Exception ignored) {}
        plugin.railMarkDirty(w, cell);
    }


    /* ============================= booster activation ============================= */

    /** Called when a booster's power changes. When it becomes powered, every parked cart on that cell
     *  (y within ±1) starts moving, and so does every parked cart chained to it by adjacency. */
    void onBoosterPowered(World w, Vector3i cell, boolean powered) {
        // Losing power does nothing here; a cart stops at a booster only when it enters one that
        // is unpowered.
        if (!powered) return;
        String wn = w.getName();
        ArrayDeque<int[]> frontier = new ArrayDeque<>();
        for (CartData cd : carts.values()) {
            if (cd.moving || !wn.equals(cd.world)) continue;
            if (!cd.ccValid) cd.deriveCellFromPos();
            if (cd.ccx == cell.x && cd.ccz == cell.z && Math.abs(cd.ccy - cell.y) <= 1) {
                // Clearing cells makes the next advance build a fresh path from the cart's cell.
                cd.moving = true; cd.cells = null; dirty = true;
                frontier.add(new int[]{cd.ccx, cd.ccy, cd.ccz});
            }
        }
        wakeAdjacentParked(wn, frontier);
    }

    /** Start parked carts orthogonally adjacent (y within ±1) to a frontier cell, then continue from
     *  the newly started carts until no more wake. */
    private void wakeAdjacentParked(String wn, ArrayDeque<int[]> frontier) {
        while (!frontier.isEmpty()) {
            int[] f = frontier.poll();
            for (CartData cd : carts.values()) {
                if (cd.moving || !wn.equals(cd.world)) continue;
                if (!cd.ccValid) cd.deriveCellFromPos();
                // This is an xz neighbour at distance 1 within one level. Each woken cart is
                // moving afterwards and is skipped, so the loop ends.
                if (Math.abs(cd.ccx - f[0]) + Math.abs(cd.ccz - f[2]) == 1 && Math.abs(cd.ccy - f[1]) <= 1) {
                    cd.moving = true; cd.cells = null; dirty = true;
                    frontier.add(new int[]{cd.ccx, cd.ccy, cd.ccz});
                }
            }
        }
    }

    /** Whether a cart occupies the rail cell at {@code cell} or, if that isn't a rail, the rail just
     *  below it. Carts in any state count. */
    boolean cartOccupiesPlaceCell(World w, Vector3i cell) {
        int x = cell.x, y = cell.y, z = cell.z;
        if (!isRailCell(w, x, y, z)) {
            if (!isRailCell(w, x, y - 1, z)) return false;
            y = y - 1;
        }
        // Every cart counts here, parked, held or moving.
        return cellHasCart(w.getName(), x, y, z, null, false);
    }

    /** Whether a cart other than {@code excludeId} (when non-null) sits on the cell. With
     *  {@code excludeHeld}, carts that are moving freely (not held) with a live entity don't count. */
    private boolean cellHasCart(String wn, int x, int y, int z, String excludeId, boolean excludeHeld) {
        for (CartData cd : carts.values()) {
            if (!wn.equals(cd.world)) continue;
            if (excludeId != null && cd.id.equals(excludeId)) continue;
            // With excludeHeld, a cart that is moving freely with a live entity is only passing
            // through and doesn't block. Parked and held carts, and carts without an entity, do
            // block.
            if (excludeHeld && cd.moving && !cd.held && cd.ref != null && cd.ref.isValid()) continue;
            if (!cd.ccValid) cd.deriveCellFromPos();
            if (cd.ccx == x && cd.ccy == y && cd.ccz == z) return true;
        }
        return false;
    }

    /** Start a parked cart that sits on a powered booster, together with the parked carts chained to it. */
    private void startIfOnPoweredBooster(World w, CartData cd) {
        if (cd.moving) return;
        if (!cd.ccValid) cd.deriveCellFromPos();
        // railEnsureTracked runs before railBoosterPowered, as at every power query in this file.
        if (isBoosterCell(w, cd.ccx, cd.ccy, cd.ccz))
            plugin.railEnsureTracked(w, new Vector3i(cd.ccx, cd.ccy, cd.ccz));
        if (isBoosterCell(w, cd.ccx, cd.ccy, cd.ccz) && plugin.railBoosterPowered(w, new Vector3i(cd.ccx, cd.ccy, cd.ccz))) {
            cd.moving = true;
            cd.cells = null;
            dirty = true;
            ArrayDeque<int[]> frontier = new ArrayDeque<>();
            frontier.add(new int[]{cd.ccx, cd.ccy, cd.ccz});
            wakeAdjacentParked(cd.world, frontier);
        }
    }

    /** Drop every cart's cached path in this world so it is rebuilt on the next step. */
    void invalidatePaths(World w) {
        String wn = w.getName();
        for (CartData cd : carts.values()) {
            if (wn.equals(cd.world)) cd.cells = null;
        }
    }

    /** Cart role for a placed item id: "chest" or "hopper" for the inventory variants, else "basic". */
    static String cartTypeFromItemId(String itemId) {
        if (itemId == null) return "basic";
        if (itemId.contains("BluestoneCartChest")) return "chest";
        if (itemId.contains("BluestoneCartHopper")) return "hopper";
        return "basic";
    }

    private ItemContainer ensureContainer(CartData cd) {
        // Basic carts and unknown types have no inventory.
        if (!"chest".equals(cd.type) && !"hopper".equals(cd.type)) return null;
        if (cd.container == null) {
            cd.container = new SimpleItemContainer(
                    (short) ("chest".equals(cd.type) ? CHEST_CART_SLOTS : HOPPER_CART_SLOTS));
        }
        return cd.container;
    }

    /** Registers a cart placed at {@code cell} on the rail there or just below. Returns false when
     *  there is no rail. */
    boolean onCartPlaced(World w, Vector3i cell, float yaw) { return onCartPlaced(w, cell, yaw, "basic", null); }

    boolean onCartPlaced(World w, Vector3i cell, float yaw, String type) { return onCartPlaced(w, cell, yaw, type, null); }

    /** Role-aware placement: {@code type} is basic/chest/hopper, {@code owner} the placer's uuid.
     *  New carts start parked. */
    boolean onCartPlaced(World w, Vector3i cell, float yaw, String type, String owner) {
        Vector3i rail = null;
        // A cart placed on the block above a rail lands on that rail.
        if (isRailCell(w, cell.x, cell.y, cell.z)) rail = new Vector3i(cell.x, cell.y, cell.z);
        else if (isRailCell(w, cell.x, cell.y - 1, cell.z)) rail = new Vector3i(cell.x, cell.y - 1, cell.z);
        if (rail == null) return false;

        // facing from yaw, snapped to the dominant world axis
        double sdx = -Math.sin(yaw), sdz = -Math.cos(yaw);
        CartData cd = new CartData();
        cd.id = UUID.randomUUID().toString();
        cd.type = (type == null ? "basic" : type);
        cd.owner = owner;
        cd.world = w.getName();
        cd.x = rail.x + 0.5d; cd.y = rail.y + RAIL_Y_OFFSET; cd.z = rail.z + 0.5d;
        cd.hdx = (Math.abs(sdx) >= Math.abs(sdz)) ? (sdx >= 0 ? 1 : -1) : 0;
        cd.hdz = (cd.hdx == 0) ? (sdz >= 0 ? 1 : -1) : 0;
        cd.moving = false;
        cd.setCell(rail.x, rail.y, rail.z);
        // The record is stored before the entity spawns, so removal and damage handling find it by
        // UUID.
        carts.put(cd.id, cd);
        spawnCartEntity(w, cd);
        // A powered booster under the new cart starts it, together with the parked carts chained
        // to it.
        startIfOnPoweredBooster(w, cd);   // a powered booster under the fresh cart starts it at once
        updateSensorCell(w, rail.x, rail.y, rail.z);   // a cart on a sensor powers it immediately
        // Placement is saved at once rather than waiting for the periodic save.
        dirty = true; saveCarts();
        return true;
    }

    /** The cart's entity was removed. An unload only drops the ref so the tick respawns it later; any
     *  other removal starts a {@link #REMOVE_CONFIRM_MS} window after which the cart is deleted unless
     *  a live entity has been rebound meanwhile. */
    private void onCartEntityRemoved(UUID uuid, RemoveReason reason) {
        if (uuid == null) return;
        CartData cd = carts.get(uuid.toString());
        if (cd == null) return;
        // An unload keeps the record and only drops the ref, so the cart returns when it is
        // respawned.
        if (reason == RemoveReason.UNLOAD) {
            cd.ref = null;
            return;
        }
        cd.ref = null;
        // Only the first removal starts the window; later removals don't extend it.
        if (cd.removeConfirmAt == 0L) cd.removeConfirmAt = System.currentTimeMillis() + REMOVE_CONFIRM_MS;
    }

    /** Deletes the cart record, drops its inventory at its position and refreshes the sensor it was on. */
    private void confirmCartDeleted(World w, CartData cd) {
        // The record goes first, so the sensor refresh below no longer counts this cart.
        carts.remove(cd.id); dirty = true;
        if (cd.container != null) {
            List<ItemStack> spill = new ArrayList<>();
            for (short i = 0; i < cd.container.getCapacity(); i++) {
                ItemStack s = cd.container.getItemStack(i);
                if (s != null && !s.isEmpty() && s.isValid()) spill.add(s);
            }
            if (!spill.isEmpty()) {
                try {
                    Store<EntityStore> ws = w.getEntityStore().getStore();
                    // Inventory contents drop 0.4 above the cart's position.
                    ws.addEntities(
                            ItemComponent.generateItemDrops(ws, spill, new Vector3d(cd.x, cd.y + 0.4, cd.z),
                                    new Rotation3f(0f, 0f, 0f)),
                            AddReason.SPAWN);
                } catch (Exception ignored) {}
            }
        }
        // The sensor the cart lay on must read empty now.
        if (cd.ccValid) { try { updateSensorCell(w, cd.ccx, cd.ccy, cd.ccz); } catch (Exception ignored) {} }
    }

    /* ============================= per-tick movement ============================= */

    private void tickWorld(World w) {
        String wn = w.getName();
        Store<EntityStore> store = w.getEntityStore().getStore();
        long now = System.currentTimeMillis();

        // Rebind refs only when a cart in this world lacks a live one.
        HashMap<String, CartData> missing = null;
        for (CartData cd : carts.values()) {
            if (!wn.equals(cd.world)) continue;
            if (cd.ref == null || !cd.ref.isValid()) (missing == null ? missing = new HashMap<>() : missing).put(cd.id, cd);
        }
        if (missing != null) rebindCartRefs(store, missing);

        List<double[]> viewers = null;   // [x,z] of players, collected only when a respawn is possible
        for (CartData cd : carts.values()) {
            if (!wn.equals(cd.world)) continue;
            if (cd.ref != null && cd.ref.isValid()) {
                // A live entity cancels a pending removal.
                if (cd.removeConfirmAt != 0L) cd.removeConfirmAt = 0L;
                if (cd.moving) advance(w, store, cd);
                continue;
            }
            if (cd.removeConfirmAt != 0L) {
                // Delete only after the window has passed and while the cart's chunk is loaded.
                if (now >= cd.removeConfirmAt && isCartChunkLoaded(w, cd)) confirmCartDeleted(w, cd);
                continue;
            }
            // Throttle respawn attempts.
            if (now < cd.nextRespawnTry) continue;
            cd.nextRespawnTry = now + RESPAWN_RETRY_MS;
            try {
                if (!isCartChunkLoaded(w, cd)) continue;
                if (viewers == null) viewers = collectPlayerPositions(store);
                if (!hasViewerNear(viewers, cd.x, cd.z)) continue;
                // Restore the heading from the previous cell so the cart continues the way it went.
                if (!cd.ccValid) cd.deriveCellFromPos();
                // The heading is restored only when the stored previous cell is an xz neighbour of
                // the current cell.
                if (cd.lx != null && cd.lz != null) {
                    int ddx = cd.ccx - cd.lx, ddz = cd.ccz - cd.lz;
                    if (Math.abs(ddx) + Math.abs(ddz) == 1) { cd.hdx = ddx; cd.hdz = ddz; }
                }
                spawnCartEntity(w, cd);
                startIfOnPoweredBooster(w, cd);
            } catch (Exception ignored) {}
        }
    }

    /** XZ positions of all players in this store. */
    private List<double[]> collectPlayerPositions(Store<EntityStore> store) {
        List<double[]> out = new ArrayList<>(4);
        try {
            ComponentType<EntityStore, TransformComponent> tct = TransformComponent.getComponentType();
            store.forEachChunk(
                    Query.and(Player.getComponentType(), tct),
                    (ArchetypeChunk<EntityStore> ch, CommandBuffer<EntityStore> cb) -> {
                        for (int i = 0; i < ch.size(); i++) {
                            TransformComponent tc = ch.getComponent(i, tct);
                            if (tc != null) out.add(new double[]{tc.getPosition().x, tc.getPosition().z});
                        }
                    });
        } catch (Exception ignored) {}
        return out;
    }

    private static boolean hasViewerNear(List<double[]> viewers, double x, double z) {
        for (double[] v : viewers)
            if (Math.abs(v[0] - x) <= VIEWER_RADIUS_BLOCKS && Math.abs(v[1] - z) <= VIEWER_RADIUS_BLOCKS) return true;
        return false;
    }

    /** True when another moving cart with a live entity and a lower id is on the same cell, so that
     *  of two carts sharing a cell only one goes on. */
    private boolean mustYieldSharedCell(CartData cd) {
        for (CartData other : carts.values()) {
            if (other == cd || !cd.world.equals(other.world) || !other.moving) continue;
            if (other.ref == null || !other.ref.isValid()) continue;
            if (!other.ccValid) other.deriveCellFromPos();
            // Ties between carts on one cell break on the UUID string order, so exactly one of
            // them (the lower id) goes on and the others hold until it has left.
            if (other.ccx == cd.ccx && other.ccy == cd.ccy && other.ccz == cd.ccz && other.id.compareTo(cd.id) < 0) return true;
        }
        return false;
    }

    /** Whether the chunk holding the cart is loaded. */
    private boolean isCartChunkLoaded(World w, CartData cd) {
        try { return WorldBlocks.getChunkIfLoaded(w, ChunkUtil.indexChunkFromBlock((int) Math.floor(cd.x), (int) Math.floor(cd.z))) != null; } catch (Exception e) { return false; }
    }

    /** Binds live minecart entities to the carts in {@code missing} by UUID, in one store scan. */
    private void rebindCartRefs(Store<EntityStore> store,
                                HashMap<String, CartData> missing) {
        try {
            ComponentType<EntityStore, UUIDComponent> uct = UUIDComponent.getComponentType();
            store.forEachChunk(
                    Query.and(minecartType, uct),
                    (ArchetypeChunk<EntityStore> ch, CommandBuffer<EntityStore> cb) -> {
                        for (int i = 0; i < ch.size(); i++) {
                            UUIDComponent u = ch.getComponent(i, uct);
                            if (u == null || u.getUuid() == null) continue;
                            CartData hit = missing.get(u.getUuid().toString());
                            // When several live entities carry the same UUID, the last one scanned
                            // is bound.
                            if (hit != null) hit.ref = ch.getReferenceTo(i);
                        }
                    });
        } catch (Exception ignored) {}
    }

    /** Moves the cart {@link #STEP} blocks along its path, waiting when blocked and parking at a dead
     *  end or an unpowered booster, then writes the position to the entity. */
    private void advance(World w, Store<EntityStore> store, CartData cd) {
        TransformComponent tc = store.getComponent(cd.ref, TransformComponent.getComponentType());
        // Without a transform the ref is dropped, so a later tick rebinds or respawns the entity.
        if (tc == null) { cd.ref = null; return; }
        // A path is rebuilt when there is none or the cursor sits on its last cell.
        if (cd.cells == null || cd.cursor >= cd.cells.size() - 1) {
            buildPath(w, cd);
            // A path of fewer than 2 cells means a dead end, and the cart parks there.
            if (cd.cells == null || cd.cells.size() < 2) { park(cd, tc); return; }
        }

        // One step's budget may cross several segments. Each crossing runs the cell-entry logic
        // below: sensors, transfers and the booster stop.
        double remaining = STEP;
        while (remaining > 1e-9 && cd.cursor < cd.cells.size() - 1) {
            int[] from = cd.cells.get(cd.cursor), to = cd.cells.get(cd.cursor + 1);
            // Flat segments are 1 long and one-level slopes √2 ≈ 1.414, so on a slope a step adds
            // about 0.25 / 1.414 ≈ 0.177 to segProgress.
            double segLen = Math.sqrt(sq(to[0] - from[0]) + sq(to[1] - from[1]) + sq(to[2] - from[2]));
            if (segLen < 1e-9) { cd.cursor++; cd.segProgress = 0; continue; }

            if (!cd.ccValid) cd.deriveCellFromPos();
            // Two carts on one cell: the one with the higher id waits.
            if (mustYieldSharedCell(cd)) {
                // Resetting progress to 0 puts the cart back at the segment's start cell, which is
                // the position written below while it waits.
                cd.segProgress = 0; cd.held = true; break;
            }

            // Wait while the next cell's chunk isn't loaded or another cart stands on it.
            boolean unloaded;
            try {
                // The chunk of the target cell must be loaded before the cart enters it.
                unloaded = WorldBlocks.getChunkIfLoaded(w, ChunkUtil.indexChunkFromBlock(to[0], to[2])) == null;
            } catch (Exception e) { unloaded = true; }
            // The cart itself is excluded. Waiting sets held, which makes this cart block others
            // in turn.
            if (unloaded || cellHasCart(w.getName(), to[0], to[1], to[2], cd.id, true)) {
                cd.segProgress = 0; cd.held = true; break;
            }
            cd.held = false;

            // Worked example: segLen 1 with progress 0.9 leaves 0.1. A STEP of 0.25 crosses into
            // the next segment with 0.15 still to spend.
            double remSeg = segLen * (1.0 - cd.segProgress);
            if (remaining < remSeg) { cd.segProgress += remaining / segLen; remaining = 0; }
            else {
                remaining -= remSeg;
                cd.cursor++;
                cd.segProgress = 0;
                int[] nxt = cd.cells.get(cd.cursor);
                // On a slope the y change is ignored, so the heading stays a unit xz step.
                cd.hdx = nxt[0] - from[0];
                cd.hdz = nxt[2] - from[2];
                // lx/ly/lz = the cell just left, ccx/ccy/ccz = the entered cell.
                int priorCcx = cd.ccValid ? cd.ccx : from[0];
                int priorCcy = cd.ccValid ? cd.ccy : from[1];
                int priorCcz = cd.ccValid ? cd.ccz : from[2];
                cd.lx = from[0]; cd.ly = from[1]; cd.lz = from[2];
                cd.setCell(nxt[0], nxt[1], nxt[2]);
                // Sensors are refreshed only on an actual cell change, the left cell first, so it
                // reads empty before the entered one reads occupied.
                if (priorCcx != nxt[0] || priorCcy != nxt[1] || priorCcz != nxt[2]) {
                    updateSensorCell(w, priorCcx, priorCcy, priorCcz);
                    updateSensorCell(w, nxt[0], nxt[1], nxt[2]);
                }
                if (!"basic".equals(cd.type)) {
                    try { handleCellTransfers(w, cd, nxt[0], nxt[1], nxt[2]); } catch (Exception ignored) {}
                }
                if (isBoosterCell(w, nxt[0], nxt[1], nxt[2]))
                    plugin.railEnsureTracked(w, new Vector3i(nxt[0], nxt[1], nxt[2]));
                // An unpowered booster stops the cart.
                if (isBoosterCell(w, nxt[0], nxt[1], nxt[2]) && !plugin.railBoosterPowered(w, new Vector3i(nxt[0], nxt[1], nxt[2]))) {
                    // If the booster cell is taken, back off along the path to the nearest free cell.
                    int[] stop = nxt;
                    int stopCursor = cd.cursor;
                    // The back-off stops at path index 0, so the cart may end on an occupied cell
                    // when the whole path behind it is taken.
                    while (stopCursor > 0 && cellHasCart(w.getName(), stop[0], stop[1], stop[2], cd.id, true)) {
                        stopCursor--; stop = cd.cells.get(stopCursor);
                    }
                    // This is an identity test: stop is the same array as nxt until the back-off
                    // loop has stepped back at least one cell.
                    if (stop != nxt) {
                        if (stopCursor > 0) {
                            int[] prevCell = cd.cells.get(stopCursor - 1);
                            cd.lx = prevCell[0]; cd.ly = prevCell[1]; cd.lz = prevCell[2];
                        }
                        cd.setCell(stop[0], stop[1], stop[2]);
                        updateSensorCell(w, nxt[0], nxt[1], nxt[2]);
                        updateSensorCell(w, stop[0], stop[1], stop[2]);
                    }
                    cd.x = stop[0] + 0.5d; cd.y = stop[1] + RAIL_Y_OFFSET; cd.z = stop[2] + 0.5d;
                    setTransform(tc, cd);
                    park(cd, tc);
                    return;
                }
            }
        }
        // Interpolate within the current segment; at the path's end, sit on its last cell.
        int kToUse = Math.min(cd.cursor, cd.cells.size() - 2);
        int[] from = cd.cells.get(kToUse), to = cd.cells.get(kToUse + 1);
        double frac = (cd.cursor >= cd.cells.size() - 1) ? 1.0 : cd.segProgress;
        cd.x = from[0] + 0.5d + frac * (to[0] - from[0]);
        cd.y = from[1] + RAIL_Y_OFFSET + frac * (to[1] - from[1]);
        cd.z = from[2] + 0.5d + frac * (to[2] - from[2]);
        setTransform(tc, cd);
        // A consumed path is dropped so the next advance calls buildPath from the final cell.
        if (cd.cursor >= cd.cells.size() - 1) cd.cells = null;   // consumed path: next advance rebuilds
    }

    /** Stops the cart and, when given, writes its position to the entity. */
    private void park(CartData cd, TransformComponent tc) {
        cd.moving = false;
        cd.held = false;
        cd.cells = null;
        cd.segProgress = 0;
        cd.cursor = 0;
        if (tc != null) setTransform(tc, cd);
        dirty = true;
    }

    private void setTransform(TransformComponent tc, CartData cd) {
        tc.getPosition().set(cd.x, cd.y, cd.z);
        if (cd.hdx != 0 || cd.hdz != 0) {
            // This is the inverse of the placement mapping: heading (0, -1) gives atan2(0, 1) = 0,
            // and (-1, 0) gives π/2. With no heading the previous yaw is kept.
            float yaw = (float) Math.atan2(-cd.hdx, -cd.hdz);
            tc.getRotation().setYaw(yaw);
        }
    }

    private static double sq(double v) { return v * v; }

    /* ============================= path computation ============================= */

    /** Builds the cart's path from its cell, or the rail just below it; none when neither is a rail.
     *  The first pass excludes the previous cell so the cart doesn't turn back; if that finds no path,
     *  a second pass runs without the exclusion. */
    private void buildPath(World w, CartData cd) {
        cd.cells = null; cd.cursor = 0; cd.segProgress = 0;
        int ccx = cd.ccValid ? cd.ccx : (int) Math.floor(cd.x);
        int ccy = cd.ccValid ? cd.ccy : (int) Math.floor(cd.y);
        int ccz = cd.ccValid ? cd.ccz : (int) Math.floor(cd.z);
        if (!isRailCell(w, ccx, ccy, ccz)) {
            // A cart whose cell isn't a rail falls back to the rail one block below; with neither,
            // the path stays null.
            if (isRailCell(w, ccx, ccy - 1, ccz)) ccy -= 1; else return;
        }
        // Integer.MIN_VALUE in pcx means there is no previous cell to exclude.
        int pcx = Integer.MIN_VALUE, pcy = 0, pcz = 0;
        // The previous cell counts only when it is an xz neighbour within one level. Any other
        // stored value is ignored.
        if (cd.lx != null && cd.lz != null && Math.abs(ccx - cd.lx) + Math.abs(ccz - cd.lz) == 1
                && (cd.ly == null || Math.abs(ccy - cd.ly) <= 1)) {
            pcx = cd.lx;
            pcy = cd.ly != null ? cd.ly : ccy;
            pcz = cd.lz;
        }
        // Without a usable previous cell only the second, unrestricted pass runs.
        for (int pass = (pcx == Integer.MIN_VALUE ? 1 : 0); pass < 2; pass++) {
            int excludePcx = pass == 0 ? pcx : Integer.MIN_VALUE;
            List<int[]> path = walkPath(w, cd, ccx, ccy, ccz, excludePcx, pcy, pcz);
            if (path != null) { cd.cells = path; return; }
        }
    }

    /** Walks up to {@link #PATH_AHEAD} rail cells from the start, never stepping back onto the
     *  previous cell. Returns the path if it has at least 2 cells, else null. */
    private List<int[]> walkPath(World w, CartData cd, int startCx, int startCy, int startCz,
                                 int pcx, int pcy, int pcz) {
        // Start along the cart's heading; +X when it has none.
        int hdx = cd.hdx, hdz = cd.hdz; if (hdx == 0 && hdz == 0) { hdx = 1; }
        List<int[]> cells = new ArrayList<>();
        int cx = startCx, cy = startCy, cz = startCz;
        for (int i = 0; i < PATH_AHEAD; i++) {
            cells.add(new int[]{cx, cy, cz});
            // A powered switch rail tries the turns before going straight.
            boolean swOn = false;
            try {
                if (switchIds.contains(WorldBlocks.getBlock(w, cx, cy, cz))) {
                    plugin.railEnsureTracked(w, new Vector3i(cx, cy, cz));
                    if (plugin.railBoosterPowered(w, new Vector3i(cx, cy, cz))) swOn = true;
                }
            } catch (Exception ignored) {}
            int nx = 0, ny = 0, nz = 0, bHdx = 0, bHdz = 0; boolean have = false;

            int[][] ordered = new int[4][];
            int ci = 0;
            int[][] headDirs = new int[][]{{hdx, hdz}};
            // Worked example: heading (1, 0) gives (0, -1) here and (0, 1) for leftDirs. Going
            // back the way the cart came is never a candidate.
            int[][] rightDirs = new int[][]{{hdz, -hdx}};
            int[][] leftDirs  = new int[][]{{-hdz, hdx}};
            // A powered switch tries both turns before going straight; unpowered, straight comes
            // first.
            if (swOn) { ordered[ci++] = rightDirs[0];
                        ordered[ci++] = leftDirs[0];
                        ordered[ci++] = headDirs[0]; }
            else      { ordered[ci++] = headDirs[0];
                        ordered[ci++] = rightDirs[0];
                        ordered[ci++] = leftDirs[0]; }

            for (int k = 0; k < ci && !have; k++) {
                int[] d = ordered[k];
                // same level or one lower first, then one higher
                for (int dy = 0; dy >= -1 && !have; dy--) {
                    int tx = cx + d[0], ty = cy + dy, tz = cz + d[1];
                    // Only the immediately previous cell is excluded, so the walk can loop around
                    // a closed track until it reaches PATH_AHEAD cells.
                    if ((tx != pcx || ty != pcy || tz != pcz) && isRailCell(w, tx, ty, tz)) {
                        nx = tx; ny = ty; nz = tz; bHdx = d[0]; bHdz = d[1]; have = true;
                    }
                }
                if (!have) {
                    int tx = cx + d[0], ty = cy + 1, tz = cz + d[1];
                    if ((tx != pcx || ty != pcy || tz != pcz) && isRailCell(w, tx, ty, tz)) {
                        nx = tx; ny = ty; nz = tz; bHdx = d[0]; bHdz = d[1]; have = true;
                    }
                }
            }
            if (!have) break;
            pcx = cx; pcy = cy; pcz = cz;
            cx = nx; cy = ny; cz = nz;
            hdx = bHdx; hdz = bHdz;
        }
        return cells.size() >= 2 ? cells : null;
    }

    /* ============================= entity spawn ============================= */

    private void spawnCartEntity(World w, CartData cd) {
        try {
            Store<EntityStore> store = w.getEntityStore().getStore();
            Holder<EntityStore> h = EntityStore.REGISTRY.newHolder();
            Rotation3f rot = new Rotation3f();
            if (cd.hdx != 0 || cd.hdz != 0) rot.setYaw((float) Math.atan2(-cd.hdx, -cd.hdz));
            h.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(cd.x, cd.y, cd.z), rot));
            // The entity UUID equals the cart id, which ties the entity to its record for
            // rebinding, removal and damage checks.
            h.putComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.fromString(cd.id)));

            // Model asset per cart role; falls back to the minecart model, then the debug model.
            String modelName = "chest".equals(cd.type) ? "FenmenexCartChest"
                    : "hopper".equals(cd.type) ? "FenmenexCartHopper" : CART_MODEL;
            ModelAsset ma = ModelAsset.getAssetMap().getAsset(modelName);
            // An unknown role model falls back to the minecart model, then to the debug model.
            if (ma == null) ma = ModelAsset.getAssetMap().getAsset(CART_MODEL);
            if (ma == null) ma = ModelAsset.DEBUG;
            Model model = Model.createRandomScaleModel(ma);
            h.addComponent(PersistentModel.getComponentType(), new PersistentModel(model.toReference()));
            h.addComponent(ModelComponent.getComponentType(), new ModelComponent(model));
            h.addComponent(BoundingBox.getComponentType(), new BoundingBox(model.getBoundingBox()));
            h.addComponent(NetworkId.getComponentType(), new NetworkId(store.getExternalData().takeNextNetworkId()));

            // The minecart component carries the item id of the cart's role.
            String tag = "chest".equals(cd.type) ? CART_CHEST_ITEM_ID
                    : "hopper".equals(cd.type) ? CART_HOPPER_ITEM_ID : CART_ITEM_ID;
            // Without a resolved minecart type the entity has no minecart component, and the
            // rebinding scan won't find it.
            if (minecartType != null) {
                h.putComponent(minecartType, new MinecartComponent(tag));
            }
            h.addComponent(EntityStore.REGISTRY.getNonSerializedComponentType(), NonSerialized.get());

            cd.ref = store.addEntity(h, AddReason.SPAWN);
        } catch (Exception e) {
            // A failed spawn leaves the ref null, and the tick retries after RESPAWN_RETRY_MS.
            cd.ref = null;
        }
    }

    /* ============================= persistence ============================= */

    // Field names are the JSON keys in the carts file.
    private static final class PersistedCart {
        String id, world; double x, y, z; int hdx, hdz; boolean moving;
        String type; Boolean intake; List<SlotP> slots; String owner;
        /**
         * cx/cy/cz are written only for a valid cell. When they are missing on load, the cell is
         * derived from the position.
         */
        Integer lx, lz, ly; Integer cx, cy, cz;
    }

    // Field names are the JSON keys: item id, quantity, durability, max durability, quality index, metadata.
    private static final class SlotP {
        /**
         * The single-letter names are the JSON keys, so renaming them stops existing files from
         * loading these values.
         */
        String i; int q;
        Double d; Double md;
        Integer qi; String m;
    }

    /** Snapshot of every slot (empty slots included) with durability, quality and metadata. */
    private static List<SlotP> containerToSlots(ItemContainer c) {
        // Carts without a container save no slots, and loading then creates no inventory.
        if (c == null) return null;
        List<SlotP> out = new ArrayList<>();
        for (short i = 0; i < c.getCapacity(); i++) {
            ItemStack s = c.getItemStack(i);
            SlotP p = new SlotP();
            if (s != null && !s.isEmpty() && s.isValid()) {
                p.i = s.getItemId();
                p.q = s.getQuantity();
                try {
                    double d = s.getDurability();
                    // Durability is kept only when both it and the max durability are positive.
                    if (d > 0 && s.getMaxDurability() > 0) { p.d = d; p.md = s.getMaxDurability(); }
                } catch (Exception ignored) {}
                try {
                    int q = s.getQualityIndex();
                    Item item = s.getItem();
                    // The quality index is stored only when it differs from the item's default or
                    // the item is unknown.
                    if (item == null || q != item.getQualityIndex()) p.qi = q;
                } catch (Exception ignored) {}
                try {
                    BsonDocument m = s.getMetadata();
                    // Extended mode keeps BSON types, so BsonDocument.parse restores the same
                    // values on load.
                    if (m != null && !m.isEmpty()) p.m = m.toJson(META_JSON);
                } catch (Exception ignored) {}
            }
            out.add(p);
        }
        return out;
    }

    private void slotsToContainer(CartData cd, List<SlotP> slots) {
        if (slots == null) return;
        ItemContainer c = ensureContainer(cd);
        if (c == null) return;
        // Saved slots beyond the container's capacity are ignored.
        for (short i = 0; i < c.getCapacity() && i < slots.size(); i++) {
            SlotP p = slots.get(i);
            // Empty or zero-quantity entries are skipped.
            if (p == null || p.i == null || p.q <= 0) continue;
            try {
                ItemStack rebuilt;
                if (p.m == null && p.md == null && p.qi == null) {
                    rebuilt = new ItemStack(p.i, p.q);
                    if (p.d != null && p.d > 0.0) rebuilt = rebuilt.withDurability(p.d);
                } else {
                    BsonDocument meta = null;
                    if (p.m != null) {
                        // Metadata that fails to parse is dropped, and the stack is rebuilt
                        // without it.
                        try { meta = BsonDocument.parse(p.m); } catch (Exception ignored) {}
                    }
                    rebuilt = (meta != null) ? new ItemStack(p.i, p.q, meta) : new ItemStack(p.i, p.q);
                    if (p.md != null && p.md > 0.0) rebuilt = rebuilt.withMaxDurability(p.md);
                    if (p.d != null && p.d > 0.0) rebuilt = rebuilt.withDurability(p.d);
                    if (p.qi != null) rebuilt = rebuilt.withQuality(p.qi);
                }
                c.addItemStack(rebuilt);
            } catch (Exception ignored) {}
        }
    }

    private synchronized void saveCarts() {
        if (loadFailed) return;
        // Cleared before the snapshot, so a change made during the save marks it again.
        dirty = false;
        try {
            List<PersistedCart> list = new ArrayList<>();
            for (CartData cd : carts.values()) {
                PersistedCart p = new PersistedCart();
                p.id = cd.id; p.world = cd.world; p.x = cd.x; p.y = cd.y; p.z = cd.z;
                p.hdx = cd.hdx; p.hdz = cd.hdz; p.moving = cd.moving;
                p.type = cd.type; p.intake = cd.intake; p.owner = cd.owner;
                p.lx = cd.lx; p.lz = cd.lz; p.ly = cd.ly;
                if (cd.ccValid) { p.cx = cd.ccx; p.cy = cd.ccy; p.cz = cd.ccz; }
                p.slots = containerToSlots(cd.container);
                list.add(p);
            }
            Path path = Paths.get(CARTS_FILE);
            Files.createDirectories(path.getParent());
            // Write to a sibling temp file, then move it over the target, so a crash mid-write
            // doesn't leave a truncated file.
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.write(tmp, new GsonBuilder().setPrettyPrinting().create().toJson(list).getBytes());
            try {
                // An atomic move is tried first; where that fails, a plain replacing move is used.
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception atomicNotSupported) {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) { dirty = true; }
    }

    private void loadCarts() {
        try {
            Path path = Paths.get(CARTS_FILE);
            if (!Files.exists(path)) return;
            String json = new String(Files.readAllBytes(path));
            JsonElement root = JsonParser.parseString(json);
            if (root.isJsonNull()) return;
            List<PersistedCart> list = new ArrayList<>();
            // A malformed record is dropped alone; the others still load.
            for (JsonElement record : root.getAsJsonArray()) {
                try { list.add(new Gson().fromJson(record, PersistedCart.class)); } catch (Exception ignored) {}
            }
            for (PersistedCart pc : list) {
                // Records without an id or world are dropped.
                if (pc == null || pc.id == null || pc.world == null) continue;
                CartData cd = new CartData();
                cd.id = pc.id; cd.world = pc.world; cd.x = pc.x; cd.y = pc.y; cd.z = pc.z;
                cd.hdx = pc.hdx; cd.hdz = pc.hdz; cd.moving = pc.moving;
                cd.type = pc.type != null ? pc.type : "basic";
                // A missing intake value loads as true.
                cd.intake = pc.intake == null || pc.intake;
                cd.owner = pc.owner;
                cd.lx = pc.lx; cd.lz = pc.lz; cd.ly = pc.ly;
                slotsToContainer(cd, pc.slots);
                // The saved cell is preferred over deriving it from the position, which can be
                // mid-segment.
                if (pc.cx != null && pc.cy != null && pc.cz != null) cd.setCell(pc.cx, pc.cy, pc.cz);
                else cd.deriveCellFromPos();
                carts.put(cd.id, cd);
            }
        } catch (Exception e) { loadFailed = true; }
    }

}
