// Stand-in for Forge's ForgeChunkManager: forced-chunk tickets per level, mod and owner, validated by each mod's callback at start-up.
package net.minecraftforge.common.world;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public final class ForgeChunkManager {
    private static final Map<String, LoadingValidationCallback> CALLBACKS = new ConcurrentHashMap<>();

    private ForgeChunkManager() {
    }

    public static void setForcedChunkLoadingCallback(String modId, LoadingValidationCallback callback) {
        CALLBACKS.put(modId, callback);
    }

    public static boolean forceChunk(ServerLevel level, String modId, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        Map<UUID, Set<Long>> owners = level.getForcedChunks(modId);
        long key = ChunkPos.m_45589_(chunkX, chunkZ);
        // The ticking flag is ignored here, whereas Forge keeps ticking and non-ticking tickets
        // apart.
        if (add) {
            level.m_6325_(chunkX, chunkZ);
            return owners.computeIfAbsent(owner, ignored -> new LinkedHashSet<>()).add(key);
        }
        Set<Long> chunks = owners.get(owner);
        boolean removed = chunks != null && chunks.remove(key);
        if (chunks != null && chunks.isEmpty()) owners.remove(owner);
        return removed;
    }

    /** Hands each mod's restored tickets to the callback it registered; tickets it leaves stay forced. */
    public static void validateTickets(ServerLevel level) {
        level.getAllForcedChunks().forEach((modId, owners) -> {
            LoadingValidationCallback callback = CALLBACKS.get(modId);
            if (callback != null) callback.validateTickets(level, new TicketHelper(owners));
        });
    }

    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper ticketHelper);
    }

    public static class TicketHelper {
        private final Map<UUID, Set<Long>> tickets;

        TicketHelper(Map<UUID, Set<Long>> tickets) {
            this.tickets = tickets;
        }

        /**
         * Each owner maps to one set here, whereas Forge gives each owner a pair of non-ticking
         * and ticking sets.
         */
        public Map<UUID, Set<Long>> getEntityTickets() {
            return Collections.unmodifiableMap(tickets);
        }

        public void removeAllTickets(UUID owner) {
            tickets.remove(owner);
        }
    }
}
