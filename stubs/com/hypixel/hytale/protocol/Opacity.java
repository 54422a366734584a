// Stand-in for the game server's API: whether a block lets light through.
package com.hypixel.hytale.protocol;

public enum Opacity {
    Solid,
    Transparent
}
