// Stand-in for the game server's API: a store resource answering "what is near here".
package com.hypixel.hytale.component.spatial;

import com.hypixel.hytale.component.Ref;
import java.util.ArrayList;
import java.util.List;

public class SpatialResource<T, ECS> {
    private static final ThreadLocal<List<Ref<?>>> REFERENCE_LIST = ThreadLocal.withInitial(ArrayList::new);

    private final SpatialStructure<T> structure;

    public SpatialResource(SpatialStructure<T> structure) {
        this.structure = structure;
    }

    public SpatialStructure<T> getSpatialStructure() {
        return structure;
    }

    // The same list for every call on a thread, emptied on each call.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <ECS> List<Ref<ECS>> getThreadLocalReferenceList() {
        List list = REFERENCE_LIST.get();
        list.clear();
        return list;
    }
}
