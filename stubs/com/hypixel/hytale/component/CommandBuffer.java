// Stand-in for the game server's API: the buffer handed to systems; here it reads the store directly.
package com.hypixel.hytale.component;

public class CommandBuffer<ECS> {
    private final Store<ECS> store;

    CommandBuffer(Store<ECS> store) {
        this.store = store;
    }

    public ECS getExternalData() {
        return store.getExternalData();
    }

    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        return store.getComponent(ref, type);
    }
}
