/*
 * Tests how raiders behave once an assault is running. Each test writes one or two raid
 * definitions into a data pack, starts a TestServer on them and starts the raid at 0 64 0 with a
 * console command. It then advances the server tick by tick and checks targets, tags, effects,
 * positions, memories and forced chunks. raid() builds a single wave with no preparation whose
 * spawns all lie on a ring of the given radius, and entry() tags each raider with the path of its
 * id so that tests can pick raiders by tag. Try-with-resources stops each server when its test
 * ends.
 */
package cn.fendetra.tawassault;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.dries007.tfc.common.entities.predator.Predator;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RaiderJobsTest {
    /** A one-wave raid spawning at once, `distance` blocks from the centre, on the ground, without slow falling. */
    static String raid(int range, int distance, String ai, String entries) {
        // min_distance and max_distance are both set to distance, so raid(64, 40, ai, entries)
        // puts every spawn 40 blocks from the centre inside a range of 64. With prepare_ticks 0
        // the wave spawns at once.
        return "{\"range\":" + range + ",\"spawn\":{\"min_distance\":" + distance + ",\"max_distance\":" + distance
                + ",\"spawn_spread\":1,\"height_above_ground\":0,\"min_height_above_sea\":0,\"slow_falling_ticks\":0},"
                + "\"ai\":{" + ai + "},\"display\":{\"victory_message\":\"won\"},"
                + "\"waves\":[{\"prepare_ticks\":0,\"entries\":[" + entries + "]}]}";
    }

    static String entry(String entity, int count) {
        // The greedy ".*:" strips everything up to the last colon, so "minecraft:zombie" is tagged
        // "zombie" and "tfc:direwolf" is tagged "direwolf".
        return "{\"entity\":\"" + entity + "\",\"count\":" + count + ",\"tags\":[\"" + entity.replaceAll(".*:", "") + "\"]}";
    }

    static TestServer start(Path dir, int range, int distance, String ai, String entries) {
        // Every raid written this way is stored as r.json under namespace t, so tests refer to it
        // as t:r in the start command.
        return TestServer.start(dir, "t/assault/raids/r.json", raid(range, distance, ai, entries));
    }

    static double flat(Entity a, double x, double z) {
        // Gives the distance in the x–z plane only, and ignores height. For example, an entity
        // whose two accessors return 30 and 40 is 50 from (0, 0).
        return Math.hypot(a.m_20185_() - x, a.m_20189_() - z);
    }

    static boolean slowFalling(LivingEntity raider) {
        MobEffectInstance effect = raider.getActiveEffects().get(MobEffects.f_19591_);
        // A missing effect gives null and so false. A short remainder under 100 ticks also counts
        // as false.
        return effect != null && effect.getDuration() >= 100;
    }

    @Test
    void squadsTargetTheNearestPlayerGlowMarchAndFollowTheirLeader(@TempDir Path dir) {
        // A squad_size of 3 puts all three entries into one squad. The interval and duration
        // values drive the glow and cohesion timings checked below.
        try (TestServer t = start(dir, 64, 40, "\"squad_size\":3,\"glow_interval_ticks\":100,\"glow_duration_ticks\":40,"
                + "\"cohesion_interval_ticks\":40,\"marching_distance\":20",
                entry("minecraft:zombie", 1) + "," + entry("minecraft:bee", 1) + "," + entry("minecraft:piglin", 1))) {
            // Both players stand at the centre, and only "near" is an operator. far is sent away
            // next, so that near is the only candidate left close by.
            ServerPlayer far = t.join("far", 0, 0, false), near = t.join("near", 0, 0, true);
            t.console("assault start t:r 0 64 0");
            t.tick(20);
            List<LivingEntity> raiders = t.raiders();
            // The indices assume that t.raiders() lists the raiders in entry order: zombie, bee,
            // piglin.
            Mob zombie = (Mob) raiders.get(0), piglin = (Mob) raiders.get(2);
            // far goes to the zombie's mirror point across the centre, about 80 blocks from a
            // zombie that spawned 40 out, while near stays 40 away at the centre.
            far.m_6021_(-zombie.m_20185_(), 64, -zombie.m_20189_());
            t.tick(20);
            for (LivingEntity raider : raiders) {
                assertSame(near, ((Mob) raider).getTarget());
                assertTrue(raider.hasGlowingTag());
            }
            assertTrue(zombie.isAggressive());
            assertSame(near, zombie.m_21563_().getLookAt());
            // Each mob type is checked through its own targeting state. The bee holds the UUID of
            // its persistent anger target, and the piglin holds near in brain memory f_26372_.
            // That memory stays empty for the zombie, which is checked through getTarget and its
            // look control.
            assertEquals(near.m_20148_(), ((Bee) raiders.get(1)).getPersistentAngerTarget());
            assertEquals(Optional.of(near), piglin.m_6274_().getMemory(MemoryModuleType.f_26372_));
            assertTrue(zombie.m_6274_().getMemory(MemoryModuleType.f_26372_).isEmpty());
            t.tick(20);
            assertTrue(raiders.stream().allMatch(raider -> raider.getTags().contains("taw_assault_marching")));
            assertEquals(1, zombie.m_21051_(Attributes.f_22279_).getModifiers().size());

            // near moves onto the zombie, inside marching_distance 20. The piglin goes to double
            // the zombie's coordinates, about 40 blocks beyond it, so that it drifts from its
            // leader.
            near.m_6021_(zombie.m_20185_(), 64, zombie.m_20189_());
            piglin.m_6021_(zombie.m_20185_() * 2, 64, zombie.m_20189_() * 2);
            // The ticks so far show the glow on at tick 40 and still on at 79. It is gone at 80,
            // which matches glow_duration_ticks 40.
            t.tick(19);
            assertTrue(zombie.hasGlowingTag());
            t.tick(1);
            assertFalse(zombie.hasGlowingTag());
            t.tick(20);
            assertFalse(zombie.getTags().contains("taw_assault_marching"));
            assertTrue(zombie.m_21051_(Attributes.f_22279_).getModifiers().isEmpty());
            // At tick 100, after the cohesion interval of 40, the stray piglin navigates toward
            // the zombie.
            assertSame(zombie, piglin.m_21573_().getTargetEntity());
            t.tick(40);
            // The glow is back at tick 140, one glow_interval_ticks of 100 after tick 40.
            assertTrue(zombie.hasGlowingTag());
        }
    }

    @Test
    void stuckRaidersArePushedTheirLeaderMovedAheadAndFollowersRegrouped(@TempDir Path dir) {
        String ai = "\"last_stand_trigger_distance\":300,\"squad_size\":2";
        // Both raids run in one server. Only the stuck raid has its marching-assist speeds set to
        // 0, so its squad cannot be helped along while marching.
        try (TestServer t = TestServer.start(dir,
                "t/assault/raids/push.json", raid(300, 200, ai, entry("minecraft:zombie", 1)),
                "t/assault/raids/stuck.json", raid(300, 200, ai + ",\"marching_assist_far_speed\":0,\"marching_assist_near_speed\":0",
                        entry("minecraft:piglin", 2)))) {
            t.join("p", 0, 0, true);
            t.console("assault start t:push 0 64 0");
            t.console("assault start t:stuck 0 64 0");
            t.tick(20);
            List<LivingEntity> squad = t.raiders().stream().filter(r -> r.getTags().contains("piglin")).toList();
            LivingEntity pushed = t.raiders().stream().filter(r -> r.getTags().contains("zombie")).findAny().get();
            LivingEntity leader = squad.get(0), follower = squad.get(1);
            // The leader spawned about 200 blocks out, so 1.4 times its coordinates puts the
            // follower about 280 out, roughly 80 blocks behind it.
            follower.m_6021_(leader.m_20185_() * 1.4, 64, leader.m_20189_() * 1.4);
            double start = flat(pushed, 0, 0), leaderStart = flat(leader, 0, 0);
            // At tick 120 the zombie has not moved by more than 1e-6. By tick 140 it is more than
            // 2 blocks closer to the centre.
            t.tick(100);
            assertEquals(start, flat(pushed, 0, 0), 1e-6);
            t.tick(20);
            assertTrue(flat(pushed, 0, 0) < start - 2);
            // The follower is still more than 60 blocks from its leader at tick 420, and within 5
            // blocks by tick 440.
            t.tick(280);
            assertTrue(flat(follower, leader.m_20185_(), leader.m_20189_()) > 60);
            t.tick(20);
            assertTrue(flat(follower, leader.m_20185_(), leader.m_20189_()) < 5);
            // The leader stays put until tick 620, then has moved more than 4 blocks inward by
            // tick 640.
            t.tick(180);
            assertEquals(leaderStart, flat(leader, 0, 0), 1e-6);
            t.tick(20);
            assertTrue(flat(leader, 0, 0) < leaderStart - 4);
        }
    }

    @Test
    void aLastStandBringsDistantSurvivorsGlowingOntoARingOncePerWave(@TempDir Path dir) {
        // With two zombies and last_stand_fraction 0.5, a single death leaves half the wave and
        // sets off the last stand.
        try (TestServer t = start(dir, 64, 40, "\"last_stand_fraction\":0.5,\"last_stand_redeploy_radius\":10,\"glow_duration_ticks\":20",
                entry("minecraft:zombie", 2))) {
            t.join("p", 0, 0, true);
            t.console("assault start t:r 0 64 0");
            t.tick(60);
            List<LivingEntity> raiders = t.raiders();
            LivingEntity survivor = raiders.get(1);
            assertFalse(survivor.hasGlowingTag());
            // m_21153_(0.0f) is the same call that TestServer.killRaiders uses to kill raiders.
            raiders.get(0).m_21153_(0.0f);
            t.tick(20);
            // The survivor lands within 2 blocks of the redeploy radius of 10, glowing and with
            // the effect checked by slowFalling.
            assertEquals(10, flat(survivor, 0, 0), 2);
            assertTrue(survivor.hasGlowingTag() && slowFalling(survivor));
            // The survivor is sent out to 40 again and stays there, because the last stand fires
            // only once per wave.
            survivor.m_6021_(40, 64, 0);
            t.tick(20);
            assertEquals(40, flat(survivor, 0, 0), 1e-6);
        }
    }

    @Test
    void raidersBeyondTheLeashReturnToTheSpawnSite(@TempDir Path dir) {
        try (TestServer t = start(dir, 64, 40, "\"last_stand_trigger_distance\":300", entry("minecraft:zombie", 2))) {
            t.join("p", 0, 0, true);
            t.console("assault start t:r 0 64 0");
            t.tick(20);
            LivingEntity leashed = t.raiders().get(0), inside = t.raiders().get(1);
            double x = leashed.m_20185_(), z = leashed.m_20189_();
            // The raider at z=165 is returned to within 3 blocks of its own spawn point. The one
            // at z=-155 is left exactly where it is.
            leashed.m_6021_(0, 64, 165);
            inside.m_6021_(0, 64, -155);
            t.tick(20);
            assertTrue(flat(leashed, x, z) < 3 && slowFalling(leashed));
            assertEquals(-155, inside.m_20189_());
        }
    }

    @Test
    void chunksStayForcedAroundTheSiteAndEachSquadUntilTheAssaultEnds(@TempDir Path dir) {
        try (TestServer t = start(dir, 64, 40, "\"squad_size\":2", entry("minecraft:zombie", 3))) {
            t.join("p", 0, 0, true);
            t.console("assault start t:r 0 64 0");
            Set<Long> expected = new HashSet<>(t.level.forcedChunkKeys());
            // At start the forced set holds 9 chunk keys, before any raider has spawned.
            assertEquals(9, expected.size());
            t.tick(20);
            List<LivingEntity> raiders = t.raiders();
            raiders.get(0).m_6021_(120, 64, 0);
            raiders.get(1).m_6021_(0, 64, 120);
            raiders.get(2).m_6021_(-120, 64, 0);
            t.tick(20);
            // Coordinate 120 lies in chunk 7 and -120 in chunk -8, because 120/16 = 7.5 and -7.5
            // round down. So 3x3 blocks are expected around (7, 0) and (-8, 0), plus the single
            // chunk (0, 7) holding the raider at z=120.
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    expected.add(ChunkPos.m_45589_(7 + x, z));
                    expected.add(ChunkPos.m_45589_(-8 + x, z));
                }
            }
            expected.add(ChunkPos.m_45589_(0, 7));
            assertEquals(expected, new HashSet<>(t.level.forcedChunkKeys()));
            // stopall must release every forced chunk, including the 9 taken around the site.
            t.console("assault stopall");
            assertTrue(t.level.forcedChunkKeys().isEmpty());
        }
    }

    @Test
    void predatorRaidersWakeKeepTheirGroundAsHomeAndAlertTheirPack(@TempDir Path dir) {
        try (TestServer t = start(dir, 64, 40, "", entry("tfc:direwolf", 2))) {
            ServerPlayer player = t.join("p", 0, 0, true);
            t.console("assault start t:r 0 64 0");
            t.tick(20);
            List<LivingEntity> raiders = t.raiders();
            // A direwolf that is not part of the raid is created 20 blocks from the first raider,
            // so the test can check that raiders alert their pack.
            Predator pack = (Predator) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("tfc:direwolf")).m_20615_(t.level);
            pack.m_6021_(raiders.get(0).m_20185_() + 20, 64, raiders.get(0).m_20189_());
            t.level.m_7967_(pack);
            t.tick(20);
            for (LivingEntity raider : raiders) {
                assertFalse(((Predator) raider).isSleeping());
                // Memory f_26359_ must hold the raider's current block position in this level as a
                // GlobalPos.
                assertEquals(Optional.of(GlobalPos.m_122643_(t.level.m_46472_(), raider.m_20183_())),
                        raider.m_6274_().getMemory(MemoryModuleType.f_26359_));
            }
            assertSame(player, pack.getTarget());
        }
    }
}
