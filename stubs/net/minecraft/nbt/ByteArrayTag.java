// Stand-in for Minecraft's ByteArrayTag: a byte[] tag.
package net.minecraft.nbt;

import java.util.Arrays;

public final class ByteArrayTag implements Tag {
    private final byte[] value;

    public ByteArrayTag(byte[] value) { this.value = value; }

    public byte[] getAsByteArray() { return value; }

    @Override
    public byte getId() { return 7; }

    @Override
    public Tag m_6426_() { return new ByteArrayTag(value.clone()); }

    @Override
    public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(value, t.value); }

    @Override
    public int hashCode() { return Arrays.hashCode(value); }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[B;");
        // Each byte ends in a lowercase b here; Minecraft writes an uppercase B after bytes in an
        // array.
        for (int i = 0; i < value.length; i++) b.append(i == 0 ? "" : ",").append(value[i]).append("b");
        return b.append(']').toString();
    }
}
