// Stand-in for the game server's API: the saved model reference of an entity (a placeholder).
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class PersistentModel implements Component<EntityStore> {
    private static final ComponentType<EntityStore, PersistentModel> TYPE = new ComponentType<>();

    // Takes whatever Model.toReference() returns.
    public PersistentModel(Object reference) {
    }

    public static ComponentType<EntityStore, PersistentModel> getComponentType() {
        return TYPE;
    }
}
