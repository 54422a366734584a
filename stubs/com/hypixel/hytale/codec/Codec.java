// Stand-in for the game server's API: a value codec; here it only decodes a value from its text form.
package com.hypixel.hytale.codec;

public interface Codec<T> {
    Codec<String> STRING = s -> s;
    Codec<Float> FLOAT = Float::valueOf;

    T decode(String text);
}
