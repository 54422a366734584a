// Stand-in for the game server's API: opens a player's custom page and keeps the open one.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class PageManager {
    private volatile InteractiveCustomUIPage<?> currentPage;

    /** Builds the page; it opens only when every .ui file it appends is on the class path. */
    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder ev = new UIEventBuilder();
        try {
            page.build(ref, cmd, ev, store);
        } catch (RuntimeException e) {
            System.out.println("[page] " + page.name() + " not opened: build failed: " + e);
            throw e;
        }
        String missing = page.loadFiles(cmd);
        if (missing != null) {
            System.out.println("[page] " + page.name() + " not opened: " + missing + " is not on the class path");
            return;
        }
        InteractiveCustomUIPage<?> old = currentPage;
        if (old != null && old != page) old.onDismiss(ref, store);
        page.record(cmd, ev);
        currentPage = page;
        System.out.println("[page] opened " + page.name());
    }

    /** Stand-in extra: the open page, or null. */
    public InteractiveCustomUIPage<?> getCurrentPage() {
        return currentPage;
    }
}
