// Stand-in for the game server's API: a player's builder selection, known here only by its prefab id.
package com.hypixel.hytale.server.core.prefab.selection.standard;

public class BlockSelection {
    private final int prefabId;

    public BlockSelection(int prefabId) {
        this.prefabId = prefabId;
    }

    public int getPrefabId() {
        return prefabId;
    }
}
