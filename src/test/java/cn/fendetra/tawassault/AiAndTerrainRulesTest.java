/*
 * Exercises the terrain and AI rules behind an assault. The cases cover how AssaultTerrain picks a
 * site and a spawn height, how AssaultAi groups raiders into stable squads, and how a running
 * assault handles a last stand, a missing raider and chunk forcing. The first two tests call
 * AssaultTerrain directly on a hand-built level. The others start assaults through the console
 * command, using helpers imported from RaiderJobsTest, and advance the server in fixed tick steps.
 * Each test opens its own TestServer in a temporary directory and closes it through
 * try-with-resources.
 */
package cn.fendetra.tawassault;

import static cn.fendetra.tawassault.RaiderJobsTest.entry;
import static cn.fendetra.tawassault.RaiderJobsTest.flat;
import static cn.fendetra.tawassault.RaiderJobsTest.start;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AiAndTerrainRulesTest {
    /**
     * The settings differ only in the attempt count. The first two values, which
     * DefinitionRulesTest reads back as minDistance and maxDistance, are both 20.
     */
    static AssaultDefinition.SpawnSettings spawn(int attempts) {
        return new AssaultDefinition.SpawnSettings(20, 20, attempts, 5, 4, 1, 2, 10, 8, 0);
    }

    /**
     * Builds the nine keys from ChunkPos.m_45589_ around (chunkX, chunkZ). Callers turn block
     * coordinates into chunk coordinates with >> 4, so block x 120 gives chunk 7 and x -120 gives
     * chunk -8.
     */
    static Set<Long> square(int chunkX, int chunkZ) {
        Set<Long> chunks = new HashSet<>();
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) chunks.add(ChunkPos.m_45589_(chunkX + x, chunkZ + z));
        }
        return chunks;
    }

    @Test
    void siteSelectionPrefersDryLevelHighGroundAndPreloadsIt(@TempDir Path dir) {
        try (TestServer t = TestServer.start(dir)) {
            ServerLevel level = t.level;
            // One seeded random is shared by all four selections, so each later case depends on
            // the draws the earlier ones used. Reordering or adding a selectSite call changes what
            // the later cases see.
            RandomSource random = RandomSource.m_216335_(1);
            // Water east of x = -8, rough ground east of x = 988, a basin at 2000, rough ground at 3000, wet east of it.
            for (int x = -30; x <= 30; x++) {
                for (int z = -30; z <= 30; z++) {
                    if (x > -8) level.setBlock(new BlockPos(x, 63, z), BlockState.WATER);
                    if (x > -12 && (x + z & 1) == 0) level.setBlock(new BlockPos(1000 + x, 73, z), BlockState.STONE);
                    level.setBlock(new BlockPos(2000 + x, 62, z), BlockState.AIR);
                    level.setBlock(new BlockPos(2000 + x, 63, z), BlockState.AIR);
                    if ((x + z & 1) == 0) level.setBlock(new BlockPos(3000 + x, 73, z), BlockState.STONE);
                    else if (x > 0) level.setBlock(new BlockPos(3000 + x, 63, z), BlockState.WATER);
                }
            }
            // Near the origin only the ground west of x = -8 is dry. The chosen ground must lie
            // there with all nine samples dry, and exactly the nine chunks around it stay loaded.
            AssaultTerrain.Site dry = AssaultTerrain.selectSite(level, new BlockPos(0, 64, 0), spawn(8), random);
            assertTrue(dry.drySamples() == 9 && dry.ground().m_123341_() < -8, dry.toString());
            assertEquals(square(dry.ground().m_123341_() >> 4, dry.ground().m_123343_() >> 4), level.getLoadedChunks());
            // Stone on every other column from x 989 on makes that ground rough, so sixteen
            // attempts must find relief of at most 4 west of x 984.
            AssaultTerrain.Site smooth = AssaultTerrain.selectSite(level, new BlockPos(1000, 64, 0), spawn(16), random);
            assertTrue(smooth.relief() <= 4 && smooth.ground().m_123341_() < 984, smooth.toString());
            assertEquals(9, AssaultTerrain.selectSite(level, new BlockPos(3000, 64, 0), spawn(8), random).drySamples());
            // One attempt over the 61 by 61 basin, cut out at y 62 and 63, must score exactly 900
            // - 300.
            assertEquals(900 - 300, AssaultTerrain.selectSite(level, new BlockPos(2000, 64, 0), spawn(1), random).score());
        }
    }

    @Test
    void spawnPositionsRiseAboveGroundAndSeaOrFallBackToTheSiteColumn(@TempDir Path dir) {
        try (TestServer t = TestServer.start(dir)) {
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    t.level.setBlock(new BlockPos(100 + x, 89, z), BlockState.STONE);
                    t.level.setBlock(new BlockPos(200 + x, 63, z), BlockState.WATER);
                }
            }
            RandomSource random = RandomSource.m_216335_(1);
            // Sites are built by hand here, so findSpawnPosition is checked apart from selectSite.
            // Over plain ground at y 64 the result sits at y 73, with the other two components
            // within 2.5 of zero.
            Vec3 flat = AssaultTerrain.findSpawnPosition(t.level, new AssaultTerrain.Site(new BlockPos(0, 64, 0), 9, 0, 0), spawn(1), random);
            assertEquals(73, flat.f_82480_);
            assertTrue(Math.abs(flat.f_82479_) <= 2.5 && Math.abs(flat.f_82481_) <= 2.5);
            Vec3 high = AssaultTerrain.findSpawnPosition(t.level, new AssaultTerrain.Site(new BlockPos(100, 90, 0), 9, 0, 0), spawn(1), random);
            assertEquals(98, high.f_82480_);
            // The 5 by 5 pool at y 63 makes the search fall back to the centre of the site's own
            // block column, (200.5, 73.0, 0.5). Over the stone slab above, a site at y 90 gives y
            // 98.
            Vec3 wet = AssaultTerrain.findSpawnPosition(t.level, new AssaultTerrain.Site(new BlockPos(200, 64, 0), 9, 0, 0), spawn(1), random);
            assertEquals(List.of(200.5, 73.0, 0.5), List.of(wet.f_82479_, wet.f_82480_, wet.f_82481_));
        }
    }

    @Test
    void untaggedRaidersFormSquadsPerWaveWithoutToppingUpTaggedOnes(@TempDir Path dir) {
        try (TestServer t = TestServer.start(dir)) {
            LivingEntity[] r = new LivingEntity[8];
            // These are the wave numbers stored under TawAssaultWave: wave 0 holds raiders 0, 2,
            // 3, 4, 6 and 7, and wave 1 holds raiders 1 and 5.
            int[] waves = {0, 1, 0, 0, 0, 1, 0, 0};
            for (int i = 0; i < r.length; i++) {
                r[i] = (LivingEntity) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("minecraft:zombie")).m_20615_(t.level);
                r[i].getPersistentData().m_128405_("TawAssaultWave", waves[i]);
            }
            UUID tagged = UUID.randomUUID();
            // Raider 2 already has a squad, so ensureStableSquads with size 2 must keep its id and
            // must not fill that squad with other wave 0 raiders.
            AssaultAi.assignStableSquad(r[2], tagged);
            AssaultAi.ensureStableSquads(List.of(r), 2);
            UUID[] id = new UUID[r.length];
            for (int i = 0; i < r.length; i++) id[i] = AssaultAi.stableSquadId(r[i]);
            assertEquals(tagged, id[2]);
            // The untagged wave 0 raiders form squads 0 with 3 and 4 with 6, and wave 1 forms 1
            // with 5. Raider 7 is left alone, so together with the tagged squad there are five
            // distinct ids.
            assertEquals(id[0], id[3]);
            assertEquals(id[4], id[6]);
            assertEquals(id[1], id[5]);
            assertEquals(5, new HashSet<>(List.of(id)).size());
        }
    }

    @Test
    void lastStandWaitsForCeilOfTheFractionAndForADistantRaider(@TempDir Path dir) {
        // Three zombies with last_stand_fraction 0.5 give ceil(3 * 0.5) = 2 raiders, the count
        // left once raider 0 is given m_21153_(0.0f).
        try (TestServer t = start(dir, 64, 40, "\"last_stand_fraction\":0.5,\"last_stand_redeploy_radius\":10",
                entry("minecraft:zombie", 3))) {
            t.join("p", 0, 0, true);
            t.console("assault start t:r 0 64 0");
            t.tick(40);
            List<LivingEntity> raiders = t.raiders();
            assertEquals(40, flat(raiders.get(2), 0, 0), 2);
            raiders.get(0).m_21153_(0.0f);
            raiders.get(1).m_6021_(10, 64, 0);
            raiders.get(2).m_6021_(0, 64, 20);
            t.tick(20);
            // Placed 20 blocks out, raider 2 is left where m_6021_ put it.
            assertEquals(20, raiders.get(2).m_20189_());
            raiders.get(2).m_6021_(0, 64, 50);
            t.tick(20);
            // Moved 50 blocks out, raider 2 is brought back to about 10 from the centre, the
            // last_stand_redeploy_radius, while raider 1, already at 10, keeps its place.
            assertEquals(10, flat(raiders.get(2), 0, 0), 2);
            assertEquals(10, raiders.get(1).m_20185_());
        }
    }

    @Test
    void aMissingRaiderKeepsTheWaveOpenForTenPassesCountedAfresh(@TempDir Path dir) {
        try (TestServer t = start(dir, 64, 40, "", entry("minecraft:zombie", 1))) {
            ServerPlayer player = t.join("p", 0, 0, true);
            t.console("assault start t:r 0 64 0");
            t.tick(20);
            LivingEntity raider = t.raiders().get(0);
            // The raider is gone for 120 ticks, back for 20, then gone again. The first absence is
            // too short to close the wave, and its return restarts the count, so "won" arrives
            // only on the 200th tick after the second removal.
            t.level.removeEntity(raider);
            t.tick(120);
            t.level.m_7967_(raider);
            t.tick(20);
            t.level.removeEntity(raider);
            t.tick(199);
            assertFalse(player.getMessages().stream().anyMatch(message -> message.getString().equals("won")));
            t.tick(1);
            assertTrue(player.getMessages().stream().anyMatch(message -> message.getString().equals("won")));
        }
    }

    @Test
    void chunksARaiderNoLongerNeedsAreReleasedAndForcedAgainOnItsReturn(@TempDir Path dir) {
        try (TestServer t = start(dir, 64, 40, "", entry("minecraft:zombie", 1))) {
            t.join("p", 0, 0, true);
            t.console("assault start t:r 0 64 0");
            t.tick(20);
            LivingEntity raider = t.raiders().get(0);
            // The forced set follows the raider. The nine chunks around chunk 7 are forced,
            // released when it moves to chunk -8, and forced again when it comes back.
            raider.m_6021_(120, 64, 0);
            t.tick(20);
            assertTrue(t.level.forcedChunkKeys().containsAll(square(7, 0)));
            raider.m_6021_(-120, 64, 0);
            t.tick(20);
            Set<Long> forced = t.level.forcedChunkKeys();
            assertTrue(forced.containsAll(square(-8, 0)) && forced.stream().noneMatch(square(7, 0)::contains));
            raider.m_6021_(120, 64, 0);
            t.tick(20);
            assertTrue(t.level.forcedChunkKeys().containsAll(square(7, 0)));
        }
    }
}
