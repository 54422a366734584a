// Stand-in for the game server's API: the mounts plug-in, here only the minecart component type.
package com.hypixel.hytale.builtin.mounts;

import com.hypixel.hytale.builtin.mounts.minecart.MinecartComponent;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class MountPlugin {
    private static final MountPlugin INSTANCE = new MountPlugin();

    public static MountPlugin getInstance() {
        return INSTANCE;
    }

    public ComponentType<EntityStore, MinecartComponent> getMinecartComponentType() {
        return MinecartComponent.getComponentType();
    }
}
