// Stand-in for the game server's API: spatial queries, answered by scanning current positions.
package com.hypixel.hytale.component.spatial;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import org.joml.Vector3d;

public class SpatialStructure<T> {
    private final Supplier<List<T>> items;
    private final Function<T, Vector3d> position;

    // items: the candidates now; position: an item's current position, or null to skip it.
    public SpatialStructure(Supplier<List<T>> items, Function<T, Vector3d> position) {
        this.items = items;
        this.position = position;
    }

    public void collect(Vector3d center, double radius, List<T> out) {
        for (T item : items.get()) {
            Vector3d p = position.apply(item);
            if (p != null && p.distance(center) <= radius) {
                out.add(item);
            }
        }
    }

    public void collectBox(Vector3d min, Vector3d max, List<T> out) {
        for (T item : items.get()) {
            Vector3d p = position.apply(item);
            if (p != null && p.x >= min.x && p.x <= max.x && p.y >= min.y && p.y <= max.y
                    && p.z >= min.z && p.z <= max.z) {
                out.add(item);
            }
        }
    }
}
