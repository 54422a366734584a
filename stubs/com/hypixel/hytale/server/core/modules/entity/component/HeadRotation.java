// Stand-in for the game server's API: where an entity's head looks.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Keeps the given rotation unchanged and hands back that same object.
 */
public class HeadRotation implements Component<EntityStore> {
    private static final ComponentType<EntityStore, HeadRotation> TYPE = new ComponentType<>();

    private final Rotation3f rotation;

    public HeadRotation(Rotation3f rotation) {
        this.rotation = rotation;
    }

    public static ComponentType<EntityStore, HeadRotation> getComponentType() {
        return TYPE;
    }

    public Rotation3f getRotation() {
        return rotation;
    }
}
