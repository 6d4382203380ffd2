/*
 * Chooses where an assault's raiders appear. selectSite probes candidate points on a ring between
 * the configured min and max distance from the raid center and scores a 3x3 surface sample at
 * each. It keeps the first point that is dry and flat enough, or else the best score, and preloads
 * the chunks around it. findSpawnPosition then picks spawn points near that site, raised to a
 * minimum height above ground and above sea level.
 */
package cn.fendetra.tawassault;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class AssaultTerrain {
    private AssaultTerrain() {
    }

    public static Site selectSite(ServerLevel level, BlockPos raidCenter, AssaultDefinition.SpawnSettings settings,
            RandomSource random) {
        Site best = null;
        // Random starting bearing. For example, with 8 attempts the candidates sit about 45
        // degrees apart, each shifted by up to ±0.175 radians of jitter.
        double initialAngle = random.m_188500_() * Math.PI * 2.0;
        int attempts = settings.searchAttempts();
        for (int attempt = 0; attempt < attempts; attempt++) {
            // Spread attempts evenly around the center with a little jitter
            double angle = initialAngle + attempt * Math.PI * 2.0 / attempts
                    + (random.m_188500_() - 0.5) * 0.35;
            int distance = random.m_216332_(settings.minDistance(), settings.maxDistance());
            int x = raidCenter.m_123341_() + Mth.m_14107_(Math.cos(angle) * distance);
            int z = raidCenter.m_123343_() + Mth.m_14107_(Math.sin(angle) * distance);
            Site candidate = inspect(level, x, z, settings.sampleRadius());
            if (best == null || candidate.score() > best.score()) {
                best = candidate;
            }
            // Eight or more of the nine samples dry, with relief within maxRelief, is good enough
            // and stops the search. Otherwise the highest score seen wins.
            if (candidate.drySamples() >= 8 && candidate.relief() <= settings.maxRelief()) {
                best = candidate;
                break;
            }
        }
        // Only reached when searchAttempts is zero or below. The site is then probed at
        // minDistance along +X, with no comparison.
        if (best == null) {
            int x = raidCenter.m_123341_() + settings.minDistance();
            int z = raidCenter.m_123343_();
            best = inspect(level, x, z, settings.sampleRadius());
        }
        preload(level, best.ground(), settings.preloadRadiusChunks());
        return best;
    }

    // Samples a 3x3 grid and scores it by dry samples, height variation and sea level
    private static Site inspect(ServerLevel level, int centerX, int centerZ, int radius) {
        // Samples at -radius, 0 and +radius on each axis, nine columns in all; only the dry ones
        // set min and max height.
        int[] offsets = {-radius, 0, radius};
        int dry = 0;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int offsetX : offsets) {
            for (int offsetZ : offsets) {
                int x = centerX + offsetX;
                int z = centerZ + offsetZ;
                int y = surfaceY(level, x, z);
                if (isDrySurface(level, x, y, z)) {
                    dry++;
                    min = Math.min(min, y);
                    max = Math.max(max, y);
                }
            }
        }
        int centerY = surfaceY(level, centerX, centerZ);
        // For example, 9 dry samples with heights 64 to 68 above sea level score 900 - 12 = 888.
        // No dry samples sets relief to 999, giving -2997, and a center below sea level subtracts
        // 300 more.
        int relief = dry == 0 ? 999 : max - min;
        int seaPenalty = centerY < level.m_5736_() ? 300 : 0;
        int score = dry * 100 - relief * 3 - seaPenalty;
        // The returned ground uses the center column's height even when that column is not dry
        // itself.
        return new Site(new BlockPos(centerX, centerY, centerZ), dry, relief, score);
    }

    public static Vec3 findSpawnPosition(ServerLevel level, Site site, AssaultDefinition.SpawnSettings settings,
            RandomSource random) {
        // Up to 32 random columns within spawnSpread of the site are tried, and the first dry one
        // is used.
        for (int attempt = 0; attempt < 32; attempt++) {
            int x = site.ground().m_123341_() + random.m_216332_(-settings.spawnSpread(), settings.spawnSpread());
            int z = site.ground().m_123343_() + random.m_216332_(-settings.spawnSpread(), settings.spawnSpread());
            int y = surfaceY(level, x, z);
            if (isDrySurface(level, x, y, z)) {
                // For example, surface 70, heightAboveGround 10, sea level 63 and
                // minHeightAboveSea 20 give max(80, 83) = 83.
                int spawnY = Math.max(y + settings.heightAboveGround(),
                        level.m_5736_() + settings.minHeightAboveSea());
                return new Vec3(x + 0.5, spawnY, z + 0.5);
            }
        }
        // If no try was dry, this falls back to the site's own column without checking it.
        int x = site.ground().m_123341_();
        int z = site.ground().m_123343_();
        int y = surfaceY(level, x, z);
        int spawnY = Math.max(y + settings.heightAboveGround(), level.m_5736_() + settings.minHeightAboveSea());
        return new Vec3(x + 0.5, spawnY, z + 0.5);
    }

    /**
     * Loads a square of (2r+1)² chunks around the position's chunk; radius 2 gives 25. The >> 4
     * shift converts block coordinates to chunk coordinates.
     */
    public static void preload(ServerLevel level, BlockPos position, int radiusChunks) {
        int centerChunkX = position.m_123341_() >> 4;
        int centerChunkZ = position.m_123343_() >> 4;
        for (int chunkX = centerChunkX - radiusChunks; chunkX <= centerChunkX + radiusChunks; chunkX++) {
            for (int chunkZ = centerChunkZ - radiusChunks; chunkZ <= centerChunkZ + radiusChunks; chunkZ++) {
                level.m_6325_(chunkX, chunkZ);
            }
        }
    }

    private static int surfaceY(ServerLevel level, int x, int z) {
        // MOTION_BLOCKING_NO_LEAVES keeps tree canopies from counting as the surface.
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    /**
     * All four checks must hold. They test both the surface position and its ground position, and
     * both must have no fluid.
     */
    private static boolean isDrySurface(ServerLevel level, int x, int y, int z) {
        BlockPos air = new BlockPos(x, y, z);
        BlockPos ground = air.m_7495_();
        return !level.m_8055_(ground).m_60795_()
                && !level.m_8055_(ground).m_60812_(level, ground).m_83281_()
                && level.m_6425_(air).m_76178_()
                && level.m_6425_(ground).m_76178_();
    }

    /**
     * score ranks candidates in selectSite, and drySamples counts dry columns out of nine.
     */
    public record Site(BlockPos ground, int drySamples, int relief, int score) {
    }
}
