// Stand-in for the game server's API: an entity filter.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;

public interface Query<ECS> {

    boolean test(Store<ECS> store, Ref<ECS> ref);

    @SafeVarargs
    static <ECS> Query<ECS> and(Query<ECS>... queries) {
        return (store, ref) -> {
            for (Query<ECS> q : queries) {
                if (q != null && !q.test(store, ref)) return false;
            }
            return true;
        };
    }
}
