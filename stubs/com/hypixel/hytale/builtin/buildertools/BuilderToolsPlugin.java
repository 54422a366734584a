// Stand-in for the game server's API: builder tools, holding only each player's selection.
package com.hypixel.hytale.builtin.buildertools;

import com.hypixel.hytale.server.core.prefab.selection.standard.BlockSelection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BuilderToolsPlugin {
    private static final BuilderToolsPlugin INSTANCE = new BuilderToolsPlugin();

    // Read by reflection by the plug-in.
    private final Map<UUID, BuilderState> builderStates = new ConcurrentHashMap<>();

    public static BuilderToolsPlugin get() {
        return INSTANCE;
    }

    // Stand-in extra: gives the player a selection holding the prefab with this id.
    public void setSelectionPrefabId(UUID player, int prefabId) {
        builderStates.computeIfAbsent(player, uuid -> new BuilderState()).selection = new BlockSelection(prefabId);
    }

    public static class BuilderState {
        private BlockSelection selection;

        public BlockSelection getSelection() {
            return selection;
        }
    }
}
