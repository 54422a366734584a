// Stand-in for the game server's API: told when a matching entity is added to or removed from a store.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;

public abstract class HolderSystem<ECS> implements ISystem<ECS> {

    public abstract Query<ECS> getQuery();

    public abstract void onEntityAdd(Holder<ECS> holder, AddReason reason, Store<ECS> store);

    public abstract void onEntityRemoved(Holder<ECS> holder, RemoveReason reason, Store<ECS> store);
}
