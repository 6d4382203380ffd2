/*
 * Drives the /assault command end to end on a TestServer whose definitions are written as data
 * pack files. The cases check loading and reload, permissions, argument errors, suggestions, and
 * the messages, sounds, boss bars, forced chunks and rewards an assault produces, plus cleanup on
 * stop and on server shutdown. Commands run either as a joined player through t.as or from the
 * console through t.console. The returned source gathers successes and failures as text, which the
 * helpers below read.
 */
package cn.fendetra.tawassault;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandJobsTest {
    /**
     * The file sits under assault/raids/ in the pack's data folder. Its namespace and the path
     * after assault/raids/ form the id taw_assault:x, just as b/assault/raids/sub/two.json becomes
     * b:sub/two.
     */
    static final String X = "taw_assault/assault/raids/x.json";
    /**
     * Each wave starts at once with two zombies and rewards 20 iron swords. DEF chains two such
     * waves behind range 64 and the Go and Lost messages and sounds checked later.
     */
    static final String WAVE = "{'prepare_ticks':0,'entries':[{'entity':'minecraft:zombie','count':2}],'rewards':[{'item':'minecraft:iron_sword','count':20}]}";
    static final String DEF = def("");
    @TempDir Path dir;

    /**
     * extra is pasted in front of display, so it must end with its own comma; only after that do
     * single quotes become double quotes.
     */
    static String def(String extra) {
        return ("{'range':64," + extra + "'display':{'start_message':'Go','failure_message':'Lost','start_sound':'minecraft:event.raid.horn',"
                + "'failure_sound':'minecraft:entity.wither.spawn'},'waves':[" + WAVE + "," + WAVE + "]}").replace('\'', '"');
    }

    /**
     * Parses a reply shaped like "Started assault <id> (<definition>)", where the id is the third
     * space-separated word.
     */
    static String id(CommandSourceStack source) {
        return source.getSuccesses().get(0).getString().split(" ")[2];
    }

    static String failure(CommandSourceStack source) {
        return source.getFailures().get(0).getString();
    }

    static long said(ServerPlayer player, String text) {
        return player.getMessages().stream().filter(m -> m.getString().contains(text)).count();
    }

    static List<String> lines(CommandSourceStack source) {
        return source.getSuccesses().stream().map(m -> m.getString()).toList();
    }

    @Test
    void modLoadsAndRegistersAssault() {
        try (TestServer t = TestServer.start(dir, X, DEF)) {
            assertNotNull(t.server.getDispatcher().getRoot().getChild("assault"));
            assertEquals("[taw_assault:x]", AssaultDefinitionManager.INSTANCE.ids().toString());
            assertEquals(List.of("No assaults are running"), lines(t.console("assault list")));
        }
    }

    @Test
    void definitionsLoadAtStartAndOnReload() throws Exception {
        // bad.json has no waves and arr.json is an array, so neither shows up among the ids, while
        // the valid files load.
        try (TestServer t = TestServer.start(dir, "a/assault/raids/one.json", DEF, "b/assault/raids/sub/two.json", DEF,
                "a/assault/raids/bad.json", "{\"waves\":[]}", "a/assault/raids/arr.json", "[]")) {
            assertEquals(Set.of("a:one", "b:sub/two"), ids());
            TestServer.write(dir.resolve("pack/data/a/assault/raids/three.json"), DEF);
            Files.delete(dir.resolve("pack/data/b/assault/raids/sub/two.json"));
            // The reload reads the pack again: the new three.json appears and the deleted two.json
            // is gone.
            t.server.reloadDataPacks();
            assertEquals(Set.of("a:one", "a:three"), ids());
        }
    }

    static Set<String> ids() {
        return AssaultDefinitionManager.INSTANCE.ids().stream().map(Object::toString).collect(Collectors.toSet());
    }

    @Test
    void startByOperator() {
        try (TestServer t = TestServer.start(dir, X, DEF)) {
            // everything around the centre (200, 0) is water except the band x >= 230
            for (int x = 120; x < 230; x++) for (int z = -80; z <= 80; z++) t.level.setBlock(new BlockPos(x, 63, z), BlockState.WATER);
            // Only Alice is an operator. Bob stands 10 blocks from the centre used below, and
            // Carol stands 100 blocks away, beyond range 64.
            ServerPlayer alice = t.join("Alice", 0, 0, true), bob = t.join("Bob", 200, 10, false), carol = t.join("Carol", 300, 0, false);
            assertEquals("Unknown assault definition taw_assault:nope", failure(t.as(alice, "assault start taw_assault:nope")));
            assertFalse(t.as(alice, "assault start taw_assault:x ~ ~ x").getFailures().isEmpty());
            assertTrue(failure(t.as(bob, "assault start taw_assault:x")).startsWith("Unknown command"));
            assertEquals(List.of("No assaults are running"), lines(t.console("assault list")));
            CommandDispatcher<CommandSourceStack> dispatcher = t.server.getDispatcher();
            assertEquals(List.of("taw_assault:x"), dispatcher.getCompletionSuggestions(dispatcher.parse("assault start ",
                    t.server.createCommandSourceStack(alice))).join().getList().stream().map(Suggestion::getText).toList());

            // Only Bob, inside the range, gets the start message; Alice is 200 blocks away. The
            // horn is recorded at 200 64 10, where Bob stands.
            t.as(alice, "assault start taw_assault:x 200 64 0");
            assertEquals(List.of(0L, 1L, 0L), List.of(said(alice, "Go"), said(bob, "Go"), said(carol, "Go")));
            assertEquals(List.of("sound minecraft:event.raid.horn at 200 64 10"), t.level.getSounds());
            assertFalse(t.level.getForcedChunks("taw_assault").isEmpty());
            bob.m_6021_(400, 64, 0);
            t.tick(20);
            for (LivingEntity raider : t.raiders()) {
                BlockPos feet = raider.m_20183_();
                assertNotEquals(BlockState.WATER, t.level.m_8055_(new BlockPos(feet.m_123341_(), 63, feet.m_123343_())));
            }
            // Once the raiders are dead, Alice as the runner and Bob as the nearby player both
            // hold items, Bob even after moving to x 400. Carol, never in range, gets nothing.
            t.killRaiders();
            t.tick(20);
            assertEquals(List.of(true, true, false), List.of(alice, bob, carol).stream()
                    .map(p -> p.m_150109_().getItems().stream().anyMatch(s -> !s.m_41619_())).toList());
        }
    }

    @Test
    void teleportToFirstLiveRaider() {
        try (TestServer t = TestServer.start(dir, X, DEF)) {
            ServerPlayer alice = t.join("Alice", 0, 0, true);
            String id = id(t.as(alice, "assault start taw_assault:x"));
            t.tick(20);
            List<LivingEntity> raiders = t.raiders();
            raiders.get(0).m_21153_(0.0f);
            LivingEntity second = raiders.get(1);
            t.as(alice, "assault teleport " + id);
            // Raider 0 has been given m_21153_(0.0f), so the teleport goes to the second raider
            // instead.
            assertEquals(List.of(second.m_20185_(), 65.0, second.m_20189_()), List.of(alice.m_20185_(), alice.m_20186_(), alice.m_20189_()));
            UUID unknown = UUID.randomUUID();
            assertEquals("No running assault with id " + unknown, failure(t.as(alice, "assault teleport " + unknown)));
            // The console has no player to move, so teleport fails even for a running id.
            assertFalse(t.console("assault teleport " + id).getFailures().isEmpty());
        }
    }

    @Test
    void listShowsEachRunningAssault() {
        try (TestServer t = TestServer.start(dir, X, DEF)) {
            String id = id(t.console("assault start taw_assault:x"));
            assertEquals(List.of(id + " taw_assault:x preparing wave 1/2 raiders=0"), lines(t.console("assault list")));
            t.tick(20);
            // With prepare_ticks 0, twenty ticks are enough for the first wave's two zombies to be
            // counted.
            assertEquals(List.of(id + " taw_assault:x active wave 1/2 raiders=2"), lines(t.console("assault list")));
        }
    }

    @Test
    void stopAndStopAll() {
        // keep.json differs only in cleanup_on_failure false, so its raiders survive being
        // stopped.
        try (TestServer t = TestServer.start(dir, X, DEF, "taw_assault/assault/raids/keep.json", def("'cleanup_on_failure':false,"))) {
            ServerPlayer alice = t.join("Alice", 0, 0, true);
            String first = id(t.as(alice, "assault start taw_assault:x"));
            t.tick(20);
            List<LivingEntity> discarded = t.raiders();
            t.as(alice, "assault start taw_assault:keep");
            t.tick(20);
            List<LivingEntity> kept = t.raiders();
            // t.raiders() now returns both assaults' raiders, so removing the first assault's
            // leaves the two that belong to keep.
            kept.removeAll(discarded);
            assertEquals(2, alice.getBossBars().size());

            // Stopping counts as a failure. The Lost message goes out, that assault's raiders are
            // removed and its forced chunk entry cleared, and one boss bar remains.
            assertEquals(List.of("Stopped assault " + first), lines(t.as(alice, "assault stop " + first)));
            assertEquals(1, said(alice, "Lost"));
            assertTrue(discarded.stream().allMatch(Entity::m_213877_));
            assertNull(t.level.getForcedChunks("taw_assault").get(UUID.fromString(first)));
            assertEquals(1, alice.getBossBars().size());

            // stopall also ends keep. Its raiders live on without the taw_assault_raider tag, and
            // no forced chunk or boss bar is left.
            t.as(alice, "assault stopall");
            assertEquals(2, said(alice, "Lost"));
            assertEquals(2, t.level.getSounds().stream().filter(s -> s.equals("sound minecraft:entity.wither.spawn at 0 64 0")).count());
            assertEquals(2, kept.size());
            assertTrue(kept.stream().allMatch(r -> r.m_6084_() && !r.getTags().contains("taw_assault_raider")));
            assertTrue(t.level.forcedChunkKeys().isEmpty());
            assertTrue(alice.getBossBars().isEmpty());
            assertEquals("No running assault with id " + first, failure(t.as(alice, "assault stop " + first)));
        }
    }

    @Test
    void operatorJoiningLaterHearsOfSquads() {
        try (TestServer t = TestServer.start(dir, X, DEF)) {
            t.console("assault start taw_assault:x");
            t.tick(20);
            ServerPlayer op = t.join("Op", 500, 0, true), guest = t.join("Guest", 500, 0, false);
            // Only the operator who joins while a squad is active receives the escaped text; the
            // guest gets nothing.
            assertEquals(1, said(op, "\u88ad\u51fb\u64ad\u62a5"));
            assertTrue(guest.getMessages().isEmpty());
        }
    }

    @Test
    void serverStopEmptiesBossBarsAndNextServerStartsFresh() {
        // No try-with-resources here, because Alice's boss bars must be checked after close. The
        // second server, in its own directory, must start with no assaults.
        TestServer t = TestServer.start(dir.resolve("1"), X, DEF);
        ServerPlayer alice = t.join("Alice", 0, 0, true);
        t.as(alice, "assault start taw_assault:x");
        t.tick(20);
        assertEquals(1, alice.getBossBars().size());
        t.close();
        assertTrue(alice.getBossBars().isEmpty());
        try (TestServer next = TestServer.start(dir.resolve("2"), X, DEF)) {
            assertTrue(AssaultManager.get(next.server).summaries().isEmpty());
        }
    }
}
