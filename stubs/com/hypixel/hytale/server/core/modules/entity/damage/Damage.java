// Stand-in for the game server's API: a cancellable damage event on an entity.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Damage {
    private final Source source;
    private boolean cancelled;

    public Damage(Source source, float amount) {
        this.source = source;
    }

    public Source getSource() {
        return source;
    }

    /** Nothing reads the amount here. */
    public void setAmount(float amount) {
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    // Where the damage comes from; the plain one stands for the environment.
    public static class Source {
    }

    public static class EntitySource extends Source {
        private final Ref<EntityStore> ref;

        public EntitySource(Ref<EntityStore> ref) {
            this.ref = ref;
        }

        public Ref<EntityStore> getRef() {
            return ref;
        }
    }
}
