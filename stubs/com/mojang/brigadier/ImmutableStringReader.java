// Stand-in for brigadier's ImmutableStringReader: read access to a command line being parsed.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();

    int getRemainingLength();

    String getRemaining();

    boolean canRead();

    char peek();
}
