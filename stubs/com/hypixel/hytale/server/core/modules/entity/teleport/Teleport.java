// Stand-in for the game server's API: a teleport request; nothing applies it here (inert).
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;

/**
 * createForPlayer ignores its position and rotation and gives an empty request.
 */
public class Teleport implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Teleport> TYPE = new ComponentType<>();

    public static ComponentType<EntityStore, Teleport> getComponentType() {
        return TYPE;
    }

    public static Teleport createForPlayer(Vector3d position, Rotation3f rotation) {
        return new Teleport();
    }
}
