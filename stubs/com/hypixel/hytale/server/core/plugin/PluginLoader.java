// Stand-in for the game server's API: loads a plug-in class as the server does (setup, then start) and unloads it.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public final class PluginLoader {
    private PluginLoader() {
    }

    public static JavaPlugin load(String mainClass, Path dataDir) {
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(mainClass)
                    .getConstructor(JavaPluginInit.class)
                    .newInstance(new JavaPluginInit(dataDir));
            plugin.setup();
            plugin.start();
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot load plug-in " + mainClass, e);
        }
    }

    public static void unload(JavaPlugin plugin) {
        try {
            plugin.shutdown();
        } finally {
            plugin.entityStoreRegistry.clear();
            plugin.chunkStoreRegistry.clear();
            plugin.eventRegistry.clear();
        }
    }
}
