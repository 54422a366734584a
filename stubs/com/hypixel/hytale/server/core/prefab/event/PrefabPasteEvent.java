// Stand-in for the game server's API: the world event fired at the start and the end of a prefab paste.
package com.hypixel.hytale.server.core.prefab.event;

public class PrefabPasteEvent {
    private final int prefabId;
    private final boolean pasteStart;

    public PrefabPasteEvent(int prefabId, boolean pasteStart) {
        this.prefabId = prefabId;
        this.pasteStart = pasteStart;
    }

    public int getPrefabId() {
        return prefabId;
    }

    public boolean isPasteStart() {
        return pasteStart;
    }
}
