// Stand-in for the game server's API: the bench a recipe needs, and (stand-in extra) the lowest bench tier.
package com.hypixel.hytale.protocol;

public class BenchRequirement {
    public String id;
    public BenchType type;
    public int requiredTierLevel;

    public BenchRequirement(String id, BenchType type, int requiredTierLevel) {
        this.id = id;
        this.type = type;
        this.requiredTierLevel = requiredTierLevel;
    }
}
