// Stand-in for the game server's API: a bag of components for an entity not (yet) in a store.
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;

public class Holder<ECS> {
    final Map<ComponentType<ECS, ?>, Object> components = new LinkedHashMap<>();

    public <T> void putComponent(ComponentType<ECS, T> type, T component) {
        components.put(type, component);
    }

    public <T> void addComponent(ComponentType<ECS, T> type, T component) {
        components.put(type, component);
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(ComponentType<ECS, T> type) {
        return (T) components.get(type);
    }

    /** Copies the component map; a component with a public clone() is cloned, any other is shared. */
    @Override
    public Holder<ECS> clone() {
        Holder<ECS> copy = new Holder<>();
        for (Map.Entry<ComponentType<ECS, ?>, Object> e : components.entrySet()) {
            copy.components.put(e.getKey(), copyOf(e.getValue()));
        }
        return copy;
    }

    private static Object copyOf(Object component) {
        try {
            return component.getClass().getMethod("clone").invoke(component);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return component;
        }
    }
}
