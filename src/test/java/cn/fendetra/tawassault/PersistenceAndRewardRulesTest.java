/*
 * Tests how AssaultInstance and AssaultSavedData are saved and loaded, and how
 * AssaultRewards.grant delivers rewards. The persistence cases work on tags alone. The reward
 * cases need a TestServer level to place dropped items and find online players. Definitions are
 * parsed inline under x:a with one zombie wave, and rewards go through the same parser as
 * completion_rewards.
 */
package cn.fendetra.tawassault;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistenceAndRewardRulesTest {
    /**
     * more is inserted before waves, so it must end with its own comma.
     */
    static AssaultDefinition definition(String more) {
        return AssaultDefinition.parse(new ResourceLocation("x:a"), JsonParser.parseString(
                ("{" + more + "'waves':[{'entries':[{'entity':'minecraft:zombie'}]}]}").replace('\'', '"')).getAsJsonObject());
    }

    static void grant(TestServer t, BlockPos center, List<UUID> participants, String rewards) {
        // The reward list is parsed as completion_rewards and granted with the level's own random.
        AssaultRewards.grant(t.level, center, participants, definition("'completion_rewards':" + rewards + ",").completionRewards(), t.level.f_46441_);
    }

    static List<String> drops(TestServer t) {
        // Lists every dropped stack as text with its position, in the level's entity order, which
        // the expected lists follow.
        return t.level.getEntities().stream().filter(e -> e instanceof ItemEntity)
                .map(e -> ((ItemEntity) e).getItem() + " at " + e.m_20185_() + " " + e.m_20186_() + " " + e.m_20189_()).toList();
    }

    static AssaultInstance running() {
        // Every setter gets a distinct value and each collection one element, so any field lost on
        // save or load changes the round-tripped tag.
        AssaultInstance instance = AssaultInstance.create(definition("'range':77,"), Level.OVERWORLD, new BlockPos(5, 64, -9));
        instance.phase(AssaultInstance.Phase.ACTIVE);
        instance.waveIndex(1);
        instance.assaultStartGameTime(11);
        instance.assaultEndGameTime(12);
        instance.phaseEndGameTime(13);
        instance.spawnGround(new BlockPos(40, 70, 3));
        instance.initialRaiderCount(14);
        instance.lastStandWave(1);
        instance.noPlayerSince(15);
        instance.nextRetargetTick(16);
        instance.nextGlowTick(17);
        instance.nextCohesionTick(18);
        instance.nextChunkUpdateTick(19);
        instance.raiders().add(UUID.randomUUID());
        instance.participants().add(UUID.randomUUID());
        instance.forcedChunks().addAll(List.of(3L, -4L));
        return instance;
    }

    @Test
    void savedInstanceLoadsBackWithEveryField() {
        CompoundTag saved = running().save();
        AssaultInstance loaded = AssaultInstance.load(saved);
        // Comparing the re-saved tag covers every field at once. The definition is rebuilt from
        // the copy stored with the instance, which keeps range 77.
        assertEquals(saved, loaded.save());
        assertEquals(77, loaded.definition().range());
        assertEquals(new BlockPos(40, 70, 3), loaded.spawnGround());
        // An instance whose spawnGround was never set loads with null.
        assertNull(AssaultInstance.load(AssaultInstance.create(definition(""), Level.OVERWORLD, new BlockPos(0, 64, 0)).save()).spawnGround());
        ListTag raiders = saved.m_128437_("Raiders", 10);
        // The duplicated raider entry and the repeated chunk key collapse on load, to one raider
        // and two chunk keys.
        raiders.add(raiders.get(0).m_6426_());
        saved.m_128388_("ForcedChunks", new long[] {3L, 3L, -4L});
        AssaultInstance collapsed = AssaultInstance.load(saved);
        assertEquals(1, collapsed.raiders().size());
        assertEquals(Set.of(3L, -4L), collapsed.forcedChunks());
    }

    @Test
    void savedDataDropsUnreadableAssaultsAndFillsMissingState() {
        CompoundTag good = running().save();
        CompoundTag badJson = running().save();
        badJson.m_128359_("DefinitionJson", "{\"waves\":[]}");
        CompoundTag badDimension = running().save();
        badDimension.m_128359_("Dimension", "Not A Dimension");
        CompoundTag odd = running().save();
        odd.m_128359_("Phase", "LOOTING");
        odd.m_128473_("LastStandWave");
        ListTag list = new ListTag();
        // Entries that fail to load are skipped rather than aborting the load. The one with
        // invalid definition JSON and the one with an unreadable dimension vanish, and the rest
        // keep their list order.
        list.addAll(List.of(badJson, good, badDimension, odd));
        CompoundTag root = new CompoundTag();
        root.m_128365_("Assaults", list);
        AssaultSavedData data = AssaultSavedData.load(root);
        assertEquals(List.of(good.m_128342_("Id"), odd.m_128342_("Id")), List.copyOf(data.instances().keySet()));
        AssaultInstance loaded = data.instances().get(odd.m_128342_("Id"));
        // An unknown phase name falls back to PREPARING, and a missing LastStandWave falls back to
        // -1.
        assertEquals(AssaultInstance.Phase.PREPARING, loaded.phase());
        assertEquals(-1, loaded.lastStandWave());
    }

    @Test
    void participantsGetSplitStacksWithTheirNbtAndOverflowDropsAtThePlayer(@TempDir Path dir) {
        try (TestServer t = TestServer.start(dir)) {
            ServerPlayer player = t.join("P", 20, 30, false);
            // Thirty-four filled slots leave two free ones, which take the 100 diamonds as 64 and
            // 36. All 20 ender pearls then drop at the player as 16 and 4, keeping their nbt, and
            // the random offline participant gets nothing.
            for (int slot = 0; slot < 34; slot++) player.m_150109_().getItems().set(slot, new ItemStack(Items.IRON_SWORD, 1));
            grant(t, new BlockPos(0, 64, 0), List.of(UUID.randomUUID(), player.m_20148_()),
                    "[{'item':'minecraft:diamond','count':100},{'item':'minecraft:ender_pearl','count':20,'nbt':{'k':1}}]");
            assertEquals(100, WaveJobsTest.count(player, Items.DIAMOND));
            assertEquals(List.of("16 minecraft:ender_pearl{k:1} at 20.0 65.5 30.0", "4 minecraft:ender_pearl{k:1} at 20.0 65.5 30.0"), drops(t));
        }
    }

    @Test
    void centreDeliveryLootTablesAndNoOnlineParticipant(@TempDir Path dir) {
        try (TestServer t = TestServer.start(dir, "x/loot_tables/t.json",
                "{\"pools\":[{\"rolls\":1,\"entries\":[{\"type\":\"minecraft:item\",\"name\":\"minecraft:ender_pearl\"}]}]}")) {
            ServerPlayer player = t.join("P", 0, 0, false);
            BlockPos center = new BlockPos(10, 64, -3);
            // CENTER drops the diamonds at the centre block offset by 0.5, 1 and 0.5. The loot
            // table rolled three times gives three ender pearls, and an item entry naming a
            // missing table still gives its two emeralds.
            grant(t, center, List.of(player.m_20148_()), "[{'item':'minecraft:diamond','count':100,'delivery':'CENTER'},"
                    + "{'loot_table':'x:t','rolls':3},{'item':'minecraft:emerald','count':2,'loot_table':'x:none'}]");
            assertEquals(3, WaveJobsTest.count(player, Items.ENDER_PEARL));
            assertEquals(2, WaveJobsTest.count(player, Items.EMERALD));
            // With no participant online, a participant reward also drops at the centre.
            grant(t, center, List.of(UUID.randomUUID()), "[{'item':'minecraft:emerald'}]");
            assertEquals(List.of("64 minecraft:diamond at 10.5 65.0 -2.5", "36 minecraft:diamond at 10.5 65.0 -2.5",
                    "1 minecraft:emerald at 10.5 65.0 -2.5"), drops(t));
        }
    }
}
