// Stand-in for the game server's API: a batch of entities handed to systems and forEachChunk.
package com.hypixel.hytale.component;

import java.util.List;

public class ArchetypeChunk<ECS> {
    private final List<Ref<ECS>> refs;

    ArchetypeChunk(List<Ref<ECS>> refs) {
        this.refs = refs;
    }

    public int size() {
        return refs.size();
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(int index, ComponentType<ECS, T> type) {
        return type == null ? null : (T) refs.get(index).components.get(type);
    }

    public Ref<ECS> getReferenceTo(int index) {
        return refs.get(index);
    }
}
