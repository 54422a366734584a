// Stand-in for the game server's API: whether a block fills its cell (Solid) or not (Empty: air, plants, thin parts).
package com.hypixel.hytale.protocol;

public enum BlockMaterial {
    Empty,
    Solid
}
