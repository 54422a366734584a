// Stand-in for the game server's API: pitch, yaw and roll in radians; yaw 0 looks along -z, pitch > 0 looks up.
package com.hypixel.hytale.math.vector;

public class Rotation3f {
    public static final Rotation3f IDENTITY = new Rotation3f();

    private float pitch;
    private float yaw;
    private float roll;

    public Rotation3f() {
    }

    public Rotation3f(float pitch, float yaw, float roll) {
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
    }

    public float pitch() {
        return pitch;
    }

    public float yaw() {
        return yaw;
    }

    public float roll() {
        return roll;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }
}
