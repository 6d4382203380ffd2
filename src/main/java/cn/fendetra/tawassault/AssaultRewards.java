/*
 * Hands out an assault's rewards. Each reward becomes a list of item stacks, built from a registry
 * item with a sampled count and from repeated rolls of a loot table. The stacks are split to the
 * item's max stack size, then either given to online participants or dropped at the assault
 * center. grant drives the flow, createStacks builds the stacks, and give and drop deliver them.
 */
package cn.fendetra.tawassault;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootDataId;
import net.minecraft.world.level.storage.loot.LootDataType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class AssaultRewards {
    private AssaultRewards() {
    }

    public static void grant(ServerLevel level, BlockPos center, List<UUID> participantIds,
            List<AssaultDefinition.Reward> rewards, RandomSource random) {
        // An empty reward list returns before any player lookup.
        if (rewards.isEmpty()) {
            return;
        }
        List<ServerPlayer> players = new ArrayList<>();
        // Participant ids that don't resolve to a player on the server are skipped. A duplicated
        // id adds that player twice, which doubles their chance of receiving each stack.
        for (UUID playerId : participantIds) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
            if (player != null) {
                players.add(player);
            }
        }
        for (AssaultDefinition.Reward reward : rewards) {
            List<ItemStack> stacks = createStacks(level, center, reward, random);
            // Stacks go to random online participants; with none online they drop at the center
            if (reward.delivery() != AssaultDefinition.Delivery.CENTER && !players.isEmpty()) {
                for (ItemStack stack : stacks) {
                    // Each stack picks its player independently, so one player can receive several
                    // or all stacks of a reward.
                    ServerPlayer player = players.get(random.m_188503_(players.size()));
                    give(player, stack);
                }
            } else {
                for (ItemStack stack : stacks) {
                    drop(level, center, stack);
                }
            }
        }
    }

    /**
     * A reward with both an item and a loot table puts both results into one list. An item id for
     * which the registry returns null adds nothing.
     */
    private static List<ItemStack> createStacks(ServerLevel level, BlockPos center, AssaultDefinition.Reward reward,
            RandomSource random) {
        List<ItemStack> stacks = new ArrayList<>();
        if (reward.item() != null) {
            Item item = ForgeRegistries.ITEMS.getValue(reward.item());
            if (item != null) {
                // The count is sampled once per reward. For example, a sampled 100 of an item that
                // stacks to 64 becomes stacks of 64 and 36 in addSplitStacks.
                ItemStack stack = new ItemStack(item, reward.count().sample(random));
                if (!reward.nbt().m_128456_()) {
                    stack.m_41751_(reward.nbt().m_6426_());
                }
                addSplitStacks(stacks, stack);
            }
        }
        if (reward.lootTable() != null) {
            LootTable table = level.m_7654_().m_278653_()
                    .m_278667_(new LootDataId<>(LootDataType.f_278413_, reward.lootTable()));
            // Loot generation is skipped when the lookup returns null or the LootTable constant
            // compared against here.
            if (table != null && table != LootTable.f_79105_) {
                LootParams.Builder builder = new LootParams.Builder(level)
                        .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(center));
                LootParams params = builder.m_287235_(LootContextParamSets.f_81411_);
                // The table is rolled rolls() times with the same parameters, so a rolls value of
                // zero or below adds nothing from the table.
                for (int i = 0; i < reward.rolls(); i++) {
                    for (ItemStack generated : table.m_287195_(params)) {
                        addSplitStacks(stacks, generated);
                    }
                }
            }
        }
        return stacks;
    }

    // Splits an oversized stack into stacks no larger than the item's max stack size
    private static void addSplitStacks(List<ItemStack> destination, ItemStack source) {
        // Math.max makes every split take at least one item, so the source always shrinks and the
        // loop ends.
        int stackSize = Math.max(1, source.m_41741_());
        while (!source.m_41619_()) {
            destination.add(source.m_41620_(Math.min(stackSize, source.m_41613_())));
        }
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        // Whatever the inventory insert leaves in the stack goes to the second player call, which
        // runs only when something remains.
        player.m_150109_().m_36054_(stack);
        if (!stack.m_41619_()) {
            player.m_36176_(stack, false);
        }
    }

    private static void drop(ServerLevel level, BlockPos center, ItemStack stack) {
        // The item appears at the horizontal middle of the center block, one block above its base.
        ItemEntity itemEntity = new ItemEntity(level, center.m_123341_() + 0.5, center.m_123342_() + 1.0,
                center.m_123343_() + 0.5, stack);
        itemEntity.m_32060_();
        level.m_7967_(itemEntity);
    }
}
