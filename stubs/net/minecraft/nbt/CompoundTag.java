// Stand-in for Minecraft's CompoundTag: an NBT map from names to tags.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * An NBT compound kept in a LinkedHashMap, so keys stay in insertion order and toString writes
 * them that way. Minecraft's CompoundTag sorts the keys when it writes text.
 */
public class CompoundTag implements Tag {
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() { return 10; }

    public Tag m_128365_(String key, Tag value) { return tags.put(key, Objects.requireNonNull(value)); }

    public void m_128359_(String key, String value) { m_128365_(key, StringTag.valueOf(value)); }

    public void m_128405_(String key, int value) { m_128365_(key, IntTag.valueOf(value)); }

    public void m_128356_(String key, long value) { m_128365_(key, LongTag.valueOf(value)); }

    public void putDouble(String key, double value) { m_128365_(key, DoubleTag.valueOf(value)); }

    public void putFloat(String key, float value) { m_128365_(key, FloatTag.valueOf(value)); }

    public void putBoolean(String key, boolean value) { m_128365_(key, ByteTag.valueOf((byte) (value ? 1 : 0))); }

    public void m_128362_(String key, UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        m_128365_(key, new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public void m_128388_(String key, long[] value) { m_128365_(key, new LongArrayTag(value)); }

    public Tag get(String key) { return tags.get(key); }

    public Set<String> getAllKeys() { return tags.keySet(); }

    public boolean m_128441_(String key) { return tags.containsKey(key); }

    /** 99 matches any number tag. */
    public boolean m_128425_(String key, int typeId) {
        Tag tag = tags.get(key);
        return tag != null && (tag.getId() == typeId || typeId == 99 && tag instanceof NumericTag);
    }

    private NumericTag number(String key) {
        return m_128425_(key, 99) ? (NumericTag) tags.get(key) : IntTag.valueOf(0);
    }

    public int m_128451_(String key) { return number(key).getAsInt(); }

    public long m_128454_(String key) { return number(key).getAsLong(); }

    public double getDouble(String key) { return number(key).getAsDouble(); }

    public float getFloat(String key) { return number(key).getAsFloat(); }

    public boolean getBoolean(String key) { return number(key).getAsByte() != 0; }

    public String m_128461_(String key) { return m_128425_(key, 8) ? tags.get(key).getAsString() : ""; }

    public boolean m_128403_(String key) { return tags.get(key) instanceof IntArrayTag tag && tag.getAsIntArray().length == 4; }

    public UUID m_128342_(String key) {
        // No type or length check. A missing key, another tag type or a short array fails with a
        // plain Java exception, and extra ints are ignored. Minecraft rejects any int array whose
        // length is not 4 with IllegalArgumentException.
        int[] a = ((IntArrayTag) tags.get(key)).getAsIntArray();
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public int[] getIntArray(String key) { return tags.get(key) instanceof IntArrayTag tag ? tag.getAsIntArray() : new int[0]; }

    public long[] m_128467_(String key) { return tags.get(key) instanceof LongArrayTag tag ? tag.getAsLongArray() : new long[0]; }

    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag(); }

    public ListTag m_128437_(String key, int elementTypeId) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementTypeId)) return list;
        return new ListTag();
    }

    public boolean m_128456_() { return tags.isEmpty(); }

    public void m_128473_(String key) { tags.remove(key); }

    public CompoundTag m_128391_(CompoundTag other) {
        for (Map.Entry<String, Tag> entry : other.tags.entrySet()) {
            if (entry.getValue() instanceof CompoundTag from && tags.get(entry.getKey()) instanceof CompoundTag to) {
                to.m_128391_(from);
            } else {
                tags.put(entry.getKey(), entry.getValue().m_6426_());
            }
        }
        return this;
    }

    @Override
    public CompoundTag m_6426_() { return new CompoundTag().m_128391_(this); }

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag t && tags.equals(t.tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            if (b.length() > 1) b.append(',');
            String key = entry.getKey();
            b.append(PLAIN_KEY.matcher(key).matches() ? key : StringTag.quote(key)).append(':').append(entry.getValue());
        }
        return b.append('}').toString();
    }
}
