// Stand-in for the game server's API: a packet asking the client to draw a debug shape (nothing is drawn).
package com.hypixel.hytale.protocol.packets.player;

import com.hypixel.hytale.protocol.DebugShape;
import com.hypixel.hytale.protocol.Packet;
import org.joml.Vector3f;

public class DisplayDebug implements Packet {
    public DisplayDebug(DebugShape shape, float[] matrix, Vector3f color, float time, byte flags, Object frustum,
                        float opacity) {
    }
}
