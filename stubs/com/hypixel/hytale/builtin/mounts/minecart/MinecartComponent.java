// Stand-in for the game server's API: marks an entity as a minecart of the given item.
package com.hypixel.hytale.builtin.mounts.minecart;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class MinecartComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, MinecartComponent> TYPE = new ComponentType<>();

    public MinecartComponent(String itemId) {
    }

    public static ComponentType<EntityStore, MinecartComponent> getComponentType() {
        return TYPE;
    }
}
