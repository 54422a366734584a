// Stand-in for the game server's API: the sound category of a played sound.
package com.hypixel.hytale.protocol;

public enum SoundCategory {
    SFX
}
