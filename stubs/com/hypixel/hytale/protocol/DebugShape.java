// Stand-in for the game server's API: the shape of a debug drawing.
package com.hypixel.hytale.protocol;

public enum DebugShape {
    Cube
}
