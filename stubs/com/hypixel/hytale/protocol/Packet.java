// Stand-in for the game server's API: a packet sent to a player's client (the stand-in only records it).
package com.hypixel.hytale.protocol;

public interface Packet {
}
