// Stand-in for the game server's API: a plug-in's view of a store type's registry, dropped when the plug-in unloads.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.system.ISystem;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StoreRegistry<ECS> {
    private final ComponentRegistry<ECS> registry;
    private static final Map<String, ComponentType<?, ?>> COMPONENT_TYPES = new ConcurrentHashMap<>();
    private static final Map<String, BuilderCodec<?>> CODECS = new ConcurrentHashMap<>();
    private final List<ISystem<ECS>> systems = new CopyOnWriteArrayList<>();

    StoreRegistry(ComponentRegistry<ECS> registry) {
        this.registry = registry;
    }

    public void registerSystem(ISystem<ECS> system) {
        systems.add(system);
        registry.registerSystem(system);
    }

    /** One type per id: blocks saved with a component come back under it when the plug-in registers it again. */
    @SuppressWarnings("unchecked")
    public <T> ComponentType<ECS, T> registerComponent(Class<T> type, String id, BuilderCodec<T> codec) {
        CODECS.put(id, codec);
        return (ComponentType<ECS, T>) COMPONENT_TYPES.computeIfAbsent(id, k -> new ComponentType<>());
    }

    // Stand-in extra (for block data that declares components by id): puts a new component of the registered id, its
    // fields unset, into the holder; an id no plug-in has registered is left out.
    @SuppressWarnings("unchecked")
    public static <ECS> void putNewComponent(Holder<ECS> holder, String id) {
        BuilderCodec<Object> codec = (BuilderCodec<Object>) CODECS.get(id);
        if (codec != null) holder.putComponent((ComponentType<ECS, Object>) COMPONENT_TYPES.get(id), codec.decode(Map.of()));
    }

    void clear() {
        for (ISystem<ECS> s : systems) registry.unregisterSystem(s);
        systems.clear();
    }
}
