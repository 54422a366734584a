// Stand-in for the game server's API: world rules; block gathering is allowed.
package com.hypixel.hytale.server.core.universe.world;

public class WorldConfig {

    public boolean isBlockGatheringAllowed() {
        return true;
    }
}
