// Stand-in for the game server's API: a plug-in's manifest (inert here).
package com.hypixel.hytale.server.core.plugin;

public class PluginManifest {
}
