// Stand-in for the game server's API: the container action a slot filter is asked about.
package com.hypixel.hytale.server.core.inventory.container.filter;

public enum FilterActionType {
    ADD,
    REMOVE
}
