// Stand-in for the game server's API: the "run last" dependency set (empty here; systems run in registration order).
package com.hypixel.hytale.component.dependency;

import java.util.Set;

public final class RootDependency {
    private RootDependency() {
    }

    public static <ECS> Set<Dependency<ECS>> lastSet() {
        return Set.of();
    }
}
