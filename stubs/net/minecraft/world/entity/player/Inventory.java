// Stand-in for Minecraft's Inventory: a player's 36 item slots.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));

    /** Fills matching stacks up to their max, then empty slots; shrinks the given stack by what it took. */
    public boolean m_36054_(ItemStack stack) {
        int before = stack.m_41613_();
        for (ItemStack slot : items) {
            if (stack.m_41619_()) break;
            if (!slot.m_41619_() && slot.isSameItemSameTags(stack)) {
                int moved = Math.min(stack.m_41613_(), slot.m_41741_() - slot.m_41613_());
                if (moved > 0) {
                    slot.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int index = 0; index < items.size() && !stack.m_41619_(); index++) {
            if (items.get(index).m_41619_()) {
                items.set(index, stack.m_41620_(Math.min(stack.m_41613_(), stack.m_41741_())));
            }
        }
        return stack.m_41613_() < before;
    }

    public List<ItemStack> getItems() {
        return items;
    }
}
