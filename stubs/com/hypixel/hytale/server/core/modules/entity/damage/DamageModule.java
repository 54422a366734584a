// Stand-in for the game server's API: the damage module; it has no system groups here.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class DamageModule {
    private static final DamageModule INSTANCE = new DamageModule();

    public static DamageModule get() {
        return INSTANCE;
    }

    public SystemGroup<EntityStore> getFilterDamageGroup() {
        return null;
    }
}
