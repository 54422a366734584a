// Stand-in for the game server's API: a quarter-turn rotation.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public enum Rotation {
    None(0),
    Ninety(90),
    OneEighty(180),
    TwoSeventy(270);

    private final int degrees;

    Rotation(int degrees) {
        this.degrees = degrees;
    }

    public int getDegrees() {
        return degrees;
    }
}
