// Stand-in for the game server's API: an entity store (refs with components, resources) that runs its type's systems.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.HolderSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.component.system.WorldEventSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

public class Store<ECS> {
    private final ECS externalData;
    private final ComponentRegistry<ECS> registry;
    private final Set<Ref<ECS>> refs = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Map<ResourceType<ECS, ?>, Object> resources = new ConcurrentHashMap<>();
    private final AtomicInteger nextIndex = new AtomicInteger(1);

    public Store(ECS externalData, ComponentRegistry<ECS> registry) {
        this.externalData = externalData;
        this.registry = registry;
    }

    public ECS getExternalData() {
        return externalData;
    }

    @SuppressWarnings("unchecked")
    public <T> T getResource(ResourceType<ECS, T> type) {
        return (T) resources.computeIfAbsent(type, t -> type.factory.apply(this));
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        return ref == null || type == null ? null : (T) ref.components.get(type);
    }

    public <T> void addComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        if (ref.valid && type != null && component != null) ref.components.put(type, component);
    }

    /** Returns the component, or null when the entity lacks it (component classes are not known here). */
    public <T> T ensureAndGetComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        return getComponent(ref, type);
    }

    public Ref<ECS> addEntity(Holder<ECS> holder, AddReason reason) {
        Ref<ECS> ref = new Ref<>(this, nextIndex.getAndIncrement());
        holder.components.forEach((type, component) -> {
            if (type != null && component != null) ref.components.put(type, component);
        });
        refs.add(ref);
        CommandBuffer<ECS> cb = new CommandBuffer<>(this);
        for (ISystem<ECS> s : registry.getSystems()) {
            try {
                if (s instanceof HolderSystem<ECS> hs && matches(hs.getQuery(), ref)) hs.onEntityAdd(holder, reason, this);
                if (s instanceof RefSystem<ECS> rs && matches(rs.getQuery(), ref)) rs.onEntityAdded(ref, reason, this, cb);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return ref;
    }

    public void addEntities(Holder<ECS>[] holders, AddReason reason) {
        for (Holder<ECS> h : holders) addEntity(h, reason);
    }

    public void removeEntity(Ref<ECS> ref, RemoveReason reason) {
        if (ref == null || !ref.valid || ref.store != this) return;
        Holder<ECS> holder = new Holder<>();
        holder.components.putAll(ref.components);
        CommandBuffer<ECS> cb = new CommandBuffer<>(this);
        for (ISystem<ECS> s : registry.getSystems()) {
            try {
                if (s instanceof RefSystem<ECS> rs && matches(rs.getQuery(), ref)) rs.onEntityRemove(ref, reason, this, cb);
                if (s instanceof HolderSystem<ECS> hs && matches(hs.getQuery(), ref)) hs.onEntityRemoved(holder, reason, this);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        ref.valid = false;
        refs.remove(ref);
    }

    /** A holder with copies of the entity's components, as a copy of the entity would carry (stand-in extra). */
    public Holder<ECS> copyToHolder(Ref<ECS> ref) {
        Holder<ECS> holder = new Holder<>();
        holder.components.putAll(ref.components);
        return holder.clone();
    }

    /** A snapshot of the live refs the query matches. */
    public List<Ref<ECS>> getRefs(Query<ECS> query) {
        List<Ref<ECS>> all;
        synchronized (refs) {
            all = new ArrayList<>(refs);
        }
        all.removeIf(r -> !matches(query, r));
        return all;
    }

    public void forEachChunk(Query<ECS> query, BiConsumer<ArchetypeChunk<ECS>, CommandBuffer<ECS>> consumer) {
        List<Ref<ECS>> matching = getRefs(query);
        if (!matching.isEmpty()) consumer.accept(new ArchetypeChunk<>(matching), new CommandBuffer<>(this));
    }

    /** Hands an ECS event fired at one entity to every matching EntityEventSystem of this store type. */
    @SuppressWarnings("unchecked")
    public void invoke(Ref<ECS> ref, Object event) {
        ArchetypeChunk<ECS> chunk = new ArchetypeChunk<>(List.of(ref));
        CommandBuffer<ECS> cb = new CommandBuffer<>(this);
        for (ISystem<ECS> s : registry.getSystems()) {
            if (s instanceof EntityEventSystem<ECS, ?> es && es.getEventType().isInstance(event) && matches(es.getQuery(), ref)) {
                try {
                    ((EntityEventSystem<ECS, Object>) es).handle(0, chunk, this, cb, event);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /** Hands a store-wide event to every WorldEventSystem of this store type whose event class matches. */
    @SuppressWarnings("unchecked")
    public void invokeWorldEvent(Object event) {
        CommandBuffer<ECS> cb = new CommandBuffer<>(this);
        for (ISystem<ECS> s : registry.getSystems()) {
            if (s instanceof WorldEventSystem<ECS, ?> ws && ws.getEventType().isInstance(event)) {
                try {
                    ((WorldEventSystem<ECS, Object>) ws).handle(this, cb, event);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    private boolean matches(Query<ECS> query, Ref<ECS> ref) {
        return ref.valid && (query == null || query.test(this, ref));
    }
}
