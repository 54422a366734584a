// Stand-in for the game server's API: a packet asking the client to draw a debug shape (nothing is drawn).
package com.hypixel.hytale.protocol.packets.player;

import com.hypixel.hytale.protocol.DebugShape;
import com.hypixel.hytale.protocol.Packet;
import org.joml.Vector3f;

public class DisplayDebug implements Packet {
    public final DebugShape shape;
    public final float[] matrix;
    public final Vector3f color;
    public final float time;
    public final byte flags;
    public final Object frustum;
    public final float opacity;

    public DisplayDebug(DebugShape shape, float[] matrix, Vector3f color, float time, byte flags, Object frustum,
                        float opacity) {
        this.shape = shape;
        this.matrix = matrix;
        this.color = color;
        this.time = time;
        this.flags = flags;
        this.frustum = frustum;
        this.opacity = opacity;
    }
}
