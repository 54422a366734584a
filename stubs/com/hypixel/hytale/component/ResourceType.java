// Stand-in for the game server's API: key of a per-store resource, created once per store by its factory.
package com.hypixel.hytale.component;

import java.util.function.Function;

public class ResourceType<ECS, T> {
    final Function<Store<ECS>, T> factory;

    public ResourceType(Function<Store<ECS>, T> factory) {
        this.factory = factory;
    }
}
