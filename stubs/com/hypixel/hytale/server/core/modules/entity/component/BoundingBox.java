// Stand-in for the game server's API: an entity's box relative to its position.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Holds the given box as is; getBoundingBox returns that same instance.
 */
public class BoundingBox implements Component<EntityStore> {
    private static final ComponentType<EntityStore, BoundingBox> TYPE = new ComponentType<>();

    private final Box box;

    public BoundingBox(Box box) {
        this.box = box;
    }

    public static ComponentType<EntityStore, BoundingBox> getComponentType() {
        return TYPE;
    }

    public Box getBoundingBox() {
        return box;
    }
}
