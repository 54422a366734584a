// Stand-in for the game server's API: why an entity was removed.
package com.hypixel.hytale.component;

public enum RemoveReason {
    REMOVE, UNLOAD
}
