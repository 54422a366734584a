// Stand-in for the game server's API: the set of worlds.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Universe {
    private static final Universe INSTANCE = new Universe();

    private final Map<String, World> worlds = new ConcurrentHashMap<>();

    public static Universe get() {
        return INSTANCE;
    }

    public Map<String, World> getWorlds() {
        return worlds;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public World addWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public void removeWorld(String name) {
        worlds.remove(name);
    }
}
