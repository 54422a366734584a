// Stand-in for the game server's API: records the page's event bindings.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import java.util.ArrayList;
import java.util.List;

public class UIEventBuilder {
    /** One recorded binding. */
    public record Binding(CustomUIEventBindingType type, String selector, EventData data) {
    }

    private final List<Binding> bindings = new ArrayList<>();

    public UIEventBuilder addEventBinding(CustomUIEventBindingType type, String selector, EventData data,
                                          boolean locksInterface) {
        bindings.add(new Binding(type, selector, data));
        return this;
    }

    /** Stand-in extra: the recorded bindings. */
    public List<Binding> getBindings() {
        return bindings;
    }
}
