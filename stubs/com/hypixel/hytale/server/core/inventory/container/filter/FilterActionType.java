// Stand-in for the game server's API: the container action a slot filter is asked about (only adds are filtered here).
package com.hypixel.hytale.server.core.inventory.container.filter;

public enum FilterActionType {
    ADD
}
