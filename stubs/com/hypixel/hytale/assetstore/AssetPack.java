// Stand-in for the game server's API: a registered asset pack (nothing is loaded from it).
package com.hypixel.hytale.assetstore;

public class AssetPack {
    public enum PackSource { MODS }
}
