// Stand-in for Minecraft's StringTag: a text value tag.
package net.minecraft.nbt;

public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) { this.value = value; }

    public static StringTag valueOf(String value) { return new StringTag(value); }

    @Override
    public byte getId() { return 8; }

    @Override
    public Tag m_6426_() { return this; }

    @Override
    public String getAsString() { return value; }

    @Override
    public boolean equals(Object o) { return o instanceof StringTag t && value.equals(t.value); }

    @Override
    public int hashCode() { return value.hashCode(); }

    @Override
    public String toString() { return quote(value); }

    static String quote(String text) {
        // Always uses double quotes, while Minecraft switches to single quotes when a double quote
        // comes first in the text.
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
