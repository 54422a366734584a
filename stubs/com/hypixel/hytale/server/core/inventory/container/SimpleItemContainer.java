// Stand-in for the game server's API: an item container with a fixed number of slots.
package com.hypixel.hytale.server.core.inventory.container;

public class SimpleItemContainer extends ItemContainer {
    public SimpleItemContainer(short capacity) {
        super(capacity);
    }
}
