// Stand-in for the game server's API: an axis-aligned box given by its two corners.
package com.hypixel.hytale.math.shape;

import org.joml.Vector3d;

public class Box {
    public final Vector3d min;
    public final Vector3d max;

    public Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        min = new Vector3d(minX, minY, minZ);
        max = new Vector3d(maxX, maxY, maxZ);
    }
}
