// Stand-in for Minecraft's IntTag: an int value tag.
package net.minecraft.nbt;

public final class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) { this.value = value; }

    /**
     * Always new; Minecraft caches small values.
     */
    public static IntTag valueOf(int value) { return new IntTag(value); }

    @Override
    public byte getId() { return 3; }

    @Override
    public Number getAsNumber() { return value; }

    @Override
    public String toString() { return String.valueOf(value); }
}
