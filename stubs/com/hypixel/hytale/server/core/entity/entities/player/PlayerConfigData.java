// Stand-in for the game server's API: a player's saved data; here only the recipes the player knows.
package com.hypixel.hytale.server.core.entity.entities.player;

import java.util.HashSet;
import java.util.Set;

public class PlayerConfigData {
    private final Set<String> knownRecipes = new HashSet<>();

    public Set<String> getKnownRecipes() {
        return knownRecipes;
    }
}
