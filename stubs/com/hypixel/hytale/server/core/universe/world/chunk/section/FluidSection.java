// Stand-in for the game server's API: the fluids (id, level) of one section, kept per cell in the World.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class FluidSection implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, FluidSection> TYPE = new ComponentType<>();

    private final World world;
    private final int cx;
    private final int cz;
    private final int sy;

    public FluidSection(World world, int cx, int cz, int sy) {
        this.world = world;
        this.cx = cx;
        this.cz = cz;
        this.sy = sy;
    }

    public static ComponentType<ChunkStore, FluidSection> getComponentType() {
        return TYPE;
    }

    public int getFluidId(int x, int y, int z) {
        return world.getFluidId(wx(x), wy(y), wz(z));
    }

    public byte getFluidLevel(int x, int y, int z) {
        return world.getFluidLevel(wx(x), wy(y), wz(z));
    }

    public boolean setFluid(int x, int y, int z, int fluidId, byte level) {
        return world.setFluid(wx(x), wy(y), wz(z), fluidId, level);
    }

    private int wx(int x) {
        return cx * 32 + (x & 31);
    }

    private int wy(int y) {
        return sy * 32 + (y & 31);
    }

    private int wz(int z) {
        return cz * 32 + (z & 31);
    }
}
