// Stand-in for the game server's API: only the empty archetype, a query matching every entity.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

public class Archetype<ECS> implements Query<ECS> {
    private static final Archetype<?> EMPTY = new Archetype<>();

    @SuppressWarnings("unchecked")
    public static <ECS> Archetype<ECS> empty() {
        return (Archetype<ECS>) EMPTY;
    }

    @Override
    public boolean test(Store<ECS> store, Ref<ECS> ref) {
        return true;
    }
}
