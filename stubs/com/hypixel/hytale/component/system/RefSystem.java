// Stand-in for the game server's API: told (with the live ref) when a matching entity is added or removed.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;

public abstract class RefSystem<ECS> implements ISystem<ECS> {

    public abstract Query<ECS> getQuery();

    public abstract void onEntityAdded(Ref<ECS> ref, AddReason reason, Store<ECS> store, CommandBuffer<ECS> commandBuffer);

    public abstract void onEntityRemove(Ref<ECS> ref, RemoveReason reason, Store<ECS> store, CommandBuffer<ECS> commandBuffer);
}
