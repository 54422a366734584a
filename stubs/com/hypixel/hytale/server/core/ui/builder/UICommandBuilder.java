// Stand-in for the game server's API: records the page commands (append, set, clear) in order.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.Message;
import java.util.ArrayList;
import java.util.List;

public class UICommandBuilder {
    /** One recorded command: op is "append", "set" or "clear"; value is the .ui path or the set value. */
    public record Command(String op, String selector, String value) {
    }

    private final List<Command> commands = new ArrayList<>();

    public UICommandBuilder append(String uiPath) {
        commands.add(new Command("append", null, uiPath));
        return this;
    }

    public UICommandBuilder append(String selector, String uiPath) {
        commands.add(new Command("append", selector, uiPath));
        return this;
    }

    public UICommandBuilder set(String selector, String value) {
        commands.add(new Command("set", selector, value));
        return this;
    }

    public UICommandBuilder set(String selector, boolean value) {
        return set(selector, String.valueOf(value));
    }

    public UICommandBuilder set(String selector, int value) {
        return set(selector, String.valueOf(value));
    }

    public UICommandBuilder set(String selector, Message value) {
        return set(selector, String.valueOf(value));
    }

    public UICommandBuilder clear(String selector) {
        commands.add(new Command("clear", selector, null));
        return this;
    }

    /** Stand-in extra: the recorded commands. */
    public List<Command> getCommands() {
        return commands;
    }
}
