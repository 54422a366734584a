// Stand-in for the game server's API: translations; the stand-in has none, so every lookup gives null.
package com.hypixel.hytale.server.core.modules.i18n;

public class I18nModule {
    private static final I18nModule INSTANCE = new I18nModule();

    public static I18nModule get() {
        return INSTANCE;
    }

    public String getMessage(String language, String key) {
        return null;
    }
}
