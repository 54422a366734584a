// Stand-in for the game server's API: base class of a plug-in, with its lifecycle and registries.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;

/**
 * Lifecycle hooks are empty; getFile names a fixed jar beside the data folder, or inside it when
 * there is no parent; the registries are package-visible so PluginLoader.unload can clear them.
 */
public abstract class JavaPlugin {
    private final Path dataDirectory;
    final StoreRegistry<EntityStore> entityStoreRegistry = new StoreRegistry<>(EntityStore.REGISTRY);
    final StoreRegistry<ChunkStore> chunkStoreRegistry = new StoreRegistry<>(ChunkStore.REGISTRY);
    final EventRegistry eventRegistry = new EventRegistry();
    private final PluginManifest manifest = new PluginManifest();

    public JavaPlugin(JavaPluginInit init) {
        this.dataDirectory = init.dataDirectory;
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }

    public Path getFile() {
        Path parent = dataDirectory.toAbsolutePath().getParent();
        return (parent != null ? parent : dataDirectory).resolve("FenmenexBluestone.jar");
    }

    public PluginManifest getManifest() {
        return manifest;
    }

    public StoreRegistry<EntityStore> getEntityStoreRegistry() {
        return entityStoreRegistry;
    }

    public StoreRegistry<ChunkStore> getChunkStoreRegistry() {
        return chunkStoreRegistry;
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }
}
