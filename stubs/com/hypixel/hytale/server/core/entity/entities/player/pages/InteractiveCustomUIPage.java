// Stand-in for the game server's API: a custom page; records its layout, values and bindings, and takes events back.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class InteractiveCustomUIPage<T> {
    /** The game's own page file; it ships with the game, so no file is looked up for it. */
    private static final String GAME_FILE = "Pages/BasicTextButton.ui";
    private static final Pattern ID = Pattern.compile("#([A-Za-z_][A-Za-z0-9_]*)");

    private final BuilderCodec<T> eventDataCodec;
    private final Set<String> loadedFiles = new HashSet<>();
    private final Set<String> declared = new HashSet<>();
    private final Set<String> warned = new HashSet<>();
    private final Map<String, Integer> layout = new LinkedHashMap<>();
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, EventData> bindings = new LinkedHashMap<>();

    public InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> eventDataCodec) {
        this.eventDataCodec = eventDataCodec;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder ev, Store<EntityStore> store);

    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data) {
    }

    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
    }

    protected void sendUpdate(UICommandBuilder cmd, UIEventBuilder ev, boolean clear) {
        String missing = loadFiles(cmd);
        if (missing != null) System.out.println("[page] " + name() + ": update appends " + missing + ", which is not on the class path");
        record(cmd, ev);
    }

    /** Stand-in extra: the page as it stands: appended files, current non-empty values, and bindings. */
    public synchronized String describe() {
        StringBuilder sb = new StringBuilder("page " + name() + "\nlayout:\n");
        layout.forEach((k, n) -> sb.append("  ").append(k).append(n > 1 ? " x" + n : "").append('\n'));
        sb.append("values:\n");
        values.forEach((k, v) -> {
            if (v != null && !v.isEmpty()) sb.append("  ").append(k).append(" = ").append(v).append('\n');
        });
        sb.append("bindings:\n");
        bindings.forEach((k, v) -> sb.append("  ").append(k).append(" ").append(v).append('\n'));
        return sb.toString();
    }

    /**
     * Stand-in extra: the player acts on an element. Sends the data bound to it, where a "@Key" bound to
     * "#Element.Property" carries that property's current value (a given @Key sets the property first, as moving
     * a slider does), plus the given values; the page's codec decodes the data.
     */
    public void click(Ref<EntityStore> ref, Store<EntityStore> store, String selector, Map<String, String> given) {
        Map<String, String> data = new LinkedHashMap<>();
        synchronized (this) {
            EventData bound = null;
            for (Map.Entry<String, EventData> b : bindings.entrySet()) {
                if (b.getKey().substring(b.getKey().indexOf(' ') + 1).equals(selector)) bound = b.getValue();
            }
            if (bound == null) throw new IllegalArgumentException("nothing bound to " + selector);
            bound.getValues().forEach((k, v) -> {
                boolean isRef = k.startsWith("@") && v != null && v.startsWith("#");
                if (isRef && given.containsKey(k)) values.put(v, given.get(k));
                data.put(k, isRef ? values.get(v) : v);
            });
        }
        data.putAll(given);
        handleDataEvent(ref, store, eventDataCodec.decode(data));
    }

    String name() {
        return getClass().getSimpleName();
    }

    /** Loads each appended .ui file once from the class path; returns the first missing resource, or null. */
    synchronized String loadFiles(UICommandBuilder cmd) {
        for (UICommandBuilder.Command c : cmd.getCommands()) {
            if (!c.op().equals("append") || c.value().equals(GAME_FILE) || loadedFiles.contains(c.value())) continue;
            String resource = "/Common/UI/Custom/" + c.value();
            try (InputStream in = getClass().getResourceAsStream(resource)) {
                if (in == null) return resource;
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    Matcher m = ID.matcher(line.replaceAll("//.*", ""));
                    while (m.find()) declared.add(m.group(1));
                }
                loadedFiles.add(c.value());
            } catch (IOException e) {
                return resource;
            }
        }
        return null;
    }

    /** Applies commands and bindings to the page; a clear drops the children of that element. */
    synchronized void record(UICommandBuilder cmd, UIEventBuilder ev) {
        for (UICommandBuilder.Command c : cmd.getCommands()) {
            String sel = c.selector();
            check(sel);
            switch (c.op()) {
                case "append" -> layout.merge(sel == null ? c.value() : sel + " <- " + c.value(), 1, Integer::sum);
                case "set" -> values.put(sel, c.value());
                default -> {
                    layout.keySet().removeIf(k -> k.startsWith(sel + " <- "));
                    values.keySet().removeIf(k -> k.startsWith(sel + "["));
                    bindings.keySet().removeIf(k -> k.contains(" " + sel + "["));
                }
            }
        }
        if (ev == null) return;
        for (UIEventBuilder.Binding b : ev.getBindings()) {
            check(b.selector());
            bindings.put(b.type() + " " + b.selector(), b.data());
        }
    }

    private void check(String selector) {
        if (selector == null) return;
        Matcher m = ID.matcher(selector);
        while (m.find()) {
            if (!declared.contains(m.group(1)) && warned.add(m.group(1))) {
                System.out.println("[page] warning: " + name() + " uses #" + m.group(1) + ", which no loaded .ui file declares");
            }
        }
    }
}
