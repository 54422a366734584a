// Stand-in for the game server's API: permissions; nobody holds any here.
package com.hypixel.hytale.server.core.permissions;

import java.util.UUID;

public class PermissionsModule {
    private static final PermissionsModule INSTANCE = new PermissionsModule();

    public static PermissionsModule get() {
        return INSTANCE;
    }

    public boolean hasPermission(UUID uuid, String permission) {
        return false;
    }
}
