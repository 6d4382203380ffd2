/*
 * Tests the life of an assault across its waves. This covers spawning entries, announcing waves,
 * paying rewards, victory, wave and total timeouts, the absence of players, the boss bar, and
 * resuming after a restart. server() writes each definition as x/assault/raids/<name>.json, with
 * single quotes turned into double quotes. start() runs the start command and returns the third
 * word of its first success message, which the restart test reads as the assault's UUID. list,
 * said and count read back the command output, a player's chat and a player's inventory.
 */
package cn.fendetra.tawassault;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WaveJobsTest {
    /**
     * An entry with no count. In clearedWavesPayRewardsAndTheLastEndsInVictory a wave with one
     * ZOMBIE lists raiders=1, so it spawns a single zombie.
     */
    static final String ZOMBIE = "{'entity':'minecraft:zombie'}";

    /** Pairs of definition name (x:name) and JSON written with ' for ". */
    static TestServer server(Path dir, String... namesAndJson) {
        String[] files = new String[namesAndJson.length];
        // Takes the arguments in pairs, so an odd number of arguments fails at index i + 1.
        for (int i = 0; i < files.length; i += 2) {
            files[i] = "x/assault/raids/" + namesAndJson[i] + ".json";
            // Every single quote becomes a double quote, so the JSON written this way cannot
            // contain a literal apostrophe.
            files[i + 1] = namesAndJson[i + 1].replace('\'', '"');
        }
        return TestServer.start(dir, files);
    }

    static String wave(int prepare, String more, String... entries) {
        // more must begin with a comma. For example, wave(20, ",'timeout_ticks':20", ZOMBIE) gives
        // {'prepare_ticks':20,'timeout_ticks':20,'entries':[{'entity':'minecraft:zombie'}]}.
        return "{'prepare_ticks':" + prepare + more + ",'entries':[" + String.join(",", entries) + "]}";
    }

    static String start(TestServer t, String name, int x) {
        // Throws if the command reported no success, because get(0) then has nothing to return.
        return t.console("assault start x:" + name + " " + x + " 64 0").getSuccesses().get(0).getString().split(" ")[2];
    }

    static String list(TestServer t) {
        return t.console("assault list").getSuccesses().stream().map(Component::getString).collect(Collectors.joining("\n"));
    }

    static String said(ServerPlayer player) {
        return player.getMessages().stream().map(Component::getString).collect(Collectors.joining("\n"));
    }

    static int count(ServerPlayer player, Item item) {
        // Adds m_41613_ over every inventory stack holding the item, so rewards spread across
        // several stacks are all counted.
        return player.m_150109_().getItems().stream().filter(s -> s.getItem() == item).mapToInt(ItemStack::m_41613_).sum();
    }

    @Test
    void waveSpawnsItsEntriesAndTellsPlayersAndOperators(@TempDir Path dir) {
        String zombie = "{'entity':'minecraft:zombie','count':3,'nbt':'{Health:7.0f}','attributes':{'minecraft:generic.max_health':30},"
                + "'equipment':{'mainhand':{'item':'minecraft:iron_sword','drop_chance':0.5}},'effects':[{'id':'minecraft:strength'}],'tags':['t1']}";
        try (TestServer t = server(dir,
                "a", "{'range':64,'ai':{'squad_size':2},'display':{'wave_sound':'minecraft:entity.wither.spawn'},'waves':["
                        + wave(20, "", zombie, "{'entity':'minecraft:nope','count':2}") + "," + wave(20, "", ZOMBIE) + "]}",
                "b", "{'range':64,'waves':[" + wave(20, "", "{'entity':'minecraft:nope'}", "{'entity':'minecraft:arrow'}") + "]}")) {
            ServerPlayer player = t.join("P", 0, 0, false);
            // The operator stands 1000 blocks away, yet still receives the wave message with the
            // teleport button.
            ServerPlayer operator = t.join("O", 1000, 0, true);
            String id = start(t, "a", 0);
            start(t, "b", 0);
            t.tick(20);
            // Only the three zombies count. minecraft:nope and minecraft:arrow add no raider, so
            // x:b spawns nothing.
            assertEquals(3, t.raiders().size());
            for (LivingEntity raider : t.raiders()) {
                // Health comes from the nbt value of 7.0 even though max health is raised to 30.
                assertEquals(7.0f, raider.getHealth());
                assertEquals(30.0f, raider.m_21233_());
                assertSame(Items.IRON_SWORD, raider.getItemBySlot(EquipmentSlot.MAINHAND).getItem());
                assertEquals(0.5f, ((Mob) raider).getDropChance(EquipmentSlot.MAINHAND));
                // f_19591_ is present even though the entry lists only strength.
                assertTrue(raider.getActiveEffects().keySet().containsAll(Set.of(MobEffects.STRENGTH, MobEffects.f_19591_)));
                assertTrue(raider.getTags().contains("t1"));
            }
            // With squad_size 2, the three zombies split into two squads, each holding its own
            // TawAssaultSquad value.
            assertEquals(2, t.raiders().stream().map(r -> r.getPersistentData().m_128342_("TawAssaultSquad")).distinct().count());
            assertTrue(said(player).contains("A new wave is approaching. 1/2"));
            assertTrue(t.level.getSounds().stream().anyMatch(s -> s.startsWith("sound minecraft:entity.wither.spawn")));
            assertFalse(said(player).contains("[传送到袭击小队]"));
            // The button is a sibling of the operator's first message. Its click runs the teleport
            // command with the id that start() returned.
            Component button = operator.getMessages().get(0).getSiblings().stream()
                    .filter(c -> c.getString().equals("[传送到袭击小队]")).findFirst().orElseThrow();
            assertEquals(ClickEvent.Action.RUN_COMMAND, button.getStyle().getClickEvent().getAction());
            assertEquals("/assault teleport " + id, button.getStyle().getClickEvent().getValue());
            // x:b spawned nothing: it failed
            assertTrue(said(player).contains("The assault has overrun the area."));
            assertTrue(list(t).contains("x:a active") && !list(t).contains("x:b"));
        }
    }

    @Test
    void clearedWavesPayRewardsAndTheLastEndsInVictory(@TempDir Path dir) {
        try (TestServer t = server(dir, "a", "{'range':64,'display':{'victory_sound':'minecraft:ui.toast.challenge_complete'},'waves':["
                + wave(20, ",'rewards':[{'item':'minecraft:emerald','count':3}]", ZOMBIE, ZOMBIE) + "," + wave(20, "", ZOMBIE)
                + "],'completion_rewards':[{'item':'minecraft:diamond','count':2}]}")) {
            ServerPlayer player = t.join("P", 0, 0, false);
            start(t, "a", 0);
            t.tick(20);
            // Killing both wave-1 zombies clears the wave, which pays that wave's 3 emeralds and
            // moves to preparing wave 2.
            t.killRaiders();
            t.tick(20);
            assertEquals(3, count(player, Items.EMERALD));
            assertTrue(list(t).contains("preparing wave 2/2"));
            t.tick(20);
            t.raiders().forEach(Entity::m_146870_);
            // 180 ticks after the discard, at tick 240, the raider is still listed. At 260 it is
            // gone, the last wave is won, and the 2 completion diamonds arrive.
            t.tick(180);
            // a discarded raider still counts for 10 passes
            assertTrue(list(t).contains("active wave 2/2 raiders=1"));
            assertEquals(0, count(player, Items.DIAMOND));
            t.tick(20);
            assertEquals(2, count(player, Items.DIAMOND));
            assertTrue(said(player).endsWith("The assault has been defeated."));
            assertTrue(t.level.getSounds().stream().anyMatch(s -> s.startsWith("sound minecraft:ui.toast.challenge_complete")));
            // A won assault is removed from the list.
            assertEquals("No assaults are running", list(t));
        }
    }

    @Test
    void waveTimeoutAdvancesWithSurvivorsOrFails(@TempDir Path dir) {
        String timeout = ",'timeout_ticks':20";
        try (TestServer t = server(dir,
                "a", "{'range':64,'total_timeout_ticks':200,'waves':[" + wave(20, timeout + ",'rewards':[{'item':'minecraft:emerald'}]", ZOMBIE, ZOMBIE)
                        + "," + wave(20, timeout, ZOMBIE) + "]}",
                "b", "{'range':64,'waves':[" + wave(20, timeout + ",'timeout_action':'FAIL'", ZOMBIE) + "]}")) {
            ServerPlayer player = t.join("P", 0, 0, false);
            start(t, "a", 0);
            start(t, "b", 0);
            // At tick 40 wave 1 of x:a has timed out with both zombies alive. It moves on carrying
            // raiders=2 and pays no emerald, because the wave was not cleared. x:b fails under
            // timeout_action FAIL instead, and its zombie is removed.
            t.tick(40);
            assertTrue(list(t).contains("x:a preparing wave 2/2 raiders=2"));
            assertFalse(list(t).contains("x:b"));
            assertTrue(said(player).contains("The assault has overrun the area."));
            assertEquals(2, t.raiders().size());
            assertEquals(0, count(player, Items.EMERALD));
            // the last wave timed out at tick 80 and waits for the total timer
            t.tick(140);
            // At tick 180, still short of total_timeout_ticks 200, the assault stays active with 3
            // raiders.
            assertTrue(list(t).contains("x:a active wave 2/2 raiders=3"));
        }
    }

    @Test
    void totalTimeoutFailsTheAssault(@TempDir Path dir) {
        try (TestServer t = server(dir, "a", "{'range':64,'total_timeout_ticks':200,'waves':[" + wave(20, "", ZOMBIE) + "]}")) {
            ServerPlayer player = t.join("P", 0, 0, false);
            start(t, "a", 0);
            // At tick 180 the assault is active. At 200 it ends in failure and removes its
            // raiders.
            t.tick(180);
            assertTrue(list(t).contains("x:a active"));
            t.tick(20);
            assertEquals("No assaults are running", list(t));
            assertTrue(said(player).endsWith("The assault has overrun the area."));
            assertTrue(t.raiders().isEmpty());
        }
    }

    @Test
    void noPlayerInRangeFailsTheAssault(@TempDir Path dir) {
        // prepare_ticks 600 keeps anything from spawning during the test, so only player presence
        // decides the outcome.
        try (TestServer t = server(dir, "a", "{'range':64,'no_player_timeout_ticks':100,'waves':[" + wave(600, "", ZOMBIE) + "]}")) {
            t.join("P", 0, 0, false);
            String near = start(t, "a", 0);
            String far = start(t, "a", 1000);
            // The far assault is still listed at tick 100 but gone by 120. The near one, with
            // player P 0 blocks away, stays.
            t.tick(100);
            assertTrue(list(t).contains(near) && list(t).contains(far));
            t.tick(20);
            assertTrue(list(t).contains(near) && !list(t).contains(far));
        }
    }

    @Test
    void bossBarShowsTimeWaveAndRaidersToPlayersInRange(@TempDir Path dir) {
        try (TestServer t = server(dir, "a", "{'range':64,'total_timeout_ticks':1200,'display':{'title':'Raid'},'waves':["
                + wave(40, "", ZOMBIE, ZOMBIE) + "]}")) {
            ServerPlayer player = t.join("P", 0, 0, false);
            ServerPlayer other = t.join("Q", 10, 0, false);
            start(t, "a", 0);
            t.tick(20);
            ServerBossEvent bar = player.getBossBars().iterator().next();
            // The name joins title, wave, time left and state with two spaces. At tick 20, 1180 of
            // 1200 ticks remain, which is 59 seconds shown as 00:59, and the progress is
            // 1180/1200.
            assertEquals("Raid  1/1  00:59  preparing", bar.getName().getString());
            assertEquals(1180 / 1200f, bar.getProgress(), 1e-6);
            t.tick(40);
            // At tick 60 the wave has spawned, so the raider count 2 replaces "preparing" and 1140
            // ticks show as 00:57.
            assertEquals("Raid  1/1  00:57  2", bar.getName().getString());
            assertEquals(1140 / 1200f, bar.getProgress(), 1e-6);
            // A player 500 blocks away drops off the bar. The bar is hidden only once no player in
            // range remains.
            other.m_6021_(500, 64, 0);
            t.tick(20);
            assertEquals(Set.of(player), Set.copyOf(bar.m_8324_()));
            assertTrue(other.getBossBars().isEmpty() && bar.isVisible());
            player.m_6021_(500, 64, 0);
            t.tick(20);
            assertFalse(bar.isVisible());
            assertTrue(player.getBossBars().isEmpty());
        }
    }

    @Test
    void runningAssaultGoesOnAfterRestartAndUnreadableOnesAreDropped(@TempDir Path dir) throws Exception {
        TestServer t = server(dir,
                "a", "{'range':64,'total_timeout_ticks':1200,'waves':[" + wave(20, ",'rewards':[{'item':'minecraft:emerald','count':1024}]", ZOMBIE, ZOMBIE)
                        + "," + wave(20, "", ZOMBIE) + "]}",
                "b", "{'range':64,'waves':[" + wave(20, "", ZOMBIE) + "]}");
        // try/finally is used instead of try-with-resources because t is replaced by the restarted
        // server.
        try {
            t.join("P", 0, 0, false);
            t.join("Q", 0, 0, false);
            String a = start(t, "a", 0);
            start(t, "b", 0);
            t.tick(20);
            t.close();
            Path file = dir.resolve("world/data/taw_assault_raids.dat");
            // close stops the server, which saves the world. The saved id of x:b is then rewritten
            // to X:B, which the test expects to be dropped on load.
            TestServer.write(file, Files.readString(file).replace("\"x:b\"", "\"X:B\""));
            // With no path and text pairs, start writes nothing and reuses the pack files already
            // in dir.
            t = TestServer.start(dir);
            assertEquals(Set.of(UUID.fromString(a)), t.level.getForcedChunks("taw_assault").keySet());
            // P took part before the restart and comes back out of range
            ServerPlayer player = t.join("P", 500, 0, false);
            ServerPlayer other = t.join("Q", 0, 0, false);
            t.tick(20);
            assertTrue(list(t).contains("x:a active wave 1/2 raiders=2") && !list(t).contains("x:b"));
            // Without a display title the bar reads Assault. 1200 − 20 − 20 = 1160 ticks left
            // shows as 00:58, so the timer carried across the restart.
            assertEquals("Assault  1/2  00:58  2", other.getBossBars().iterator().next().getName().getString());
            t.killRaiders();
            t.tick(20);
            // P is out of range but took part before the restart, so it still receives emeralds
            // when wave 1 is cleared.
            assertTrue(count(player, Items.EMERALD) > 0);
            assertTrue(list(t).contains("x:a preparing wave 2/2"));
        } finally {
            t.close();
        }
    }
}
