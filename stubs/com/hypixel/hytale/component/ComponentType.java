// Stand-in for the game server's API: identity key of a component class; as a query, entities having it.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

public class ComponentType<ECS, T> implements Query<ECS> {

    @Override
    public boolean test(Store<ECS> store, Ref<ECS> ref) {
        return ref != null && ref.components.containsKey(this);
    }
}
