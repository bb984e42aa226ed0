// Stand-in for Brigadier (com.mojang.brigadier.ImmutableStringReader): read-only view of a StringReader.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();

    default boolean canRead() {
        return getCursor() < getString().length();
    }
}
