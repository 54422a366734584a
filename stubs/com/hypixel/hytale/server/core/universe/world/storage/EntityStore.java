// Stand-in for the game server's API: a world's entity store.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.concurrent.atomic.AtomicInteger;

public class EntityStore {
    public static final ComponentRegistry<EntityStore> REGISTRY = new ComponentRegistry<>();

    private final World world;
    private final Store<EntityStore> store = new Store<>(this, REGISTRY);
    private final AtomicInteger nextNetworkId = new AtomicInteger(1);

    public EntityStore(World world) {
        this.world = world;
    }

    public Store<EntityStore> getStore() {
        return store;
    }

    public World getWorld() {
        return world;
    }

    public int takeNextNetworkId() {
        return nextNetworkId.getAndIncrement();
    }
}
