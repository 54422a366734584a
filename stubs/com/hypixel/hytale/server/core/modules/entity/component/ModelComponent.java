// Stand-in for the game server's API: an entity's model (a placeholder, nothing is rendered).
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class ModelComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, ModelComponent> TYPE = new ComponentType<>();

    public ModelComponent(Model model) {
    }

    public static ComponentType<EntityStore, ModelComponent> getComponentType() {
        return TYPE;
    }
}
