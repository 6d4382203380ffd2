// Stand-in for Minecraft's ServerLevel: the server's overworld, its entities, saved data and forced chunks.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final DimensionDataStorage dataStorage;
    /** Forced-chunk tickets: mod id -> owner -> chunk keys. */
    private final Map<String, Map<UUID, Set<Long>>> forcedChunks = new LinkedHashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, Path dataFolder) {
        super(server, dimension, seed);
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    @Override
    public void m_47205_(Entity entity) {
        m_7967_(entity);
    }

    public Entity m_8791_(UUID id) {
        return lookupEntity(id);
    }

    /**
     * The list is built again from the entities on every call, so editing it never changes the
     * level; Minecraft's method returns the level's live player list.
     */
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getEntities()) {
            if (entity instanceof ServerPlayer player) players.add(player);
        }
        return players;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public Map<UUID, Set<Long>> getForcedChunks(String modId) {
        return forcedChunks.computeIfAbsent(modId, ignored -> new LinkedHashMap<>());
    }

    public Map<String, Map<UUID, Set<Long>>> getAllForcedChunks() {
        return forcedChunks;
    }

    /** Every chunk that some ticket keeps loaded. */
    public Set<Long> forcedChunkKeys() {
        Set<Long> keys = new LinkedHashSet<>();
        forcedChunks.values().forEach(owners -> owners.values().forEach(keys::addAll));
        return keys;
    }
}
