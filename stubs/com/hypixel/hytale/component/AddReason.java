// Stand-in for the game server's API: why an entity was added.
package com.hypixel.hytale.component;

public enum AddReason {
    SPAWN, LOAD
}
