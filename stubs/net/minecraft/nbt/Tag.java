// Stand-in for Minecraft's Tag: one value of an NBT tree.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_COMPOUND = 10;

    /** Type ids: 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 7 byte[], 8 string, 9 list, 10 compound, 11 int[], 12 long[]. */
    byte getId();

    Tag m_6426_();

    /** The SNBT text, or the raw text of a string tag. */
    default String getAsString() {
        return toString();
    }
}
