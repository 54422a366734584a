// Stand-in for the game server's API: a reference to a live entity of one store.
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Ref<ECS> {
    final Store<ECS> store;
    final int index;
    final Map<ComponentType<ECS, ?>, Object> components = new ConcurrentHashMap<>();
    volatile boolean valid = true;

    Ref(Store<ECS> store, int index) {
        this.store = store;
        this.index = index;
    }

    /** The entity's number within its store (1, 2, ... in order of addition). */
    public int getIndex() {
        return index;
    }

    public boolean isValid() {
        return valid;
    }

    public Store<ECS> getStore() {
        return store;
    }
}
