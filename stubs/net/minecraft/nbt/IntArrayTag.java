// Stand-in for Minecraft's IntArrayTag: an int[] tag.
package net.minecraft.nbt;

import java.util.Arrays;

public final class IntArrayTag implements Tag {
    private final int[] value;

    public IntArrayTag(int[] value) { this.value = value; }

    public int[] getAsIntArray() { return value; }

    @Override
    public byte getId() { return 11; }

    @Override
    public Tag m_6426_() { return new IntArrayTag(value.clone()); }

    @Override
    public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(value, t.value); }

    @Override
    public int hashCode() { return Arrays.hashCode(value); }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[I;");
        for (int i = 0; i < value.length; i++) b.append(i == 0 ? "" : ",").append(value[i]);
        return b.append(']').toString();
    }
}
