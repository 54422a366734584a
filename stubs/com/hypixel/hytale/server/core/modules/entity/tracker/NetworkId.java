// Stand-in for the game server's API: an entity's network id (a placeholder).
package com.hypixel.hytale.server.core.modules.entity.tracker;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class NetworkId implements Component<EntityStore> {
    private static final ComponentType<EntityStore, NetworkId> TYPE = new ComponentType<>();

    public NetworkId(int id) {
    }

    public static ComponentType<EntityStore, NetworkId> getComponentType() {
        return TYPE;
    }
}
