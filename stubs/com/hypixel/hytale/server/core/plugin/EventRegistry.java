// Stand-in for the game server's API: a plug-in's event handlers; dispatch() calls every handler of a matching class.
package com.hypixel.hytale.server.core.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Each handler joins a per-plugin list and a static list that dispatch walks, printing and
 * skipping any throwable a handler raises.
 */
public class EventRegistry {
    private static final List<Handler<?>> ALL = new CopyOnWriteArrayList<>();

    private final List<Handler<?>> mine = new CopyOnWriteArrayList<>();

    private record Handler<E>(Class<E> type, Consumer<E> consumer) {
        void call(Object event) {
            if (type.isInstance(event)) consumer.accept(type.cast(event));
        }
    }

    public <E> void register(Class<E> type, String key, Consumer<E> consumer) {
        Handler<E> h = new Handler<>(type, consumer);
        mine.add(h);
        ALL.add(h);
    }

    public static void dispatch(Object event) {
        for (Handler<?> h : ALL) {
            try {
                h.call(event);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    void clear() {
        ALL.removeAll(mine);
        mine.clear();
    }
}
