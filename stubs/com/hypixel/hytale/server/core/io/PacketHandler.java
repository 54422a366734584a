// Stand-in for the game server's API: a player's connection; written packets are recorded and printed.
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.Packet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PacketHandler {
    private final String name;
    private final List<Object> packets = new CopyOnWriteArrayList<>();

    public PacketHandler(String name) {
        this.name = name;
    }

    public void writeNoCache(Packet packet) {
        packets.add(packet);
        System.out.println("[packet " + name + "] " + packet.getClass().getSimpleName());
    }

    // Stand-in extra: the packets written so far.
    public List<Object> packets() {
        return packets;
    }
}
