// Stand-in for Minecraft's ListTag: an NBT list whose elements share one type.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    /** The id of the elements' type, 0 while the list is empty. */
    public int getElementType() { return type; }

    public CompoundTag getCompound(int index) {
        return list.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    /** 0 when that element is not a number. */
    public double getDouble(int index) {
        // Any number tag converts and a bad index throws. Minecraft gives 0 for a bad index or a
        // non-DoubleTag element.
        return list.get(index) instanceof NumericTag tag ? tag.getAsDouble() : 0;
    }

    public float getFloat(int index) {
        return list.get(index) instanceof NumericTag tag ? tag.getAsFloat() : 0;
    }

    private Tag check(Tag tag, boolean replacing) {
        // With one element, set may change the list's type; Minecraft refuses another type once
        // the list holds anything.
        if (list.size() > (replacing ? 1 : 0) && tag.getId() != type) {
            throw new UnsupportedOperationException("Can't insert tag type " + tag.getId() + " into a list of " + type);
        }
        type = tag.getId();
        return tag;
    }

    @Override
    public Tag get(int index) { return list.get(index); }

    @Override
    public int size() { return list.size(); }

    @Override
    public Tag set(int index, Tag tag) { return list.set(index, check(tag, true)); }

    @Override
    public void add(int index, Tag tag) { list.add(index, check(tag, false)); }

    @Override
    public Tag remove(int index) {
        Tag removed = list.remove(index);
        if (list.isEmpty()) type = 0;
        return removed;
    }

    @Override
    public byte getId() { return 9; }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag tag : list) copy.add(tag.m_6426_());
        return copy;
    }

    @Override
    public String toString() {
        return list.stream().map(Tag::toString).collect(Collectors.joining(",", "[", "]"));
    }
}
