// Stand-in for the game server's API: a block's bench settings (kind, bench id and, as a stand-in extra, its tier).
package com.hypixel.hytale.server.core.asset.type.blocktype.config.bench;

import com.hypixel.hytale.protocol.BenchType;

public class Bench {
    private final BenchType type;
    private final String id;
    private final int tierLevel;

    public Bench(BenchType type, String id, int tierLevel) {
        this.type = type;
        this.id = id;
        this.tierLevel = tierLevel;
    }

    public BenchType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public int getTierLevel() {
        return tierLevel;
    }
}
