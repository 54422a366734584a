// Stand-in for the game server's API: a world's gameplay settings.
package com.hypixel.hytale.server.core.universe.world;

public class GameplayConfig {
    private final WorldConfig worldConfig = new WorldConfig();

    public WorldConfig getWorldConfig() {
        return worldConfig;
    }
}
