// Stand-in for the game server's API: a registered asset pack (only its id and folder; nothing is loaded from it).
package com.hypixel.hytale.assetstore;

import java.nio.file.Path;

public class AssetPack {
    public enum PackSource { MODS }

    private final String id;
    private final Path root;

    public AssetPack(String id, Path root) {
        this.id = id;
        this.root = root;
    }

    public String getId() {
        return id;
    }

    public Path getRoot() {
        return root;
    }
}
