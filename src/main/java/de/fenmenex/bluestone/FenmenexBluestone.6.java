package de.fenmenex.bluestone;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import org.joml.Vector3i;

public class FenmenexBluestone extends JavaPlugin {

    final SelfReportModule selfReport = new SelfReportModule(this);

    /**
     * Equality is identity, since no equals or hashCode is defined.
     */
    static class BlockEntry {
        int x, y, z;
        String world;     // world name of the entry
        String data;      // extra payload (may be null)

        BlockEntry() {}
        BlockEntry(int x, int y, int z) {
            this.x = x; this.y = y; this.z = z;
        }
        BlockEntry(int x, int y, int z, String data) {
            this.x = x; this.y = y; this.z = z;
            this.data = data;
        }
    }

    /**
     * blockIdContains is matched as a substring of the block id at restore time.
     */
    static class CategoryData {
        String blockIdContains = "";      // filter for block-ids that belong to this category
        List<BlockEntry> positions = new ArrayList<>();
    }

    // Server config (config.json). _benchRecipeEnabled documents the flag inside
    // the written file.
    static class BluestoneConfig {
        boolean applicatorToolDurability = true;
        boolean benchRecipeEnabled = true;
        String _benchRecipeEnabled =
            "true = the Bluestone Bench can be crafted at the Workbench (Crafting tab)."
            + " false = that recipe is removed at the next server start; existing benches"
            + " keep working and all Bluestone parts are still crafted at the Bluestone Bench.";
    }

    final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    Path dataFilePath;
    Path configFilePath;
    BluestoneConfig config = new BluestoneConfig();

    /**
     * Callback interface: called when a persisted block of a category is restored.
     * The position holds world-absolute block coordinates.
     */
    public interface AutonomousBlockCallback {
        void onBlockRestored(World world, Vector3i pos);
    }

    /**
     * The loaders replace this map as a whole.
     */
    Map<String, CategoryData> persistedCategories = new HashMap<>();
    // dirty marks unsaved changes; saveFailWarned keeps the save-failure warning to one line.
    volatile boolean dirty = false;
    volatile boolean saveFailWarned = false;

    // Callbacks per category for post-restore logic.
    final Map<String, AutonomousBlockCallback> coreCallbacks = new ConcurrentHashMap<>();

    // Restore index: chunk key (world|cx,cz) -> category -> persisted positions.
    final Map<String, Map<String, List<BlockEntry>>> pendingByChunk = new ConcurrentHashMap<>();

    // Keys "category:x,y,z" of blocks that are already restored.
    final java.util.concurrent.ConcurrentHashMap.KeySetView<String, Boolean> activeBlocks =
        java.util.concurrent.ConcurrentHashMap.newKeySet();

    // Worlds for which a ChunkPreLoadProcessEvent listener is registered.
    final java.util.concurrent.ConcurrentHashMap.KeySetView<String, Boolean> chunkListenerWorlds =
        java.util.concurrent.ConcurrentHashMap.newKeySet();

    // Component index: world name -> key -> component position.
    final java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.ConcurrentHashMap<String, Vector3i>>
        redComponents = new java.util.concurrent.ConcurrentHashMap<>();

    // Re-discovers adjacent doors for all components inside the chunk (plus a
    // 2-block margin), shortly delayed.
    void rediscoverDoorsAroundChunk(World world, int chunkX, int chunkZ) {
        try {
            ConcurrentHashMap<String, Vector3i> components = redComponents.get(world.getName());
            if (components == null || components.isEmpty()) return;
            // Chunks are 32 blocks wide (shift by 5), and the range adds 2 blocks on each side.
            // For example, chunkX 3 gives x 94..129, and chunkX -1 gives -34..1, because the shift
            // keeps the sign.
            int minX = (chunkX << 5) - 2;
            int maxX = (chunkX << 5) + 31 + 2;
            int minZ = (chunkZ << 5) - 2;
            int maxZ = (chunkZ << 5) + 31 + 2;
            List<Vector3i> nearby = new ArrayList<>();
            for (Vector3i pos : components.values()) {
                if (pos.x >= minX && pos.x <= maxX && pos.z >= minZ && pos.z <= maxZ) {
                    nearby.add(pos);
                }
            }
            if (nearby.isEmpty()) return;
            // The list is fixed at this point. After the 200 ms delay on the shared scheduler, a
            // failure for one component does not stop the others.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                for (Vector3i p : nearby) {
                    try { redDiscoverAdjacentDoors(world, p); } catch (Exception ignored) {}
                }
            }, 200L, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {}
    }

    // Registers the chunk-load listener once per world.
    void registerChunkLoadListener(String worldName) {
        // add returns false when the name is already present, so the listener is registered at
        // most once per world name.
        if (worldName == null || !chunkListenerWorlds.add(worldName)) return;
        try {
            this.getEventRegistry().register(ChunkPreLoadProcessEvent.class, worldName, this::onChunkPreLoad);
        } catch (Exception ignored) {
            chunkListenerWorlds.remove(worldName); // a later call may try again
        }
    }

    // Restores pending entries of all chunks that are already loaded.
    void sweepPendingRestores() {
        Map<String, World> worlds;
        // If the universe is not available, nothing is done.
        try { worlds = Universe.get().getWorlds(); } catch (Exception e) { return; }
        if (worlds == null || worlds.isEmpty()) return;

        // Listeners are registered for all worlds first, so chunks loading after this sweep go
        // through onChunkPreLoad; the loop below only covers chunks already in memory.
        for (String wn : worlds.keySet()) {
            registerChunkLoadListener(wn);
        }

        for (Map.Entry<String, Map<String, List<BlockEntry>>> ce : pendingByChunk.entrySet()) {
            String k = ce.getKey();
            int pipe = k.indexOf('|');
            // Keys that do not parse as world|cx,cz are skipped without notice.
            if (pipe < 0) continue;
            String wname = k.substring(0, pipe);
            String[] xz = k.substring(pipe + 1).split(",");
            if (xz.length != 2) continue;
            int cx, cz;
            try {
                cx = Integer.parseInt(xz[0]);
                cz = Integer.parseInt(xz[1]);
            } catch (NumberFormatException nfe) { continue; }

            // "?" = entry without a known world: try every world.
            if ("?".equals(wname)) {
                for (World w : worlds.values()) {
                    if (w == null) continue;
                    try {
                        // A "?" entry is restored in every world where that chunk is loaded, and
                        // always as legacy: on a match it is adopted into that world, and it is
                        // not dropped on a mismatch.
                        if (WorldAccess.getChunkIfInMemory(w, ChunkUtil.indexChunk(cx, cz)) == null) continue;
                        restorePendingInLoadedChunk(w, ce.getValue(), true);
                    } catch (Exception ignored) {}
                }
                continue;
            }
            World world = worlds.get(wname);
            if (world == null) continue;
            try {
                if (WorldAccess.getChunkIfInMemory(world, ChunkUtil.indexChunk(cx, cz)) == null) continue; // not loaded
                restorePendingInLoadedChunk(world, ce.getValue(), false);
            } catch (Exception ignored) {}
        }
    }

    // Copies the pending entries of a loaded chunk and restores them on the world
    // thread. With legacy set, every entry is treated as a legacy entry.
    void restorePendingInLoadedChunk(World world, Map<String, List<BlockEntry>> chunkPending, boolean legacy) {
        java.util.Map<String, List<BlockEntry>> table = new java.util.HashMap<>();
        // BlockEntry defines no equals or hashCode, so this set and the later rw.contains match by
        // object identity: only the very instances copied from this chunk's lists are treated as
        // legacy.
        java.util.Set<BlockEntry> rw = new HashSet<>();
        for (java.util.Map.Entry<String, List<BlockEntry>> ce : chunkPending.entrySet()) {
            List<BlockEntry> lst;
            // A list that cannot be copied is skipped, as is an empty one. The copy keeps later
            // changes to the index out of the queued work.
            try { lst = new ArrayList<>(ce.getValue()); } catch (Exception e) { continue; }
            if (lst.isEmpty()) continue;
            table.put(ce.getKey(), lst);
            if (legacy) rw.addAll(lst);
        }
        if (table.isEmpty()) return;
        final List<RestoreWork> works = buildRestoreWork(table, rw);
        try {
            // boot is false on this path, so a block that no longer matches is skipped but its
            // entry is kept, and lamps that are already active are not registered again.
            world.execute(() -> restoreBatchOnWorldThread(world, works, false, 0));
        } catch (Exception ignored) {}
    }

    // One queued restore.
    static final class RestoreWork {
        final String category; final BlockEntry entry; final boolean legacy;
        RestoreWork(String category, BlockEntry entry, boolean legacy) {
            this.category = category; this.entry = entry; this.legacy = legacy;
        }
    }

    // signalreset entries first; the stable sort keeps the order of the rest.
    static List<RestoreWork> buildRestoreWork(Map<String, List<BlockEntry>> table, Set<BlockEntry> rw) {
        List<Map.Entry<String, List<BlockEntry>>> ordered = new ArrayList<>(table.entrySet());
        // The key "signalreset" maps to false and every other key to true; false sorts first, so
        // signalreset entries are queued ahead. List.sort is stable, so the other categories keep
        // the table's iteration order, which for a HashMap is unspecified.
        ordered.sort((a, b) -> Boolean.compare(!"signalreset".equals(a.getKey()), !"signalreset".equals(b.getKey())));
        List<RestoreWork> out = new ArrayList<>();
        for (Map.Entry<String, List<BlockEntry>> ce : ordered) {
            for (BlockEntry entry : ce.getValue()) {
                out.add(new RestoreWork(ce.getKey(), entry, rw.contains(entry)));
            }
        }
        return out;
    }

    // Restores in batches of 100; the rest is re-queued on the world thread after 1 ms.
    void restoreBatchOnWorldThread(World world, List<RestoreWork> works, boolean boot, int start) {
        final int BATCH = 100;
        // For example, 250 works run as 0-99, 100-199 and 200-249, each batch a separate world
        // task. All batches share the works list, so it must not change in between.
        int end = Math.min(works.size(), start + BATCH);
        for (int i = start; i < end; i++) {
            RestoreWork w = works.get(i);
            try { restoreOneEntry(world, w.category, w.entry, w.legacy, boot); } catch (Exception ignored) {}
        }
        if (end < works.size()) {
            // The hop through the scheduler makes each batch its own world task instead of one
            // long task.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                try { world.execute(() -> restoreBatchOnWorldThread(world, works, boot, end)); } catch (Exception ignored) {}
            }, 1L, TimeUnit.MILLISECONDS);
        }
    }

    // Restores one persisted entry on the world thread.
    void restoreOneEntry(World world, String category, BlockEntry entry, boolean legacy, boolean boot) {
        Vector3i pos = new Vector3i(entry.x, entry.y, entry.z);
        String k = category + ":" + entry.x + "," + entry.y + "," + entry.z;
        if (activeBlocks.contains(k)) {
            // Already active: only lamps are registered again.
            if (boot) {
                if ("lamp".equals(category)) {
                    try { registerLamp(world, pos); } catch (Exception ignored) {}
                }
            }
            return;
        }
        // Returns before the key is marked active, so a later pass can retry this entry once the
        // chunk is loaded.
        if (!chunkInMemory(world, pos.x, pos.z)) return;
        CategoryData catData = persistedCategories.get(category);
        String filter = (catData != null) ? catData.blockIdContains : null;
        AutonomousBlockCallback callback = coreCallbacks.get(category);
        // match stays false when the category has no persisted data (filter null), when the block
        // type or its id is null, or when the lookup throws; each of these counts as a missing
        // block.
        boolean match = false;
        try {
            com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType bt = WorldAccess.getBlockType(world, pos);
            if (bt != null && bt.getId() != null && filter != null) {
                match = bt.getId().contains(filter);
            }
        } catch (Exception ignored) {}
        if (!match) {
            // Block is gone: drop the entry, but never a legacy one.
            if (boot && !legacy) {
                coreRemoveInternal(category, entry.x, entry.y, entry.z);
            }
            return;
        }
        if (legacy) {
            adoptLegacyEntry(category, entry, world.getName());
        }
        // Marked active before the engine hooks run; redRegister is not guarded here, so if it
        // throws, the entry still counts as restored and later passes skip it.
        activeBlocks.add(k);
        try {
            com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType bt = WorldAccess.getBlockType(world, pos);
            selfReport.ensureMarker(world, pos, bt, category);
        } catch (Exception ignored) {}
        // Counter/timer state is restored before redRegister.
        try {
            com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType rbt = WorldAccess.getBlockType(world, pos);
            String rid = (rbt != null) ? rbt.getId() : null;
            // These are substring checks, so direction variants such as BluestoneCounterEW also
            // match.
            if (rid != null && (rid.contains("BluestoneApplicator") || rid.contains("BluestoneEjector") || rid.contains("BluestoneCounter") || rid.contains("BluestoneTimer") || rid.contains("BluestoneToggle"))) {
                redEngineFor(world).adoptBootEdge(pos);
                if (rid.contains("BluestoneCounter")) restoreCounterCount(world, pos);
                if (rid.contains("BluestoneTimer") || rid.contains("BluestoneToggle")) restoreTimerRemaining(world, pos);
            }
        } catch (Exception ignored) {}
        redRegister(world, pos);
        if (callback != null) {
            try {
                callback.onBlockRestored(world, pos);
            } catch (Exception ignored) {}
        }
    }

    // True if the chunk holding the block is loaded; false on any error.
    boolean chunkInMemory(World world, int worldX, int worldZ) {
        try {
            return WorldAccess.getChunkIfInMemory(world,
                com.hypixel.hytale.math.util.ChunkUtil.indexChunkFromBlock(worldX, worldZ)) != null;
        } catch (Exception e) {
            return false;
        }
    }

    void loadDataFile() {
        try {
            if (!Files.exists(dataFilePath)) {
                // A finished .tmp without rename is taken over.
                Path tmp = dataFilePath.resolveSibling("autonomous_blocks.json.tmp");
                if (Files.exists(tmp) && tryParseDataFile(Files.readString(tmp))) {
                    Files.move(tmp, dataFilePath);
                    return;
                }
                // A .tmp that does not parse is left in place, and the registry starts empty.
                persistedCategories = new HashMap<>();
                return;
            }
            String json = Files.readString(dataFilePath);
            if (tryParseDataFile(json)) return;

            // Unreadable file: keep it as .corrupt, then try the .tmp.
            try {
                // REPLACE_EXISTING keeps only the latest unreadable file as .corrupt. The
                // unreadable data file itself stays in place until the next save replaces it.
                Files.copy(dataFilePath, dataFilePath.resolveSibling("autonomous_blocks.json.corrupt"),
                    StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {}
            Path tmp = dataFilePath.resolveSibling("autonomous_blocks.json.tmp");
            if (Files.exists(tmp) && tryParseDataFile(Files.readString(tmp))) {
                System.out.println("[FenmenexBluestone] WARNING: autonomous_blocks.json was unreadable"
                    + " \u2014 recovered from .tmp; the broken file was kept as"
                    + " autonomous_blocks.json.corrupt");
                return;
            }
            System.out.println("[FenmenexBluestone] WARNING: autonomous_blocks.json is unreadable"
                + " \u2014 starting with an empty device registry; the broken file was kept as"
                + " autonomous_blocks.json.corrupt");
            persistedCategories = new HashMap<>();
        } catch (Exception e) {
            // Any read or move error also falls back to an empty registry.
            persistedCategories = new HashMap<>();
        }
    }

    // Parses the registry JSON. Returns false (and leaves persistedCategories
    // unchanged) if it cannot be parsed or is null.
    boolean tryParseDataFile(String json) {
        try {
            Type t = new TypeToken<Map<String, CategoryData>>(){}.getType();
            Map<String, CategoryData> parsed = gson.fromJson(json, t);
            // A JSON null yields no map and counts as unreadable.
            if (parsed == null) return false;
            persistedCategories = parsed;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    void loadConfig() {
        BluestoneConfig c = new BluestoneConfig();
        try {
            if (Files.exists(configFilePath)) {
                // Missing keys keep their defaults. A value that cannot be read as a boolean ends
                // the reading: fields read before it keep their value, the rest keep defaults, and
                // saveConfig then writes that result back.
                JsonObject obj = gson.fromJson(Files.readString(configFilePath), JsonObject.class);
                if (obj != null && obj.has("applicatorToolDurability")) {
                    c.applicatorToolDurability = obj.get("applicatorToolDurability").getAsBoolean();
                }
                if (obj != null && obj.has("benchRecipeEnabled")) {
                    c.benchRecipeEnabled = obj.get("benchRecipeEnabled").getAsBoolean();
                }
            }
        } catch (Exception ignored) {}
        config = c;
        // The file is always rewritten: unknown keys are dropped and _benchRecipeEnabled is
        // written out as its explanation text.
        saveConfig(); // normalize + document the file
    }

    void saveConfig() {
        try {
            Path parent = configFilePath.getParent();
            if (parent != null && !Files.exists(parent)) Files.createDirectories(parent);
            Files.writeString(configFilePath, gson.toJson(config));
        } catch (Exception ignored) {}
    }

    // Bench-recipe pack: an asset pack written beside the plugin file. Enabled:
    // written and registered. Disabled: unregistered and its files deleted.
    void applyBenchRecipePack() {
        final String id = "de.fenmenex:FenmenexBluestoneRecipes";
        final String version = "1.0.0";
        try {
            Path packDir = getFile().getParent().resolve("FenmenexBluestoneRecipes");
            AssetModule assets = AssetModule.get();
            if (config.benchRecipeEnabled) {
                Files.createDirectories(packDir.resolve("Server/Item/Recipes/FenmenexBluestone"));
                Files.createDirectories(packDir.resolve("Common"));
                Files.writeString(packDir.resolve("manifest.json"),
                    "{\"Group\":\"de.glymera\",\"Name\":\"GlymeraBluestoneRecipes\","
                    + "\"Version\":\"" + version + "\",\"ServerVersion\":\"*\"}");
                JsonObject recipe = new JsonObject();
                JsonArray input = new JsonArray();
                JsonObject wood = new JsonObject();
                wood.addProperty("ResourceTypeId", "Wood_Trunk");
                wood.addProperty("Quantity", 6);
                input.add(wood);
                JsonObject rock = new JsonObject();
                rock.addProperty("ResourceTypeId", "Rock");
                rock.addProperty("Quantity", 4);
                input.add(rock);
                JsonObject essence = new JsonObject();
                essence.addProperty("ItemId", "Ingredient_Life_Essence_Concentrated");
                essence.addProperty("Quantity", 3);
                input.add(essence);
                recipe.add("Input", input);
                JsonObject primary = new JsonObject();
                primary.addProperty("ItemId", "FenmenexBluestoneBench");
                primary.addProperty("Quantity", 1);
                recipe.add("PrimaryOutput", primary);
                // Output mirrors PrimaryOutput.
                JsonArray output = new JsonArray();
                // A separate copy, so Output and PrimaryOutput are independent JSON objects.
                output.add(primary.deepCopy());
                recipe.add("Output", output);
                JsonObject bench = new JsonObject();
                bench.addProperty("Id", "Workbench");
                bench.addProperty("Type", "Crafting");
                JsonArray cats = new JsonArray();
                cats.add("Workbench_Crafting");
                bench.add("Categories", cats);
                JsonArray benches = new JsonArray();
                benches.add(bench);
                recipe.add("BenchRequirement", benches);
                recipe.addProperty("TimeSeconds", 3.0f);
                recipe.addProperty("KnowledgeRequired", false);
                Files.writeString(packDir.resolve("Server/Item/Recipes/FenmenexBluestone/FenmenexBluestoneBench.json"),
                    gson.toJson(recipe));
                // Registration happens only when no pack with this id exists, so a repeated call
                // just rewrites the files.
                if (assets.getAssetPack(id) == null) {
                    assets.registerPack(id, packDir, getManifest(), com.hypixel.hytale.assetstore.AssetPack.PackSource.MODS);
                }
            } else {
                // The pack is unregistered before its files are deleted.
                if (assets.getAssetPack(id) != null) {
                    assets.unregisterPack(id);
                }
                // Delete the pack directory, deepest paths first.
                if (Files.exists(packDir)) {
                    try (Stream<Path> walk = Files.walk(packDir)) {
                        // A child path sorts after its parent, so the reverse order visits each
                        // path before its parent and directories are empty by the time they are
                        // deleted. A failed delete leaves that path and its parent directories
                        // behind.
                        walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                            try { Files.delete(p); } catch (Exception ignored) {}
                        });
                    }
                }
            }
        } catch (Exception ignored) {
            // Pack write/register failing must never block the plugin itself.
        }
    }

    /**
     * Only IOException is handled here; other exceptions reach the caller and leave dirty set.
     */
    void saveDataFile() {
        try {
            Path parent = dataFilePath.getParent();
            if (parent != null && !Files.exists(parent)) Files.createDirectories(parent);
            String json = gson.toJson(persistedCategories);
            // Write to a .tmp file, sync it, then move it over the data file.
            Path tmp = dataFilePath.resolveSibling("autonomous_blocks.json.tmp");
            try (FileOutputStream out = new FileOutputStream(tmp.toFile())) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
                // Syncing before the move means the renamed file is complete even after a crash.
                // If the move never happened, loadDataFile takes over the synced .tmp.
                out.getFD().sync();
            }
            try {
                Files.move(tmp, dataFilePath,
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Fallback where atomic moves are unsupported: the file is still replaced, but not
                // atomically.
                Files.move(tmp, dataFilePath, StandardCopyOption.REPLACE_EXISTING);
            }
            // dirty is cleared only after a successful move.
            dirty = false;
            saveFailWarned = false;
        } catch (IOException e) {
            // Warn once until a save succeeds again.
            if (!saveFailWarned) {
                saveFailWarned = true;
                System.out.println("[FenmenexBluestone] WARNING: cannot save " + dataFilePath
                    + " (" + e + ") \u2014 placed devices will NOT survive a restart until this is fixed"
                    + " (check file permissions/disk space).");
            }
        }
    }

    /**
     * Rebuilds the chunk index from persistedCategories.
     */
    void rebuildPendingByChunk() {
        // Every call replaces the whole index with the current content of persistedCategories.
        pendingByChunk.clear();
        for (Map.Entry<String, CategoryData> entry : persistedCategories.entrySet()) {
            String category = entry.getKey();
            for (BlockEntry bp : entry.getValue().positions) {
                // The shift by 5 floors toward negative infinity, as chunk coordinates require: x
                // 31 gives 0, x 32 gives 1, x -1 gives -1, x -32 gives -1, and x -33 gives -2.
                String key = coreChunkKey(bp.world, bp.x >> 5, bp.z >> 5);
                // The index lists hold the same BlockEntry objects as persistedCategories, not
                // copies.
                pendingByChunk
                    .computeIfAbsent(key, k -> new ConcurrentHashMap<>())
                    .computeIfAbsent(category, k -> new ArrayList<>())
                    .add(bp);
            }
        }
    }

    Vector3i getRepeaterForwardVector(World world, Vector3i pos) {
        com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType bt = WorldAccess.getBlockType(world, pos);
        if (bt != null) {
            String id = bt.getId();
            if (id != null) {
                // Ids with these markers take a fixed direction from the id and ignore the stored
                // rotation. All other blocks use the yaw of the rotation index at pos.
                if (id.contains("BluestoneRepeaterEW")) return getDirectionVector(Rotation.TwoSeventy);
                if (id.contains("BluestoneRepeaterW")) return getDirectionVector(Rotation.Ninety);
                if (id.contains("BluestoneCounterEW")) return getDirectionVector(Rotation.TwoSeventy);
                if (id.contains("BluestoneCounterW")) return getDirectionVector(Rotation.Ninety);
                if (id.contains("BluestoneTimerEW")) return getDirectionVector(Rotation.TwoSeventy);
                if (id.contains("BluestoneTimerW")) return getDirectionVector(Rotation.Ninety);
                if (id.contains("BluestoneToggleEW")) return getDirectionVector(Rotation.TwoSeventy);
                if (id.contains("BluestoneToggleW")) return getDirectionVector(Rotation.Ninety);
            }
        }
        int rotIdx = rotationIndexAt(world, pos.x, pos.y, pos.z);
        return getDirectionVector(RotationTuple.get(rotIdx).yaw());
    }

    Vector3i getRepeaterFrontPosition(World world, Vector3i pos) {
        Vector3i forward = getRepeaterForwardVector(world, pos);
        // The front is pos plus the forward vector; for example, pos (10,64,5) with forward
        // (1,0,0) gives (11,64,5).
        return new Vector3i(pos.x + forward.x, pos.y + forward.y, pos.z + forward.z);
    }

    /**
     * Returns true if the signal position lies on the front side of the door,
     * using the yaw of the door's base block.
     */
    boolean isSignalFromFrontOfDoor(World world, Vector3i doorPos, Vector3i signalPos) {
        // For a multi-block door the base block carries the rotation; if there is no base block,
        // the door position itself is read.
        BlockPosition dBase = WorldAccess
            .getBaseBlock(world, new BlockPosition(doorPos.x, doorPos.y, doorPos.z));
        if (dBase == null) dBase = new BlockPosition(doorPos.x, doorPos.y, doorPos.z);
        int rot = rotationIndexAt(world, dBase.x, dBase.y, dBase.z);
        double rotRad = Math.toRadians(RotationTuple.get(rot).yaw().getDegrees());
        double ryE = Math.sin(rotRad), rxE = Math.cos(rotRad);
        // Offsets are taken from doorPos, not from the base block.
        double dx = signalPos.x - doorPos.x;
        double dz = signalPos.z - doorPos.z;
        // This is the dot product of the offset with (sin yaw, cos yaw); a negative result means
        // front. At yaw 0 the signal is in front when dz < 0, and at yaw 90 when dx < 0.
        return (dx * ryE + dz * rxE) < 0;
    }

}
