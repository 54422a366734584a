// Stand-in for the game server's API: a crafting bench's block component (tier level, open windows).
package com.hypixel.hytale.builtin.crafting.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import java.util.Map;
import java.util.UUID;

public class BenchBlock implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, BenchBlock> TYPE = new ComponentType<>();

    private final int tierLevel;

    public BenchBlock(int tierLevel) {
        this.tierLevel = tierLevel;
    }

    public static ComponentType<ChunkStore, BenchBlock> getComponentType() {
        return TYPE;
    }

    public int getTierLevel() {
        return tierLevel;
    }

    /** Players who have the bench open; the stand-in opens no windows. */
    public Map<UUID, Object> getWindows() {
        return Map.of();
    }
}
