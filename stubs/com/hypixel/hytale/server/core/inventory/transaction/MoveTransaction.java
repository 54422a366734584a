// Stand-in for the game server's API: the result of moving items from a slot into another container.
package com.hypixel.hytale.server.core.inventory.transaction;

public record MoveTransaction<T>(boolean succeeded) {
}
