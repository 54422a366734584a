// Stand-in for the game server's API: named sets of blocks; the stand-in defines none.
package com.hypixel.hytale.server.core.modules.blockset;

public class BlockSetModule {
    private static final BlockSetModule INSTANCE = new BlockSetModule();

    public static BlockSetModule getInstance() {
        return INSTANCE;
    }

    public boolean blockInSet(int setIndex, String blockId) {
        return false;
    }
}
