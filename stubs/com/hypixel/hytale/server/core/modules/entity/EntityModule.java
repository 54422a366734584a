// Stand-in for the game server's API: the spatial lookups over entity positions.
package com.hypixel.hytale.server.core.modules.entity;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.spatial.SpatialStructure;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Each spatial resource type builds, per store, a lookup that lists the matching refs and reads
 * each one's current TransformComponent position, or null without one; the player lookup also
 * requires PlayerRef.
 */
public class EntityModule {
    private static final EntityModule INSTANCE = new EntityModule();

    private final ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> entitySpatial =
        new ResourceType<>(store -> spatialOver(store, TransformComponent.getComponentType()));
    private final ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> playerSpatial =
        new ResourceType<>(store -> spatialOver(store,
            Query.<EntityStore>and(PlayerRef.getComponentType(), TransformComponent.getComponentType())));

    public static EntityModule get() {
        return INSTANCE;
    }

    public ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> getPlayerSpatialResourceType() {
        return playerSpatial;
    }

    public ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> getEntitySpatialResourceType() {
        return entitySpatial;
    }

    // Each lookup reads the matching entities and their current positions from the store.
    private static SpatialResource<Ref<EntityStore>, EntityStore> spatialOver(Store<EntityStore> store, Query<EntityStore> query) {
        return new SpatialResource<>(new SpatialStructure<Ref<EntityStore>>(
            () -> store.getRefs(query),
            ref -> {
                TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
                return transform != null ? transform.getPosition() : null;
            }));
    }
}
