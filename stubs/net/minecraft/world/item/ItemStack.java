// Stand-in for Minecraft's ItemStack: a count of an item with optional NBT.
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((ItemLike) null, 0);
    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    /**
     * This stub gives the stored item even when the count is zero or below, and null for EMPTY,
     * unlike Minecraft, which gives the air item for any empty stack.
     */
    public Item getItem() {
        return item;
    }

    public int m_41613_() {
        return count;
    }

    public boolean m_41619_() {
        return item == null || count <= 0;
    }

    public int m_41741_() {
        return item == null ? 64 : item.getMaxStackSize();
    }

    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, count);
        ItemStack split = new ItemStack(item, taken);
        split.tag = tag == null ? null : tag.m_6426_();
        count -= taken;
        return split;
    }

    public void m_41751_(CompoundTag tag) {
        this.tag = tag;
    }

    public CompoundTag getTag() {
        return tag;
    }

    public void grow(int amount) {
        count += amount;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    public boolean isSameItemSameTags(ItemStack other) {
        return item == other.item && Objects.equals(tag, other.tag);
    }

    @Override
    public String toString() {
        return m_41619_() ? "empty" : count + " " + ForgeRegistries.ITEMS.getKey(item) + (tag == null ? "" : tag.toString());
    }
}
