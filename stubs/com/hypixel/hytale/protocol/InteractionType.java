// Stand-in for the game server's API: the kinds of item interaction (keys of Item.getInteractions()).
package com.hypixel.hytale.protocol;

public enum InteractionType {
    Secondary
}
