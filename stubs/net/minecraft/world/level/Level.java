// Stand-in for Minecraft's Level: a flat world (stone below y=64, air above, sea level 63) with single blocks set over it, game time and entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;

    public final RandomSource f_46441_;
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final Map<Long, BlockState> blocks = new LinkedHashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Set<Long> loadedChunks = new LinkedHashSet<>();
    private final List<String> sounds = new ArrayList<>();
    private long gameTime;

    protected Level(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        this.server = server;
        this.dimension = dimension;
        this.f_46441_ = RandomSource.m_216335_(seed);
    }

    public long m_46467_() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public MinecraftServer m_7654_() {
        return server;
    }

    public int m_5736_() {
        return 63;
    }

    /** Sets one block over the flat world; a test or the console puts water or a cliff somewhere with it. */
    public void setBlock(BlockPos pos, BlockState state) {
        blocks.put(pos.m_121878_(), state);
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState set = blocks.get(pos.m_121878_());
        if (set != null) return set;
        return pos.m_123342_() < 64 && pos.m_123342_() >= MIN_Y ? BlockState.STONE : BlockState.AIR;
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).getFluidState();
    }

    /** One above the highest non-air block of the column; water counts. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        int top = 63;
        for (long key : blocks.keySet()) {
            BlockPos pos = BlockPos.m_122022_(key);
            if (pos.m_123341_() == x && pos.m_123343_() == z) top = Math.max(top, pos.m_123342_());
        }
        for (int y = top; y >= MIN_Y; y--) {
            if (!m_8055_(new BlockPos(x, y, z)).m_60795_()) return y + 1;
        }
        return MIN_Y;
    }

    /**
     * Only block shapes are checked; unlike Minecraft, entities and the world border never block
     * the box.
     */
    public boolean m_45756_(Entity entity, AABB box) {
        for (int x = (int) Math.floor(box.f_82288_); x < Math.ceil(box.f_82291_); x++) {
            for (int y = (int) Math.floor(box.f_82289_); y < Math.ceil(box.f_82292_); y++) {
                for (int z = (int) Math.floor(box.f_82290_); z < Math.ceil(box.f_82293_); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!m_8055_(pos).m_60812_(this, pos).m_83281_()) return false;
                }
            }
        }
        return true;
    }

    /**
     * Records the chunk as loaded and builds a new LevelChunk on each call, where Minecraft
     * returns the chunk held for that position.
     */
    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        loadedChunks.add(ChunkPos.m_45589_(chunkX, chunkZ));
        return new LevelChunk(new ChunkPos(chunkX, chunkZ));
    }

    public Set<Long> getLoadedChunks() {
        return loadedChunks;
    }

    public DifficultyInstance m_6436_(BlockPos pos) {
        return new DifficultyInstance();
    }

    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        String line = "sound " + sound.getLocation() + " at " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
        sounds.add(line);
        System.out.println(line);
    }

    public List<String> getSounds() {
        return sounds;
    }

    public boolean m_7967_(Entity entity) {
        if (entity.m_213877_() || entities.containsKey(entity.m_20148_())) return false;
        entities.put(entity.m_20148_(), entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.m_20148_(), entity);
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities.values());
    }

    protected Entity lookupEntity(UUID id) {
        Entity entity = entities.get(id);
        return entity == null || entity.m_213877_() ? null : entity;
    }
}
