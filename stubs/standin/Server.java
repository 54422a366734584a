// Stand-in server console: boots one world, loads the plug-in named by manifest.json as the game does, and acts
// for a player with commands read one a line from standard input.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.builtin.buildertools.BuilderToolsPlugin;
import com.hypixel.hytale.builtin.crafting.component.ProcessingBenchBlock;
import com.hypixel.hytale.builtin.mounts.minecart.MinecartComponent;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginLoader;
import com.hypixel.hytale.server.core.prefab.event.PrefabPasteEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;
import org.joml.Vector3i;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Server {
    private static final int CHUNK_RADIUS = 2;

    public final World world;
    public final Path dataDir;
    public JavaPlugin plugin;
    public final Map<String, Ref<EntityStore>> players = new LinkedHashMap<>();
    public Ref<EntityStore> actor;
    private final PrintStream out;
    private final String mainClass;
    private int pastes;

    /** Boots the universe with one world, loads the plug-in, loads the chunks and puts the player Steve at the origin. */
    public Server(Path pluginsDir, PrintStream out) {
        this.out = out;
        this.dataDir = pluginsDir.resolve("FenmenexBluestone");
        this.world = Universe.get().addWorld("default");
        try (Reader r = new InputStreamReader(Server.class.getResourceAsStream("/manifest.json"), StandardCharsets.UTF_8)) {
            JsonObject manifest = JsonParser.parseReader(r).getAsJsonObject();
            mainClass = manifest.get("Main").getAsString();
        } catch (Exception e) {
            throw new IllegalStateException("manifest.json not readable", e);
        }
        start();
        run("player Steve 0 1 0");
    }

    private void start() {
        plugin = PluginLoader.load(mainClass, dataDir);
        for (int cx = -CHUNK_RADIUS; cx < CHUNK_RADIUS; cx++) {
            for (int cz = -CHUNK_RADIUS; cz < CHUNK_RADIUS; cz++) world.loadChunk(cx, cz);
        }
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(Path.of("plugins"), System.out);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in))) {
            String line;
            while ((line = r.readLine()) != null && !line.trim().equals("quit")) {
                server.run(line);
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Unloads the plug-in and drops the world. */
    public void stop() {
        PluginLoader.unload(plugin);
        Universe.get().removeWorld(world.getName());
    }

    public Store<EntityStore> entities() {
        return world.getEntityStore().getStore();
    }

    /** Runs one console command; returns what it printed. */
    public String run(String line) {
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty()) return "";
        out.println("> " + line.trim());
        StringBuilder sb = new StringBuilder();
        try {
            switch (a[0]) {
                case "place" -> place(a);
                case "use" -> use(a, sb);
                case "break" -> breakBlock(i(a[1]), i(a[2]), i(a[3]), sb);
                case "wait" -> Thread.sleep(Long.parseLong(a[1]));
                case "show" -> show(a, sb);
                case "put" -> world.call(() -> container(i(a[1]), i(a[2]), i(a[3])).addItemStack(new ItemStack(a[4], i(a[5]))));
                case "items" -> world.call(() -> items(i(a[1]), i(a[2]), i(a[3]), sb));
                case "give" -> world.call(() -> Player.giveItem(new ItemStack(a[1], i(a[2])), actor, entities()));
                case "inventory" -> world.call(() -> {
                    Player p = entities().getComponent(actor, Player.getComponentType());
                    listItems(p.getInventory().getHotbar(), sb);
                    return listItems(p.getInventory().getStorage(), sb);
                });
                case "player" -> player(a[1], d(a[2]), d(a[3]), d(a[4]), a.length > 5 && a[5].equals("npc"));
                case "as" -> actor = players.get(a[1]);
                case "spawn" -> world.call(() -> {
                    Holder<EntityStore>[] drops = ItemComponent.generateItemDrops(entities(), List.of(new ItemStack(a[1], a.length > 5 ? i(a[5]) : 1)),
                            new Vector3d(d(a[2]), d(a[3]), d(a[4])), Rotation3f.IDENTITY);
                    entities().addEntities(drops, AddReason.SPAWN);
                    return null;
                });
                case "entities" -> world.call(() -> listEntities(sb));
                case "move" -> world.call(() -> {
                    Ref<EntityStore> ref = entityById(i(a[1]));
                    entities().getComponent(ref, TransformComponent.getComponentType()).getPosition().set(d(a[2]), d(a[3]), d(a[4]));
                    return null;
                });
                case "hit" -> world.call(() -> {
                    Damage damage = new Damage(new Damage.EntitySource(actor), 1f);
                    Ref<EntityStore> ref = entityById(i(a[1]));
                    entities().invoke(ref, damage);
                    if (!damage.isCancelled()) sb.append("hit ").append(a[1]).append('\n');
                    // A minecart breaks on a hit that goes through.
                    if (!damage.isCancelled() && entities().getComponent(ref, MinecartComponent.getComponentType()) != null) {
                        entities().removeEntity(ref, RemoveReason.REMOVE);
                        sb.append("broke ").append(a[1]).append('\n');
                    }
                    return null;
                });
                case "page" -> sb.append(currentPage() == null ? "no page" : currentPage().describe()).append('\n');
                case "click" -> click(a);
                case "messages" -> messages().forEach(m -> sb.append(m).append('\n'));
                case "time" -> world.call(() -> {
                    entities().getResource(WorldTimeResource.getResourceType()).setSunlightFactor(d(a[1]));
                    return null;
                });
                case "paste" -> paste(i(a[1]), i(a[2]), i(a[3]), i(a[4]), i(a[5]), i(a[6]));
                case "set" -> world.call(() -> { // the game changes a cell by itself, with no event (a crop grows)
                    world.setBlock(i(a[1]), i(a[2]), i(a[3]), a[4], 0);
                    if (a.length > 5) world.setBlockInteractionState(new Vector3i(i(a[1]), i(a[2]), i(a[3])), world.getBlockType(i(a[1]), i(a[2]), i(a[3])), a[5]);
                    return null;
                });
                case "restart" -> {
                    PluginLoader.unload(plugin);
                    start();
                }
                default -> sb.append("unknown command: ").append(a[0]).append('\n');
            }
        } catch (Exception e) {
            sb.append("error: ").append(e).append('\n');
        }
        out.print(sb);
        return sb.toString();
    }

    private static int i(String s) {
        return Integer.parseInt(s);
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    /** Adds the player NAME, or moves it; an npc has a PlayerRef but no Player component. */
    private void player(String name, double x, double y, double z, boolean npc) {
        world.call(() -> {
            Ref<EntityStore> ref = players.get(name);
            if (ref != null) {
                entities().getComponent(ref, TransformComponent.getComponentType()).getPosition().set(x, y, z);
            } else {
                UUID uuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
                PlayerRef playerRef = new PlayerRef(uuid, name);
                Holder<EntityStore> h = new Holder<>();
                h.putComponent(PlayerRef.getComponentType(), playerRef);
                if (!npc) h.putComponent(Player.getComponentType(), new Player(playerRef));
                h.putComponent(UUIDComponent.getComponentType(), new UUIDComponent(uuid));
                h.putComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(x, y, z), new Rotation3f()));
                h.putComponent(HeadRotation.getComponentType(), new HeadRotation(new Rotation3f()));
                h.putComponent(BoundingBox.getComponentType(), new BoundingBox(new Box(-0.3, 0, -0.3, 0.3, 1.8, 0.3)));
                ref = entities().addEntity(h, AddReason.SPAWN);
                players.put(name, ref);
            }
            if (actor == null) actor = ref;
            return null;
        });
    }

    private void place(String[] a) {
        int x = i(a[1]), y = i(a[2]), z = i(a[3]);
        String itemId = a[4];
        int yaw = 0;
        float pitch = 0f;
        for (int k = 5; k + 1 < a.length; k += 2) {
            if (a[k].equals("yaw")) yaw = i(a[k + 1]);
            if (a[k].equals("look")) pitch = (float) Math.toRadians(a[k + 1].equals("up") ? 90 : -90);
        }
        int rotation = Math.floorMod(yaw / 90, 4);
        float lookPitch = pitch;
        world.call(() -> {
            HeadRotation head = entities().getComponent(actor, HeadRotation.getComponentType());
            head.getRotation().setPitch(lookPitch);
            head.getRotation().setYaw((float) Math.toRadians(rotation * 90));
            Item item = Item.getAssetMap().getAsset(itemId);
            String blockId = item != null && item.getBlockId() != null ? item.getBlockId() : itemId;
            PlaceBlockEvent ev = new PlaceBlockEvent(new ItemStack(itemId, 1), new Vector3i(x, y, z), RotationTuple.get(rotation));
            entities().invoke(actor, ev);
            int index = BlockType.getAssetMap().getIndex(blockId);
            if (index != Integer.MIN_VALUE) {
                world.setBlock(x, y, z, index, BlockType.getAssetMap().getAsset(index), rotation, 0, 0);
            }
            return null;
        });
    }

    private void use(String[] a, StringBuilder sb) {
        Vector3i pos = new Vector3i(i(a[1]), i(a[2]), i(a[3]));
        world.call(() -> {
            Player p = entities().getComponent(actor, Player.getComponentType());
            // The player holds ITEM in the first free hotbar slot, or holds nothing there; an npc holds nothing.
            if (p != null) {
                ItemContainer hotbar = p.getInventory().getHotbar();
                short free = 0;
                while (free < hotbar.getCapacity() - 1 && hotbar.getItemStack(free) != null) free++;
                p.getInventory().activeSlot = free;
                hotbar.setItemStackForSlot(free, a.length > 4 ? new ItemStack(a[4], a.length > 5 ? i(a[5]) : 1) : null);
            }
            BlockType bt = world.getBlockType(pos.x, pos.y, pos.z);
            UseBlockEvent.Pre pre = new UseBlockEvent.Pre(pos, bt);
            entities().invoke(actor, pre);
            if (pre.isCancelled()) {
                sb.append("use cancelled\n");
                return null;
            }
            interact(pos, bt, sb);
            entities().invoke(actor, new UseBlockEvent.Post(pos, bt));
            return null;
        });
    }

    /** The block's own interaction, as the game's block assets define it. */
    private void interact(Vector3i pos, BlockType bt, StringBuilder sb) {
        if (bt == null) return;
        String state = bt.getStateForBlock(bt);
        boolean on = state != null && !state.equals("default");
        if (bt.isDoor()) {
            world.setBlockInteractionState(pos, bt, state != null && state.contains("Open") ? "CloseDoorOut" : "OpenDoorOut");
        } else if (bt.getBlockForState("Pressed") != null) {
            world.setBlockInteractionState(pos, bt, on && "Toggle".equals(bt.getUseInteraction()) ? "default" : "Pressed");
        } else if (BlockModule.getComponent(ItemContainerBlock.getComponentType(), world, pos.x, pos.y, pos.z) != null) {
            sb.append("container opened at ").append(pos.x).append(' ').append(pos.y).append(' ').append(pos.z).append('\n');
        }
    }

    private void breakBlock(int x, int y, int z, StringBuilder sb) {
        world.call(() -> {
            Vector3i pos = new Vector3i(x, y, z);
            BlockType bt = world.getBlockType(x, y, z);
            DamageBlockEvent damage = new DamageBlockEvent(pos, bt);
            entities().invoke(actor, damage);
            BreakBlockEvent ev = new BreakBlockEvent(pos, bt);
            if (!damage.isCancelled()) entities().invoke(actor, ev);
            if (damage.isCancelled() || ev.isCancelled()) sb.append("break cancelled\n");
            else world.breakBlock(x, y, z, 0);
            return null;
        });
    }

    /** Pastes the block at FX FY FZ (with its block entity) at X Y Z with no place or break event, as the builder tools do. */
    private void paste(int x, int y, int z, int fx, int fy, int fz) {
        int prefabId = ++pastes;
        world.call(() -> {
            BuilderToolsPlugin.get().setSelectionPrefabId(entities().getComponent(actor, UUIDComponent.getComponentType()).getUuid(), prefabId);
            entities().invokeWorldEvent(new PrefabPasteEvent(prefabId, true));
            Ref<ChunkStore> from = world.getBlockComponentEntity(fx, fy, fz);
            world.setState(x, y, z, world.getBlockType(fx, fy, fz), world.getRotationIndex(fx, fy, fz),
                    from == null ? null : world.getChunkStore().getStore().copyToHolder(from));
            entities().invokeWorldEvent(new PrefabPasteEvent(prefabId, false));
            return null;
        });
    }

    /** The cell's id and state: "ID STATE", or null for an empty cell. */
    public String cell(int x, int y, int z) {
        return world.call(() -> {
            BlockType bt = world.getBlockType(x, y, z);
            if (bt == null || world.getBlock(x, y, z) == 0) return null;
            String state = bt.getStateForBlock(bt);
            return bt.getBaseType().getId() + " " + (state == null ? "default" : state);
        });
    }

    private void show(String[] a, StringBuilder sb) {
        int x1 = i(a[1]), y1 = i(a[2]), z1 = i(a[3]);
        int x2 = a.length > 6 ? i(a[4]) : x1, y2 = a.length > 6 ? i(a[5]) : y1, z2 = a.length > 6 ? i(a[6]) : z1;
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                    String c = cell(x, y, z);
                    if (c != null) sb.append(x).append(' ').append(y).append(' ').append(z).append(' ').append(c).append('\n');
                    String f = fluid(x, y, z);
                    if (f != null) sb.append(x).append(' ').append(y).append(' ').append(z).append(" fluid ").append(f).append('\n');
                }
    }

    /** "FLUID LEVEL" of a cell, or null when it holds no fluid. */
    private String fluid(int x, int y, int z) {
        return world.call(() -> {
            int id = world.getFluidId(x, y, z);
            return id == 0 ? null : Fluid.getAssetMap().getAsset(id).getId() + " " + world.getFluidLevel(x, y, z);
        });
    }

    public ItemContainer container(int x, int y, int z) {
        ItemContainerBlock block = BlockModule.getComponent(ItemContainerBlock.getComponentType(), world, x, y, z);
        if (block == null) throw new IllegalArgumentException("no container at " + x + " " + y + " " + z);
        return block.getItemContainer();
    }

    /** A container's items; a processing bench lists its input, fuel and output in turn. */
    private Object items(int x, int y, int z, StringBuilder sb) {
        ProcessingBenchBlock bench = BlockModule.getComponent(ProcessingBenchBlock.getComponentType(), world, x, y, z);
        if (bench == null) return listItems(container(x, y, z), sb);
        listItems(bench.getInputContainer(), sb.append("input\n"));
        listItems(bench.getFuelContainer(), sb.append("fuel\n"));
        return listItems(bench.getOutputContainer(), sb.append("output\n"));
    }

    private static Object listItems(ItemContainer c, StringBuilder sb) {
        for (short s = 0; s < c.getCapacity(); s++) {
            ItemStack st = c.getItemStack(s);
            if (st != null && !st.isEmpty()) sb.append(s).append(' ').append(st.getItemId()).append(' ').append(st.getQuantity())
                    .append(st.getMaxDurability() > 0 ? " " + (int) st.getDurability() + "/" + (int) st.getMaxDurability() : "").append('\n');
        }
        return null;
    }

    private Object listEntities(StringBuilder sb) {
        for (Ref<EntityStore> ref : entities().getRefs(TransformComponent.getComponentType())) {
            Vector3d p = entities().getComponent(ref, TransformComponent.getComponentType()).getPosition();
            PlayerRef pr = entities().getComponent(ref, PlayerRef.getComponentType());
            ItemComponent item = entities().getComponent(ref, ItemComponent.getComponentType());
            String what = pr != null ? "player " + pr.getName() : item != null ? "item " + item.getItemStack().getItemId() + " " + item.getItemStack().getQuantity()
                    : entities().getComponent(ref, MinecartComponent.getComponentType()) != null ? "cart" : "entity";
            sb.append(ref.getIndex()).append(' ').append(what).append(String.format(" at %.2f %.2f %.2f", p.x, p.y, p.z)).append('\n');
        }
        return null;
    }

    private Ref<EntityStore> entityById(int id) {
        for (Ref<EntityStore> ref : entities().getRefs(TransformComponent.getComponentType())) {
            if (ref.getIndex() == id) return ref;
        }
        throw new IllegalArgumentException("no entity " + id);
    }

    public InteractiveCustomUIPage<?> currentPage() {
        return world.call(() -> entities().getComponent(actor, Player.getComponentType()).getPageManager().getCurrentPage());
    }

    /** Sends the data the page bound to the selector (its words up to the first KEY=VALUE), plus the given values. */
    private void click(String[] a) {
        Map<String, String> given = new LinkedHashMap<>();
        StringBuilder selector = new StringBuilder();
        for (int k = 1; k < a.length; k++) {
            int eq = a[k].indexOf('=');
            if (eq > 0) given.put(a[k].substring(0, eq), a[k].substring(eq + 1));
            else if (given.isEmpty()) selector.append(selector.length() > 0 ? " " : "").append(a[k]);
        }
        InteractiveCustomUIPage<?> page = currentPage();
        if (page == null) throw new IllegalStateException("no page open");
        world.call(() -> {
            page.click(actor, entities(), selector.toString(), given);
            return null;
        });
    }

    public List<String> messages() {
        return world.call(() -> new ArrayList<>(entities().getComponent(actor, PlayerRef.getComponentType()).messages()));
    }
}
