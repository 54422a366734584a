// Stand-in for the game server's API: a store type's registry (REGISTRY), holding the global system list of that type.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.ISystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ComponentRegistry<ECS> {
    private final List<ISystem<ECS>> systems = new CopyOnWriteArrayList<>();
    private final ComponentType<ECS, NonSerialized<ECS>> nonSerialized = new ComponentType<>();

    public Holder<ECS> newHolder() {
        return new Holder<>();
    }

    public ComponentType<ECS, NonSerialized<ECS>> getNonSerializedComponentType() {
        return nonSerialized;
    }

    public void registerSystem(ISystem<ECS> system) {
        systems.add(system);
    }

    public void unregisterSystem(ISystem<ECS> system) {
        systems.remove(system);
    }

    public List<ISystem<ECS>> getSystems() {
        return systems;
    }
}
