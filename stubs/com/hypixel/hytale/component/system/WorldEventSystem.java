// Stand-in for the game server's API: a system handed every store-wide event of one class.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;

public abstract class WorldEventSystem<ECS, E> implements ISystem<ECS> {
    private final Class<E> eventType;

    protected WorldEventSystem(Class<E> eventType) {
        this.eventType = eventType;
    }

    public Class<E> getEventType() {
        return eventType;
    }

    public abstract void handle(Store<ECS> store, CommandBuffer<ECS> commandBuffer, E event);
}
