// Stand-in for the game server's API: a connected player; chat and packets are recorded and printed.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerRef implements Component<EntityStore> {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>();

    private final UUID uuid;
    private final String name;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final PacketHandler packetHandler;

    public PlayerRef(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
        this.packetHandler = new PacketHandler(name);
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }

    // Stand-in extra: the player's name.
    public String getName() {
        return name;
    }

    public void sendMessage(Message message) {
        String text = message.getRawText();
        messages.add(text);
        System.out.println("[chat " + name + "] " + text);
    }

    public String getLanguage() {
        return "en-US";
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }

    // Stand-in extra: the chat texts sent to this player, oldest first.
    public List<String> messages() {
        return messages;
    }

    // Stand-in extra: the packets written to this player, oldest first.
    public List<Object> packets() {
        return packetHandler.packets();
    }
}
