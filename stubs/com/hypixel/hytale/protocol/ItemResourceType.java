// Stand-in for the game server's API: a resource category an item belongs to (recipes may ask for "any item of it").
package com.hypixel.hytale.protocol;

public class ItemResourceType {
    public String id;

    public ItemResourceType(String id) {
        this.id = id;
    }
}
