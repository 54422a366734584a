// Stand-in for the game server's API: an entity's velocity (nothing moves entities by it here).
package com.hypixel.hytale.server.core.modules.physics.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Velocity implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Velocity> TYPE = new ComponentType<>();

    public static ComponentType<EntityStore, Velocity> getComponentType() {
        return TYPE;
    }

    public void setZero() {
    }
}
