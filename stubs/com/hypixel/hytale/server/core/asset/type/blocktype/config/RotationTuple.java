// Stand-in for the game server's API: a block's rotation (yaw, pitch, roll); its index is yaw + 4*pitch + 16*roll,
// so indices 0..3 are the yaws None/Ninety/OneEighty/TwoSeventy, facing -z/-x/+z/+x.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public final class RotationTuple {
    private static final RotationTuple[] ALL = new RotationTuple[64];

    static {
        Rotation[] r = Rotation.values();
        for (int i = 0; i < ALL.length; i++) ALL[i] = new RotationTuple(i, r[i & 3], r[(i >> 2) & 3], r[(i >> 4) & 3]);
    }

    private final int index;
    private final Rotation yaw;
    private final Rotation pitch;
    private final Rotation roll;

    private RotationTuple(int index, Rotation yaw, Rotation pitch, Rotation roll) {
        this.index = index;
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
    }

    public static RotationTuple get(int index) {
        return ALL[Math.floorMod(index, ALL.length)];
    }

    // Stand-in extra: the tuple for the given rotations.
    public static RotationTuple of(Rotation yaw, Rotation pitch, Rotation roll) {
        return ALL[yaw.ordinal() + 4 * pitch.ordinal() + 16 * roll.ordinal()];
    }

    // Stand-in extra: the rotation index (the argument of get).
    public int index() {
        return index;
    }

    public Rotation yaw() {
        return yaw;
    }

    public Rotation pitch() {
        return pitch;
    }

    public Rotation roll() {
        return roll;
    }
}
