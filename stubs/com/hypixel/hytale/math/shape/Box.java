// Stand-in for the game server's API: an axis-aligned box given by its two corners.
package com.hypixel.hytale.math.shape;

import org.joml.Vector3d;

public class Box {
    public final Vector3d min;
    public final Vector3d max;

    public Box(Vector3d min, Vector3d max) {
        this.min = min;
        this.max = max;
    }

    public Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this(new Vector3d(minX, minY, minZ), new Vector3d(maxX, maxY, maxZ));
    }
}
