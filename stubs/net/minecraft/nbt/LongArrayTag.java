// Stand-in for Minecraft's LongArrayTag: a long[] tag.
package net.minecraft.nbt;

import java.util.Arrays;

public final class LongArrayTag implements Tag {
    private final long[] value;

    public LongArrayTag(long[] value) { this.value = value; }

    public long[] getAsLongArray() { return value; }

    @Override
    public byte getId() { return 12; }

    @Override
    public Tag m_6426_() { return new LongArrayTag(value.clone()); }

    @Override
    public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(value, t.value); }

    @Override
    public int hashCode() { return Arrays.hashCode(value); }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[L;");
        for (int i = 0; i < value.length; i++) b.append(i == 0 ? "" : ",").append(value[i]).append("L");
        return b.append(']').toString();
    }
}
