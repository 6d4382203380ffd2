// Stand-in for Minecraft's FloatTag: a float value tag.
package net.minecraft.nbt;

public final class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) { this.value = value; }

    /**
     * Always new; Minecraft shares one zero tag.
     */
    public static FloatTag valueOf(float value) { return new FloatTag(value); }

    @Override
    public byte getId() { return 5; }

    @Override
    public Number getAsNumber() { return value; }

    @Override
    public String toString() { return value + "f"; }
}
