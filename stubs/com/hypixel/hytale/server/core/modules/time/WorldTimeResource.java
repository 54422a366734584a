// Stand-in for the game server's API: a world's time; game time is real time, sunlight is set by the console.
package com.hypixel.hytale.server.core.modules.time;

import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.time.Instant;

public class WorldTimeResource {
    private static final ResourceType<EntityStore, WorldTimeResource> TYPE =
        new ResourceType<>(store -> new WorldTimeResource());

    private volatile double sunlightFactor = 1.0;

    public static ResourceType<EntityStore, WorldTimeResource> getResourceType() {
        return TYPE;
    }

    public Instant getGameTime() {
        return Instant.now();
    }

    public double getSunlightFactor() {
        return sunlightFactor;
    }

    // Stand-in extra: 0.0 (night) to 1.0 (full day).
    public void setSunlightFactor(double sunlightFactor) {
        this.sunlightFactor = sunlightFactor;
    }
}
