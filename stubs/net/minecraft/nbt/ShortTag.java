// Stand-in for Minecraft's ShortTag: a short value tag.
package net.minecraft.nbt;

public final class ShortTag extends NumericTag {
    private final short value;

    private ShortTag(short value) { this.value = value; }

    /**
     * Allocates each time, while Minecraft reuses cached tags for small values.
     */
    public static ShortTag valueOf(short value) { return new ShortTag(value); }

    @Override
    public byte getId() { return 2; }

    @Override
    public Number getAsNumber() { return value; }

    @Override
    public String toString() { return value + "s"; }
}
