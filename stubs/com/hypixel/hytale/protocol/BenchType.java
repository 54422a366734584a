// Stand-in for the game server's API: the kinds of bench the project checks for.
package com.hypixel.hytale.protocol;

public enum BenchType {
    Crafting,
    StructuralCrafting
}
