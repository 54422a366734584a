// Stand-in for the game server's API: the unit look direction for a yaw and pitch (radians).
package com.hypixel.hytale.math.vector;

import org.joml.Vector3d;

public final class Vector3dUtil {
    private Vector3dUtil() {
    }

    /** Yaw 0 gives -z, yaw pi/2 gives -x; pitch pi/2 gives +y. */
    public static Vector3d setYawPitch(float yaw, float pitch, Vector3d out) {
        double h = Math.cos(pitch);
        return out.set(-Math.sin(yaw) * h, Math.sin(pitch), -Math.cos(yaw) * h);
    }
}
