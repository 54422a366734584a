// Stand-in for the game server's API: a block's rotation; its index is yaw + 4*pitch + 16*roll (roll is not kept
// here), so indices 0..3 are the yaws None/Ninety/OneEighty/TwoSeventy, facing -z/-x/+z/+x.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public final class RotationTuple {
    private static final RotationTuple[] ALL = new RotationTuple[64];

    static {
        Rotation[] r = Rotation.values();
        for (int i = 0; i < ALL.length; i++) ALL[i] = new RotationTuple(r[i & 3], r[(i >> 2) & 3]);
    }

    private final Rotation yaw;
    private final Rotation pitch;

    private RotationTuple(Rotation yaw, Rotation pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public static RotationTuple get(int index) {
        return ALL[Math.floorMod(index, ALL.length)];
    }

    public Rotation yaw() {
        return yaw;
    }

    public Rotation pitch() {
        return pitch;
    }
}
