/*
 * Runs every active assault. On first use it restores saved instances, their bossbars and their
 * chunk tickets. On each call to tick it keeps raider highlights and long-range movement going,
 * and once every 20 server ticks it drives each instance through its PREPARING and ACTIVE phases.
 * Instances live in AssaultSavedData keyed by id, and bossbars sit in a matching in-memory map;
 * finish and fail remove an instance from both. Raiders are tracked by UUID and resolved against
 * the level each second, and the live ones are handed with the in-range players to AssaultAi.
 * Public instance methods load the saved data when it is still null.
 */
package cn.fendetra.tawassault;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One manager per MinecraftServer. The constructor is private, so managers come only from get and
 * the MANAGERS map.
 */
public final class AssaultManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("TAW Assault");
    /**
     * Weak keys let the map drop a manager once its server is no longer referenced elsewhere, even
     * without remove. Access goes through the synchronized static methods.
     */
    private static final Map<MinecraftServer, AssaultManager> MANAGERS = new WeakHashMap<>();
    /**
     * How many ticks a raider UUID may stay unresolvable before resolveRaiders drops it. Each
     * once-per-second pass adds 20, so a raider missing for ten passes in a row (20, 40 … 200) is
     * removed on the tenth.
     */
    private static final int MISSING_RAIDER_GRACE_TICKS = 200;

    private final MinecraftServer server;
    /**
     * Bossbars are not saved. initialize rebuilds one per restored instance, and updateBossbar
     * recreates any entry that is missing.
     */
    private final Map<UUID, ServerBossEvent> bossbars = new HashMap<>();
    /**
     * Stays null until initialize loads it. Every public instance method calls initialize first
     * when this is still null.
     */
    private AssaultSavedData data;

    private AssaultManager(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Returns the server's manager, creating it on the first request. It is synchronized with
     * remove, so both see the same map state.
     */
    public static synchronized AssaultManager get(MinecraftServer server) {
        return MANAGERS.computeIfAbsent(server, AssaultManager::new);
    }

    /**
     * Drops the server's manager and tears down its bossbars before clearing the map. It does
     * nothing when no manager is registered. Saved instances and chunk tickets are not touched
     * here.
     */
    public static synchronized void remove(MinecraftServer server) {
        AssaultManager manager = MANAGERS.remove(server);
        if (manager != null) {
            manager.bossbars.values().forEach(ServerBossEvent::m_7706_);
            manager.bossbars.clear();
        }
    }

    /**
     * Does its work only once: the first call loads saved data, recreates bossbars, fills in
     * missing total timers and re-forces every chunk each instance recorded. Later calls return at
     * once. An instance whose dimension is not loaded still gets a bossbar, but gets no timer
     * repair and no tickets.
     */
    public void initialize() {
        if (data != null) {
            return;
        }
        data = AssaultSavedData.get(server);
        for (AssaultInstance instance : data.instances().values()) {
            bossbars.put(instance.id(), createBossbar(instance));
            ServerLevel level = server.m_129880_(instance.dimension());
            if (level != null) {
                ensureTotalTimer(instance, level);
                // forcedChunks holds packed chunk keys. ChunkPos(long) unpacks each into x and z,
                // and the instance id is the ticket owner, so validateChunkTickets can match
                // tickets to assaults later.
                for (long key : instance.forcedChunks()) {
                    ChunkPos chunk = new ChunkPos(key);
                    // add=true registers the ticket and ticking=true asks for a ticking chunk.
                    // updateForcedChunks and releaseAllChunks pass add=false with the same owner
                    // to release it.
                    ForgeChunkManager.forceChunk(
                            level,
                            "taw_assault",
                            instance.id(),
                            chunk.f_45578_,
                            chunk.f_45579_,
                            true,
                            true
                    );
                }
            }
        }
        LOGGER.info("Restored {} active assault(s)", data.instances().size());
    }

    /**
     * Receives the tickets a level restored and removes every ticket whose owner UUID is not an
     * assault saved for this same dimension. If reading the saved data throws, the error is logged
     * and nothing is removed.
     */
    public static void validateChunkTickets(ServerLevel level, ForgeChunkManager.TicketHelper tickets) {
        Set<UUID> active = new HashSet<>();
        try {
            for (AssaultInstance instance : AssaultSavedData.get(level.m_7654_()).instances().values()) {
                if (instance.dimension().equals(level.m_46472_())) {
                    active.add(instance.id());
                }
            }
        } catch (RuntimeException exception) {
            LOGGER.error("Could not validate restored assault chunk tickets", exception);
            return;
        }
        // Loops over a copy of the owner keys, so removing tickets inside the loop does not touch
        // the set being iterated.
        for (UUID owner : List.copyOf(tickets.getEntityTickets().keySet())) {
            if (!active.contains(owner)) {
                tickets.removeAllTickets(owner);
            }
        }
    }

    /**
     * Long-range movement and highlight upkeep run on every call. Per-instance logic runs only
     * when the server tick count is divisible by 20. A RuntimeException in one instance fails only
     * that instance, and the saved data is marked dirty once after the loop.
     */
    public void tick() {
        if (data == null) {
            initialize();
        }
        tickLongRangeMovement();
        // Instance logic runs once per second
        if (server.m_129921_() % 20 != 0) {
            return;
        }
        // This is a copy because tickInstance can fail or finish an instance, which removes it
        // from the map during iteration.
        List<AssaultInstance> instances = new ArrayList<>(data.instances().values());
        for (AssaultInstance instance : instances) {
            try {
                tickInstance(instance);
            } catch (RuntimeException exception) {
                LOGGER.error("Assault {} failed during tick", instance.id(), exception);
                fail(instance, "internal error");
            }
        }
        data.m_77762_();
    }

    /**
     * Creates an instance and fixes its start and end game times from the definition's total
     * timeout. Both the given players and any player already in range become participants. The
     * start is announced to the in-range players, then the current wave moves to PREPARING.
     * Returns the new id.
     */
    public UUID start(
            AssaultDefinition definition,
            ServerLevel level,
            BlockPos center,
            Collection<ServerPlayer> initialParticipants
    ) {
        if (data == null) {
            initialize();
        }
        AssaultInstance instance = AssaultInstance.create(definition, level.m_46472_(), center);
        long gameTime = level.m_46467_();
        instance.assaultStartGameTime(gameTime);
        instance.assaultEndGameTime(gameTime + definition.totalTimeoutTicks());
        initialParticipants.forEach(player -> instance.participants().add(player.m_20148_()));
        data.instances().put(instance.id(), instance);
        bossbars.put(instance.id(), createBossbar(instance));
        // Only players inside the range at start receive the start message and sound. The given
        // initialParticipants outside range are recorded but not told.
        List<ServerPlayer> nearby = viewersInRange(instance, level);
        nearby.forEach(player -> instance.participants().add(player.m_20148_()));
        announce(instance, level, nearby, definition.display().startMessage(), definition.display().startSound());
        beginPreparing(instance, level);
        data.m_77762_();
        LOGGER.info(
                "Started assault {} ({}) at {} in {}",
                instance.id(),
                definition.id(),
                center,
                level.m_46472_().m_135782_()
        );
        return instance.id();
    }

    public UUID start(
            ResourceLocation definitionId,
            ServerLevel level,
            BlockPos center,
            Collection<ServerPlayer> initialParticipants
    ) {
        // An unknown id throws IllegalArgumentException before any state is created.
        AssaultDefinition definition = AssaultDefinitionManager.INSTANCE.get(definitionId)
                .orElseThrow(() -> new IllegalArgumentException("Unknown assault definition " + definitionId));
        return start(definition, level, center, initialParticipants);
    }

    /**
     * Returns false for an unknown id. Otherwise it fails the assault, which announces failure and
     * discards raiders when the definition's cleanupOnFailure is set.
     */
    public boolean stop(UUID id) {
        if (data == null) {
            initialize();
        }
        AssaultInstance instance = data.instances().get(id);
        if (instance == null) {
            return false;
        }
        fail(instance, "stopped by administrator");
        return true;
    }

    /**
     * Moves the player above the first tracked raider that resolves as live, falling back to the
     * wave's spawn ground and then to the assault centre. Y is one above the
     * MOTION_BLOCKING_NO_LEAVES heightmap at that column, x and z are centred on the block, and
     * the player keeps their rotation. Returns false for an unknown assault or an unloaded
     * dimension.
     */
    public boolean teleportToSquad(ServerPlayer player, UUID id) {
        if (data == null) {
            initialize();
        }
        AssaultInstance instance = data.instances().get(id);
        if (instance == null) {
            return false;
        }
        ServerLevel level = server.m_129880_(instance.dimension());
        if (level == null) {
            return false;
        }
        BlockPos anchor = instance.spawnGround();
        for (UUID raiderId : instance.raiders()) {
            Entity entity = level.m_8791_(raiderId);
            if (
                (entity instanceof LivingEntity living)
                    && living.m_6084_()
                    && !living.m_213877_()
            ) {
                anchor = living.m_20183_();
                break;
            }
        }
        if (anchor == null) {
            anchor = instance.center();
        }
        int safeY = level.m_6924_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                anchor.m_123341_(),
                anchor.m_123343_()
        ) + 1;
        player.m_8999_(
                level,
                anchor.m_123341_() + 0.5, safeY, anchor.m_123343_() + 0.5,
                player.m_146908_(), player.m_146909_()
        );
        return true;
    }

    /**
     * Sends one clickable squad announcement per assault that currently tracks raiders, and only
     * to a player passing the level-2 permission check. For anyone else it returns before even
     * loading the saved data.
     */
    public void announceExistingSquadsTo(ServerPlayer operator) {
        if (!operator.m_20310_(2)) {
            return;
        }
        if (data == null) {
            initialize();
        }
        for (AssaultInstance instance : data.instances().values()) {
            if (instance.raiders().isEmpty()) {
                continue;
            }
            ServerLevel level = server.m_129880_(instance.dimension());
            if (level != null) {
                operator.m_213846_(createSquadAnnouncement(instance, level));
            }
        }
    }

    /**
     * Fails every instance with the administrator reason and returns how many there were. It loops
     * over a copy because fail removes entries.
     */
    public int stopAll() {
        if (data == null) {
            initialize();
        }
        List<AssaultInstance> instances = new ArrayList<>(data.instances().values());
        instances.forEach(instance -> fail(instance, "stopped by administrator"));
        return instances.size();
    }

    /**
     * Builds one line per instance: id, definition id, lower-case phase name, 1-based wave over
     * total waves and the tracked raider count. Example: "<id> <def> active wave 2/3 raiders=5".
     */
    public List<String> summaries() {
        if (data == null) {
            initialize();
        }
        List<String> summaries = new ArrayList<>();
        for (AssaultInstance instance : data.instances().values()) {
            summaries.add(instance.id()
                    + " " + instance.definition().id()
                    + " " + instance.phase().name().toLowerCase()
                    + " wave " + (instance.waveIndex() + 1)
                    + "/" + instance.definition().waves().size()
                    + " raiders=" + instance.raiders().size());
        }
        return summaries;
    }

    /**
     * Handles one instance once per second, and the order matters. The total timer and the
     * no-player timeout are checked first and can end the instance early. Raiders are then
     * resolved and leashed and the bossbar refreshed. Next the retarget, glow, cohesion and chunk
     * timers fire when due, and only then does the phase logic run.
     */
    private void tickInstance(AssaultInstance instance) {
        ServerLevel level = server.m_129880_(instance.dimension());
        if (level == null) {
            fail(instance, "dimension unavailable");
            return;
        }
        long gameTime = level.m_46467_();
        ensureTotalTimer(instance, level);
        // The total limit applies in every phase, including PREPARING.
        if (gameTime >= instance.assaultEndGameTime()) {
            fail(instance, "assault total time expired");
            return;
        }

        List<ServerPlayer> viewers = viewersInRange(instance, level);
        // Attack targets are exactly the in-range viewers, so AI commands only ever aim at players
        // inside range.
        List<ServerPlayer> targets = viewers;
        for (ServerPlayer viewer : viewers) {
            instance.participants().add(viewer.m_20148_());
        }
        // noPlayerSince is -1 while anyone is in range and otherwise holds the first empty pass.
        // Example: with a 600-tick timeout and emptiness first seen at game time 1000, the pass at
        // or after 1600 fails the instance.
        updateNoPlayerTimer(instance, gameTime, viewers);
        if (instance.noPlayerSince() >= 0L
                && gameTime - instance.noPlayerSince() >= instance.definition().noPlayerTimeoutTicks()) {
            fail(instance, "no players in range");
            return;
        }
        // resolveRaiders also prunes dead and long-missing UUIDs, so instance.raiders() may shrink
        // here before the phase checks below read it.
        List<LivingEntity> raiders = resolveRaiders(instance, level);
        // Runs before the bossbar update and AI commands, so raiders pulled back from beyond the
        // leash are commanded from their new position.
        keepRaidersInBounds(instance, level, raiders);
        updateBossbar(instance, level, viewers, raiders);

        AssaultDefinition.AiSettings ai = instance.definition().ai();
        // Retargeting needs both raiders and players. The next retarget is scheduled from now, so
        // a pass skipped for lack of either fires again as soon as both are present.
        if (!raiders.isEmpty() && !targets.isEmpty() && gameTime >= instance.nextRetargetTick()) {
            AssaultAi.commandRaiders(
                    raiders,
                    targets,
                    instance.center(),
                    instance.definition().range(),
                    ai
            );
            logPursuitStatus(instance, raiders, targets);
            instance.nextRetargetTick(gameTime + ai.retargetIntervalTicks());
        }
        if (!raiders.isEmpty() && gameTime >= instance.nextGlowTick()) {
            // Each raider stores its own absolute glow deadline. maintainHighlightState runs on
            // every tick and switches the glow off once game time passes that deadline, between
            // these pulses as well.
            long glowUntil = gameTime + ai.glowDurationTicks();
            for (LivingEntity raider : raiders) {
                raider.m_146915_(true);
                raider.getPersistentData().m_128356_(
                        "TawAssaultGlowUntil",
                        glowUntil
                );
            }
            LOGGER.info(
                    "Assault {} highlight pulse: {} raiders for {} ticks; next pulse in {} ticks",
                    instance.id(),
                    raiders.size(),
                    ai.glowDurationTicks(),
                    ai.glowIntervalTicks()
            );
            instance.nextGlowTick(gameTime + ai.glowIntervalTicks());
        }
        // updateMarchingBuff and maintainCohesion run even with nobody in range; maintainPursuit
        // runs only when there is someone to pursue.
        if (!raiders.isEmpty() && gameTime >= instance.nextCohesionTick()) {
            AssaultAi.updateMarchingBuff(raiders, targets, ai);
            if (!targets.isEmpty()) {
                AssaultAi.maintainPursuit(
                        raiders,
                        targets,
                        instance.center(),
                        instance.definition().range(),
                        ai
                );
            }
            AssaultAi.maintainCohesion(
                    raiders,
                    targets,
                    instance.center(),
                    instance.definition().range(),
                    ai
            );
            instance.nextCohesionTick(gameTime + ai.cohesionIntervalTicks());
        }
        // Forced chunks follow the raiders at most once per 20 game ticks. beginPreparing and
        // spawnWave reset this deadline to force an immediate update.
        if (gameTime >= instance.nextChunkUpdateTick()) {
            updateForcedChunks(instance, level, raiders);
            instance.nextChunkUpdateTick(gameTime + 20L);
        }

        // While PREPARING nothing below runs. The wave spawns on the first pass at or after
        // phaseEndGameTime and is announced to the viewers of that pass.
        if (instance.phase() == AssaultInstance.Phase.PREPARING) {
            if (gameTime >= instance.phaseEndGameTime()) {
                spawnWave(instance, level, gameTime, viewers);
            }
            return;
        }

        // An empty tracked set in ACTIVE counts as a cleared wave. This includes raiders dropped
        // after the missing grace period, not only killed ones.
        if (instance.raiders().isEmpty()) {
            completeWave(instance, level);
            return;
        }
        triggerLastStandIfNeeded(instance, level, raiders, targets, gameTime);
        // On wave timeout the wave's timeoutAction decides: FAIL ends the assault, and any other
        // action advances without the wave's rewards.
        if (gameTime >= instance.phaseEndGameTime()) {
            if (instance.definition().waves().get(instance.waveIndex()).timeoutAction()
                    == AssaultDefinition.TimeoutAction.FAIL) {
                fail(instance, "wave timed out");
            } else {
                advanceTimedOutWave(instance, level);
            }
        }
    }

    /**
     * Fires at most once per wave, because lastStandWave records it. It needs players in range and
     * a positive initial count. Only raiders whose TawAssaultWave tag equals the current index
     * count, so survivors carried over from a timed-out wave do not keep it from firing.
     */
    private void triggerLastStandIfNeeded(
            AssaultInstance instance,
            ServerLevel level,
            List<LivingEntity> raiders,
            List<ServerPlayer> targets,
            long gameTime
    ) {
        if (
            targets.isEmpty()
                || instance.lastStandWave() == instance.waveIndex()
                || instance.initialRaiderCount() <= 0
        ) {
            return;
        }
        List<LivingEntity> currentWaveRaiders = new ArrayList<>();
        for (LivingEntity raider : raiders) {
            if (raider.getPersistentData().m_128451_("TawAssaultWave") == instance.waveIndex()) {
                currentWaveRaiders.add(raider);
            }
        }
        AssaultDefinition.AiSettings ai = instance.definition().ai();
        // Example: 12 initial raiders with lastStandFraction 0.25 gives ceil(3.0) = 3, so the last
        // stand starts when 1 to 3 current-wave raiders remain. The max with 1 keeps the threshold
        // at least 1 for tiny fractions.
        int threshold = Math.max(1, (int) Math.ceil(
                instance.initialRaiderCount() * ai.lastStandFraction()
        ));
        if (currentWaveRaiders.isEmpty() || currentWaveRaiders.size() > threshold) {
            return;
        }
        // Few raiders are left: bring the distant ones next to the nearest player
        List<LivingEntity> distantRaiders = new ArrayList<>();
        List<ServerPlayer> assignedTargets = new ArrayList<>();
        // A raider is moved only if it is farther than lastStandTriggerDistance from its nearest
        // player. The comparison is squared, so a distance of 32 is checked against 1024. Each
        // raider is paired with its own nearest player by list index.
        for (LivingEntity raider : currentWaveRaiders) {
            ServerPlayer nearest = nearestPlayer(raider, targets);
            double triggerDistance = ai.lastStandTriggerDistance();
            if (
                nearest != null
                    && raider.m_20280_(nearest) > triggerDistance * triggerDistance
            ) {
                distantRaiders.add(raider);
                assignedTargets.add(nearest);
            }
        }
        // If every remaining raider is already close, lastStandWave is not set and the check
        // repeats on later passes.
        if (distantRaiders.isEmpty()) {
            return;
        }
        // The glow deadline never runs past the assault's end time.
        long glowUntil = Math.min(
                instance.assaultEndGameTime(),
                gameTime + ai.lastStandGlowTicks()
        );
        for (int index = 0; index < distantRaiders.size(); index++) {
            LivingEntity raider = distantRaiders.get(index);
            ServerPlayer target = assignedTargets.get(index);
            Vec3 destination = findLastStandPosition(
                    level,
                    target,
                    index,
                    distantRaiders.size(),
                    instance.id(),
                    ai.lastStandRedeployRadius()
            );
            // Mobs have their navigation halted and their target set to the assigned player before
            // the move.
            if (raider instanceof Mob mob) {
                mob.m_21573_().m_26573_();
                mob.m_6710_(target);
            }
            raider.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
            raider.m_146915_(true);
            raider.getPersistentData().m_128356_(
                    "TawAssaultGlowUntil",
                    glowUntil
            );
            // Uses the same effect as the spawn slow-fall setting, for 100 ticks, with ambient and
            // particles off and the icon shown.
            raider.m_7292_(new MobEffectInstance(
                    MobEffects.f_19591_,
                    100, 0, false, false, true
            ));
        }
        instance.lastStandWave(instance.waveIndex());
        data.m_77762_();
        LOGGER.info(
                "Assault {} wave {}/{} last stand: moved and highlighted {} of {} remaining current-wave raiders near players",
                instance.id(),
                instance.waveIndex() + 1,
                instance.definition().waves().size(),
                distantRaiders.size(),
                currentWaveRaiders.size()
        );
    }

    /**
     * Does a linear scan by squared distance. It returns null only for an empty list; on a tie the
     * earlier player wins.
     */
    private static ServerPlayer nearestPlayer(
            LivingEntity raider,
            List<ServerPlayer> targets
    ) {
        ServerPlayer nearest = null;
        double nearestDistanceSqr = Double.MAX_VALUE;
        for (ServerPlayer target : targets) {
            double distanceSqr = raider.m_20280_(target);
            if (distanceSqr < nearestDistanceSqr) {
                nearest = target;
                nearestDistanceSqr = distanceSqr;
            }
        }
        return nearest;
    }

    /**
     * Raider index of count gets an angle of phase plus index/count of a full turn, where phase is
     * the id hash folded into 0–359 degrees. The radius cycles by index % 3 - 1. Example: radius 6
     * with 4 raiders gives radii 5, 6, 7, 5 at 90° steps. The result is block-centred, one above
     * the heightmap surface.
     */
    private static Vec3 findLastStandPosition(
            ServerLevel level,
            ServerPlayer target,
            int index,
            int count,
            UUID assaultId,
            double redeployRadius
    ) {
        // Spread raiders on a ring around the target, offset per assault
        double phase = Math.floorMod(assaultId.hashCode(), 360) * Math.PI / 180.0;
        double angle = phase + (2.0 * Math.PI * index / Math.max(1, count));
        double radius = redeployRadius + index % 3 - 1.0;
        int x = (int) Math.floor(target.m_20185_() + Math.cos(angle) * radius);
        int z = (int) Math.floor(target.m_20189_() + Math.sin(angle) * radius);
        int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new Vec3(x + 0.5, surfaceY + 1.0, z + 0.5);
    }

    /**
     * Acts only when assaultEndGameTime is not positive. It then measures the total timeout from
     * the current game time and marks the data dirty; otherwise it does nothing.
     */
    private void ensureTotalTimer(AssaultInstance instance, ServerLevel level) {
        if (instance.assaultEndGameTime() > 0L) {
            return;
        }
        long start = level.m_46467_();
        instance.assaultStartGameTime(start);
        instance.assaultEndGameTime(start + instance.definition().totalTimeoutTicks());
        data.m_77762_();
    }

    /**
     * Picks a fresh spawn site for the current wave, resets initialRaiderCount to 0 and sets the
     * prepare deadline. The immediate chunk update gets no raiders, so only the square around the
     * new spawn ground stays forced. Raiders still alive from earlier waves regain their chunks on
     * the next pass, because nextChunkUpdateTick is set to now.
     */
    private void beginPreparing(AssaultInstance instance, ServerLevel level) {
        AssaultDefinition definition = instance.definition();
        AssaultDefinition.Wave wave = definition.waves().get(instance.waveIndex());
        AssaultTerrain.Site site = AssaultTerrain.selectSite(
                level,
                instance.center(),
                definition.spawn(),
                level.f_46441_
        );
        instance.phase(AssaultInstance.Phase.PREPARING);
        instance.spawnGround(site.ground());
        instance.initialRaiderCount(0);
        instance.phaseEndGameTime(level.m_46467_() + wave.prepareTicks());
        instance.nextChunkUpdateTick(level.m_46467_());
        updateForcedChunks(instance, level, List.of());
        LOGGER.info(
                "Assault {} wave {}/{} terrain prepared at {} (dry {}/9, relief {})",
                instance.id(),
                instance.waveIndex() + 1,
                definition.waves().size(),
                site.ground(),
                site.drySamples(),
                site.relief()
        );
    }

    /**
     * Spawns each entry's sampled count around the stored spawn ground. Consecutive successful
     * raiders are grouped into squads of squadSize; squadMembers starts full, so the first raider
     * opens a new squad. Example: squadSize 4 with entries of 3 and 3 puts raiders 1–4 in one
     * squad and 5–6 in another, across entry boundaries. If nothing spawns, the assault fails.
     */
    private void spawnWave(
            AssaultInstance instance,
            ServerLevel level,
            long gameTime,
            List<ServerPlayer> players
    ) {
        AssaultDefinition definition = instance.definition();
        AssaultDefinition.Wave wave = definition.waves().get(instance.waveIndex());
        // The site is rebuilt from the stored spawn ground, so spawning reuses the ground chosen
        // in beginPreparing instead of selecting again.
        AssaultTerrain.Site site = new AssaultTerrain.Site(instance.spawnGround(), 9, 0, 0);
        int spawned = 0;
        Map<ResourceLocation, Integer> spawnedByType = new HashMap<>();
        int squadSize = definition.ai().squadSize();
        int squadMembers = squadSize;
        UUID squadId = null;
        for (AssaultDefinition.SpawnEntry entry : wave.entries()) {
            int count = entry.count().sample(level.f_46441_);
            for (int index = 0; index < count; index++) {
                if (squadMembers >= squadSize) {
                    squadId = UUID.randomUUID();
                    squadMembers = 0;
                }
                LivingEntity entity = spawnRaider(instance, level, site, entry, squadId);
                if (entity != null) {
                    instance.raiders().add(entity.m_20148_());
                    spawned++;
                    squadMembers++;
                    spawnedByType.merge(entry.entity(), 1, Integer::sum);
                }
            }
        }
        if (spawned == 0) {
            fail(instance, "wave created no valid living entities");
            return;
        }
        instance.phase(AssaultInstance.Phase.ACTIVE);
        instance.initialRaiderCount(spawned);
        instance.phaseEndGameTime(gameTime + wave.timeoutTicks());
        // Retarget, glow and chunk updates fall due at once; cohesion waits one interval.
        instance.nextRetargetTick(gameTime);
        instance.nextGlowTick(gameTime);
        instance.nextCohesionTick(gameTime + definition.ai().cohesionIntervalTicks());
        instance.nextChunkUpdateTick(gameTime);
        announce(
                instance,
                level,
                players,
                definition.display().waveMessage().m_6881_()
                        .m_130946_(" " + (instance.waveIndex() + 1) + "/" + definition.waves().size()),
                definition.display().waveSound()
        );
        // Chunks are refreshed right away, so the new raiders are covered before the next pass.
        updateForcedChunks(instance, level, resolveRaiders(instance, level));
        announceSquadToOperators(instance, level);
        LOGGER.info(
                "Assault {} spawned wave {}/{} with {} raiders: {}",
                instance.id(),
                instance.waveIndex() + 1,
                definition.waves().size(),
                spawned,
                spawnedByType
        );
    }

    /**
     * Builds one raider. It resolves the type, rejects non-living results, places the entity using
     * AssaultTerrain and finalises mobs with spawn type EVENT. It then applies entry NBT,
     * attributes, equipment, effects and tags, marks the entity with assault id, wave index and
     * squad, and adds it to the level. Returns null on any failure, after discarding whatever was
     * created.
     */
    private LivingEntity spawnRaider(
            AssaultInstance assault,
            ServerLevel level,
            AssaultTerrain.Site site,
            AssaultDefinition.SpawnEntry entry,
            UUID squadId
    ) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(entry.entity());
        if (type == null) {
            LOGGER.warn("Unknown assault entity type {}", entry.entity());
            return null;
        }
        Entity raw = type.m_20615_(level);
        if (!(raw instanceof LivingEntity entity)) {
            LOGGER.warn("Assault entity {} is not a LivingEntity", entry.entity());
            if (raw != null) {
                raw.m_146870_();
            }
            return null;
        }
        Vec3 position = AssaultTerrain.findSpawnPosition(
                level,
                site,
                assault.definition().spawn(),
                level.f_46441_
        );
        entity.m_7678_(
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                level.f_46441_.m_188501_() * 360.0f,
                0.0f
        );
        if (entity instanceof Mob mob) {
            DifficultyInstance difficulty = level.m_6436_(entity.m_20183_());
            mob.m_6518_(level, difficulty, MobSpawnType.EVENT, null, null);
        }
        // The configured tag is merged over a full save of the entity and loaded back. Loading can
        // move the entity, so the position is set again with the rotation it now has.
        if (!entry.nbt().m_128456_()) {
            // Merge configured NBT without overriding identity or position
            CompoundTag base = new CompoundTag();
            entity.m_20240_(base);
            CompoundTag custom = entry.nbt().m_6426_();
            custom.m_128473_("UUID");
            custom.m_128473_("UUIDMost");
            custom.m_128473_("UUIDLeast");
            custom.m_128473_("Pos");
            custom.m_128473_("Dimension");
            base.m_128391_(custom);
            entity.m_20258_(base);
            entity.m_7678_(
                    position.f_82479_,
                    position.f_82480_,
                    position.f_82481_,
                    entity.m_146908_(),
                    entity.m_146909_()
            );
        }
        // Attributes come after the NBT load, so configured base values win over attribute data in
        // the NBT.
        applyAttributes(entity, entry);
        applyEquipment(entity, entry);
        applyEffects(entity, entry);
        for (String tag : entry.tags()) {
            entity.m_20049_(tag);
        }
        // TawAssaultWave is read back by triggerLastStandIfNeeded to tell this wave's raiders from
        // carried-over ones. The taw_assault_raider tag is removed again by clearTrackedMarching.
        entity.m_20049_("taw_assault_raider");
        entity.getPersistentData().m_128362_("TawAssaultId", assault.id());
        entity.getPersistentData().m_128405_("TawAssaultWave", assault.waveIndex());
        AssaultAi.assignStableSquad(entity, squadId);
        if (entity instanceof Mob mob) {
            mob.m_21530_();
        }
        int slowFallingTicks = assault.definition().spawn().slowFallingTicks();
        if (slowFallingTicks > 0) {
            entity.m_7292_(new MobEffectInstance(
                    MobEffects.f_19591_,
                    slowFallingTicks,
                    0,
                    false,
                    false,
                    true
            ));
        }
        // Success is checked by looking the UUID up again. If the entity was removed, or the level
        // returns a different entity for that UUID, it is discarded and null returned.
        level.m_47205_(entity);
        if (entity.m_213877_() || level.m_8791_(entity.m_20148_()) != entity) {
            entity.m_146870_();
            LOGGER.warn("Failed to add assault entity {}", entry.entity());
            return null;
        }
        return entity;
    }

    /**
     * Sets the base value of each configured attribute the entity has, skipping unknown ids and
     * attributes it lacks. If max health changed and the entry's NBT has no Health key, current
     * health is set to the new maximum.
     */
    private static void applyAttributes(
            LivingEntity entity,
            AssaultDefinition.SpawnEntry entry
    ) {
        boolean changedMaxHealth = false;
        for (Map.Entry<ResourceLocation, Double> configured : entry.attributes().entrySet()) {
            Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(configured.getKey());
            if (attribute == null) {
                continue;
            }
            AttributeInstance instance = entity.m_21051_(attribute);
            if (instance == null) {
                continue;
            }
            instance.m_22100_(configured.getValue());
            if (attribute == Attributes.f_22276_) {
                changedMaxHealth = true;
            }
        }
        if (changedMaxHealth && !entry.nbt().m_128441_("Health")) {
            entity.m_21153_(entity.m_21233_());
        }
    }

    /**
     * Gives each configured slot a stack of the item and count, copying the spec's NBT when it is
     * non-empty; unknown items are skipped. For mobs the slot's drop chance is taken from the
     * spec, narrowed to float.
     */
    private static void applyEquipment(
            LivingEntity entity,
            AssaultDefinition.SpawnEntry entry
    ) {
        for (Map.Entry<EquipmentSlot, AssaultDefinition.ItemSpec> configured :
                entry.equipment().entrySet()) {
            AssaultDefinition.ItemSpec spec = configured.getValue();
            Item item = ForgeRegistries.ITEMS.getValue(spec.item());
            if (item == null) {
                continue;
            }
            ItemStack stack = new ItemStack(item, spec.count());
            if (!spec.nbt().m_128456_()) {
                stack.m_41751_(spec.nbt().m_6426_());
            }
            entity.m_8061_(configured.getKey(), stack);
            if (entity instanceof Mob mob) {
                mob.m_21409_(configured.getKey(), (float) spec.dropChance());
            }
        }
    }

    /**
     * Adds each known effect with the spec's duration, amplifier, ambient and particle flags, and
     * the icon shown. Unknown effect ids are skipped silently.
     */
    private static void applyEffects(
            LivingEntity entity,
            AssaultDefinition.SpawnEntry entry
    ) {
        for (AssaultDefinition.EffectSpec spec : entry.effects()) {
            MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(spec.id());
            if (effect != null) {
                entity.m_7292_(new MobEffectInstance(
                        effect,
                        spec.duration(),
                        spec.amplifier(),
                        spec.ambient(),
                        spec.particles(),
                        true
                ));
            }
        }
    }

    /**
     * Maps tracked UUIDs to live entities and prunes as it goes. A found entity that fails the
     * live checks is dropped at once. A found live one clears its missing counter. An unfound one
     * gains 20 per call until MISSING_RAIDER_GRACE_TICKS. Unfound raiders therefore stay tracked,
     * and keep the wave active, for up to ten passes. The live list then goes to
     * AssaultAi.ensureStableSquads.
     */
    private List<LivingEntity> resolveRaiders(AssaultInstance instance, ServerLevel level) {
        List<LivingEntity> resolved = new ArrayList<>();
        Iterator<UUID> iterator = instance.raiders().iterator();
        while (iterator.hasNext()) {
            UUID id = iterator.next();
            Entity entity = level.m_8791_(id);
            if (entity instanceof LivingEntity living) {
                instance.missingTicks().remove(id);
                if (living.m_6084_() && !living.m_213877_()) {
                    resolved.add(living);
                } else {
                    iterator.remove();
                }
            } else {
                // Raiders that cannot be found are kept for a grace period before being dropped
                int missing = instance.missingTicks().getOrDefault(id, 0) + 20;
                if (missing >= MISSING_RAIDER_GRACE_TICKS) {
                    instance.missingTicks().remove(id);
                    iterator.remove();
                } else {
                    instance.missingTicks().put(id, missing);
                }
            }
        }
        AssaultAi.ensureStableSquads(resolved, instance.definition().ai().squadSize());
        return resolved;
    }

    /**
     * The leash is range + 96 blocks around the centre, compared squared against block distance.
     * With range 64 the leash is 160, so a raider farther than 160 blocks is teleported to a fresh
     * spawn position. It then gets at least 100 ticks of the effect, or the configured spawn value
     * if that is larger.
     */
    private void keepRaidersInBounds(
            AssaultInstance instance,
            ServerLevel level,
            List<LivingEntity> raiders
    ) {
        double leash = instance.definition().range() + 96.0;
        double leashSqr = leash * leash;
        AssaultTerrain.Site site = new AssaultTerrain.Site(instance.spawnGround(), 9, 0, 0);
        for (LivingEntity raider : raiders) {
            if (raider.m_20183_().m_123331_(instance.center()) <= leashSqr) {
                continue;
            }
            Vec3 position = AssaultTerrain.findSpawnPosition(
                    level,
                    site,
                    instance.definition().spawn(),
                    level.f_46441_
            );
            raider.m_6021_(position.f_82479_, position.f_82480_, position.f_82481_);
            raider.m_7292_(new MobEffectInstance(
                    MobEffects.f_19591_,
                    Math.max(100, instance.definition().spawn().slowFallingTicks()),
                    0,
                    false,
                    false,
                    true
            ));
        }
    }

    /**
     * Grants the finished wave's rewards to every recorded participant, not only those in range
     * now. If another wave exists it advances and prepares it. Otherwise it also grants completion
     * rewards, announces victory to in-range players and finishes the instance.
     */
    private void completeWave(AssaultInstance instance, ServerLevel level) {
        AssaultDefinition definition = instance.definition();
        AssaultDefinition.Wave completed = definition.waves().get(instance.waveIndex());
        AssaultRewards.grant(
                level,
                instance.center(),
                List.copyOf(instance.participants()),
                completed.rewards(),
                level.f_46441_
        );
        if (instance.waveIndex() + 1 < definition.waves().size()) {
            instance.waveIndex(instance.waveIndex() + 1);
            beginPreparing(instance, level);
            return;
        }
        AssaultRewards.grant(
                level,
                instance.center(),
                List.copyOf(instance.participants()),
                definition.completionRewards(),
                level.f_46441_
        );
        List<ServerPlayer> players = viewersInRange(instance, level);
        announce(instance, level, players, definition.display().victoryMessage(), definition.display().victorySound());
        finish(instance, level);
        LOGGER.info("Assault {} completed successfully", instance.id());
    }

    /**
     * Advances without rewards and keeps the old raiders tracked. On the last wave there is
     * nothing to advance to, so the phase deadline is set to the assault end time and the total
     * timer ends the assault on a later pass.
     */
    private void advanceTimedOutWave(AssaultInstance instance, ServerLevel level) {
        AssaultDefinition definition = instance.definition();
        if (instance.waveIndex() + 1 >= definition.waves().size()) {
            instance.phaseEndGameTime(instance.assaultEndGameTime());
            return;
        }
        int oldWave = instance.waveIndex();
        instance.waveIndex(oldWave + 1);
        beginPreparing(instance, level);
        LOGGER.info(
                "Assault {} wave {}/{} timed out; preserving {} raiders and advancing to wave {}/{} without wave reward",
                instance.id(),
                oldWave + 1,
                definition.waves().size(),
                instance.raiders().size(),
                instance.waveIndex() + 1,
                definition.waves().size()
        );
    }

    /**
     * With the level loaded, this strips marching buff, glow and raider tag from tracked raiders.
     * It discards them when cleanupOnFailure is set, announces failure to in-range players and
     * finishes, which releases chunks. With no level, only the bossbar and the saved entry are
     * removed. The reason is logged either way.
     */
    private void fail(AssaultInstance instance, String reason) {
        ServerLevel level = server.m_129880_(instance.dimension());
        if (level != null) {
            clearTrackedMarching(instance, level);
            if (instance.definition().cleanupOnFailure()) {
                discardRaiders(instance, level);
            }
            announce(
                    instance,
                    level,
                    viewersInRange(instance, level),
                    instance.definition().display().failureMessage(),
                    instance.definition().display().failureSound()
            );
            finish(instance, level);
        } else {
            removeBossbar(instance.id());
            data.instances().remove(instance.id());
        }
        LOGGER.warn("Assault {} failed: {}", instance.id(), reason);
    }

    /**
     * The chunks are released before the entry is removed, because releasing needs the instance's
     * forcedChunks. After this, stop and teleportToSquad no longer find the id.
     */
    private void finish(AssaultInstance instance, ServerLevel level) {
        releaseAllChunks(instance, level);
        removeBossbar(instance.id());
        data.instances().remove(instance.id());
        data.m_77762_();
    }

    /**
     * Non-living entities found under a tracked UUID are discarded too. Tracking and missing
     * counters are then emptied.
     */
    private void discardRaiders(AssaultInstance instance, ServerLevel level) {
        for (UUID id : instance.raiders()) {
            Entity entity = level.m_8791_(id);
            if (entity instanceof LivingEntity living) {
                AssaultAi.clearMarchingBuff(living);
                clearHighlight(living);
            }
            if (entity != null) {
                entity.m_146870_();
            }
        }
        instance.raiders().clear();
        instance.missingTicks().clear();
    }

    /**
     * Runs before any discard, so raiders left alive after a failure are no longer buffed, glowing
     * or tagged as raiders.
     */
    private void clearTrackedMarching(AssaultInstance instance, ServerLevel level) {
        for (UUID id : instance.raiders()) {
            Entity entity = level.m_8791_(id);
            if (entity instanceof LivingEntity living) {
                AssaultAi.clearMarchingBuff(living);
                clearHighlight(living);
                living.m_20137_("taw_assault_raider");
            }
        }
    }

    /**
     * Removing the deadline key makes maintainHighlightState leave the entity alone afterwards,
     * since a missing key reads as 0.
     */
    private static void clearHighlight(LivingEntity entity) {
        entity.m_146915_(false);
        entity.getPersistentData().m_128473_("TawAssaultGlowUntil");
    }

    /**
     * Only writes a log line. The first resolved raider is the leader. The player nearest to it is
     * chosen, and every raider's distance to that player is rounded to whole blocks and reported
     * as a closest–farthest span, together with AssaultAi's no-progress figures.
     */
    private void logPursuitStatus(
            AssaultInstance instance,
            List<LivingEntity> raiders,
            List<ServerPlayer> targets
    ) {
        if (raiders.isEmpty() || targets.isEmpty()) {
            return;
        }
        LivingEntity leader = raiders.get(0);
        ServerPlayer nearest = null;
        double distanceSqr = Double.MAX_VALUE;
        for (ServerPlayer target : targets) {
            double candidate = leader.m_20280_(target);
            if (candidate < distanceSqr) {
                distanceSqr = candidate;
                nearest = target;
            }
        }
        if (nearest == null) {
            return;
        }
        AssaultAi.PursuitDiagnostics diagnostics = AssaultAi.pursuitDiagnostics(
                raiders,
                leader
        );
        long closestDistance = Long.MAX_VALUE;
        long farthestDistance = 0L;
        for (LivingEntity raider : raiders) {
            // Distances are square roots of squared distances, rounded to the nearest block, so a
            // raider at squared distance 150 reports 12.
            long distance = Math.round(Math.sqrt(raider.m_20280_(nearest)));
            closestDistance = Math.min(closestDistance, distance);
            farthestDistance = Math.max(farthestDistance, distance);
        }
        LOGGER.info(
                "Assault {} march status: {} raiders, leader {} at {}, player {}, leader distance {}, squad distance {}-{}, no-progress leader={} ticks, assisted={}/{}, max={} ticks",
                instance.id(),
                raiders.size(),
                leader.m_6095_(),
                leader.m_20183_(),
                nearest.m_36316_().getName(),
                Math.round(Math.sqrt(distanceSqr)),
                closestDistance,
                farthestDistance,
                diagnostics.leaderNoProgressTicks(),
                diagnostics.assistedRaiders(),
                raiders.size(),
                diagnostics.maxNoProgressTicks()
        );
    }

    /**
     * Runs on every call to tick, before the once-per-second gate. It resolves raiders directly
     * without pruning or missing counters, updates their glow state, and hands them to
     * AssaultAi.assistLongRangeMovement only when players are in range.
     */
    private void tickLongRangeMovement() {
        for (AssaultInstance instance : data.instances().values()) {
            if (instance.raiders().isEmpty()) {
                continue;
            }
            ServerLevel level = server.m_129880_(instance.dimension());
            if (level == null) {
                continue;
            }
            List<ServerPlayer> targets = attackTargetsInRange(instance, level);
            List<LivingEntity> raiders = new ArrayList<>();
            for (UUID raiderId : instance.raiders()) {
                Entity entity = level.m_8791_(raiderId);
                if (
                    entity instanceof LivingEntity living
                        && living.m_6084_()
                        && !living.m_213877_()
                ) {
                    raiders.add(living);
                }
            }
            maintainHighlightState(raiders, level.m_46467_());
            if (targets.isEmpty()) {
                continue;
            }
            AssaultAi.assistLongRangeMovement(
                    raiders,
                    targets,
                    instance.center(),
                    instance.definition().range(),
                    instance.definition().ai()
            );
        }
    }

    /**
     * Glow deadlines are absolute game times. A later deadline keeps the glow on. A passed
     * deadline turns it off and removes the key. A missing key reads as 0 and the raider is left
     * unchanged.
     */
    private static void maintainHighlightState(
            List<LivingEntity> raiders,
            long gameTime
    ) {
        for (LivingEntity raider : raiders) {
            CompoundTag persistentData = raider.getPersistentData();
            long glowUntil = persistentData.m_128454_(
                    "TawAssaultGlowUntil"
            );
            if (glowUntil > gameTime) {
                raider.m_146915_(true);
            } else if (glowUntil > 0L) {
                raider.m_146915_(false);
                persistentData.m_128473_("TawAssaultGlowUntil");
            }
        }
    }

    /**
     * A player counts when they pass both state checks and their block position lies within range
     * of the centre, compared squared. Example: range 48 accepts a squared block distance up to
     * 2304.
     */
    private List<ServerPlayer> viewersInRange(AssaultInstance instance, ServerLevel level) {
        double rangeSqr = (double) instance.definition().range() * instance.definition().range();
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : level.m_6907_()) {
            if (
                player.m_6084_()
                    && !player.m_5833_()
                    && player.m_20183_().m_123331_(instance.center()) <= rangeSqr
            ) {
                players.add(player);
            }
        }
        return players;
    }

    private List<ServerPlayer> attackTargetsInRange(
            AssaultInstance instance,
            ServerLevel level
    ) {
        return viewersInRange(instance, level);
    }

    /**
     * Builds the message once and sends it to each player in the server's player list who passes
     * the level-2 permission check.
     */
    private void announceSquadToOperators(AssaultInstance instance, ServerLevel level) {
        Component message = createSquadAnnouncement(instance, level);
        for (ServerPlayer operator : server.m_6846_().m_11314_()) {
            if (operator.m_20310_(2)) {
                operator.m_213846_(message);
            }
        }
    }

    /**
     * The shown position comes from the first tracked raider that resolves live, else the spawn
     * ground, else the centre. The message holds a gold prefix, the title, the 1-based wave number
     * and block coordinates. A clickable underlined button then runs the assault teleport command
     * with this assault's id.
     */
    private Component createSquadAnnouncement(
            AssaultInstance instance,
            ServerLevel level
    ) {
        BlockPos position = instance.spawnGround();
        for (UUID raiderId : instance.raiders()) {
            Entity entity = level.m_8791_(raiderId);
            if (
                (entity instanceof LivingEntity living)
                    && living.m_6084_()
                    && !living.m_213877_()
            ) {
                position = living.m_20183_();
                break;
            }
        }
        if (position == null) {
            position = instance.center();
        }
        String command = "/assault teleport " + instance.id();
        Component teleportButton = Component.m_237113_("[传送到袭击小队]")
                .m_130938_(style -> style
                        .m_131140_(ChatFormatting.AQUA)
                        .m_131162_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                        .m_131144_(new HoverEvent(
                                HoverEvent.Action.f_130831_,
                                Component.m_237113_("点击传送")
                        )));
        return Component.m_237113_("[袭击播报] ")
                .m_130940_(ChatFormatting.GOLD)
                .m_7220_(instance.definition().display().title().m_6881_())
                .m_130946_(" 第 " + (instance.waveIndex() + 1) + " 波小队已生成于 ")
                .m_130946_(position.m_123341_() + " "
                        + position.m_123342_() + " "
                        + position.m_123343_())
                .m_130946_(" ")
                .m_7220_(teleportButton);
    }

    /**
     * Only the first empty pass is recorded, so the timeout measures continuous absence. Any
     * player in range resets the value to -1.
     */
    private static void updateNoPlayerTimer(
            AssaultInstance instance,
            long gameTime,
            List<ServerPlayer> players
    ) {
        if (players.isEmpty()) {
            if (instance.noPlayerSince() < 0L) {
                instance.noPlayerSince(gameTime);
            }
        } else {
            instance.noPlayerSince(-1L);
        }
    }

    /**
     * Sends the message to each listed player. If the sound id resolves, it is played at that
     * player's position in the HOSTILE category at volume 1.5 and pitch 1.0. A null or unknown id
     * only skips the sound.
     */
    private void announce(
            AssaultInstance instance,
            ServerLevel level,
            List<ServerPlayer> players,
            Component message,
            ResourceLocation soundId
    ) {
        SoundEvent sound = soundId == null
                ? null
                : ForgeRegistries.SOUND_EVENTS.getValue(soundId);
        for (ServerPlayer player : players) {
            player.m_213846_(message);
            if (sound != null) {
                level.m_5594_(
                        null,
                        player.m_20183_(),
                        sound,
                        SoundSource.HOSTILE,
                        1.5f,
                        1.0f
                );
            }
        }
    }

    /**
     * The bar takes title and colour from the definition with a progress overlay. Players are
     * attached later by updateBossbar.
     */
    private ServerBossEvent createBossbar(AssaultInstance instance) {
        return new ServerBossEvent(
                instance.definition().display().title(),
                instance.definition().display().bossbarColor(),
                BossEvent.BossBarOverlay.PROGRESS
        );
    }

    /**
     * Syncs the bar's audience to the in-range players, removing leavers over a copy first. The
     * name reads title, wave x/y, remaining mm:ss, then "preparing" or the live raider count.
     * Seconds round up: 1201 ticks left gives (1201+19)/20 = 61, shown as 01:01. Progress is
     * remaining over total time clamped to 0..1, and visibility follows whether anyone is in
     * range.
     */
    private void updateBossbar(
            AssaultInstance instance,
            ServerLevel level,
            List<ServerPlayer> players,
            List<LivingEntity> raiders
    ) {
        ServerBossEvent bossbar = bossbars.computeIfAbsent(
                instance.id(),
                ignored -> createBossbar(instance)
        );
        for (ServerPlayer existing : List.copyOf(bossbar.m_8324_())) {
            if (!players.contains(existing)) {
                bossbar.m_6539_(existing);
            }
        }
        for (ServerPlayer player : players) {
            if (!bossbar.m_8324_().contains(player)) {
                bossbar.m_6543_(player);
            }
        }
        int waveNumber = instance.waveIndex() + 1;
        int totalWaves = instance.definition().waves().size();
        MutableComponent name = instance.definition().display().title().m_6881_()
                .m_130946_("  " + waveNumber + "/" + totalWaves);
        long remainingTicks = Math.max(
                0L,
                instance.assaultEndGameTime() - level.m_46467_()
        );
        // Flooring the total at 1 keeps the progress division defined when the timeout is 0.
        long totalTicks = Math.max(1L, instance.definition().totalTimeoutTicks());
        long remainingSeconds = (remainingTicks + 19L) / 20L;
        long minutes = remainingSeconds / 60L;
        long seconds = remainingSeconds % 60L;
        name.m_130946_(String.format("  %02d:%02d", minutes, seconds));
        if (instance.phase() == AssaultInstance.Phase.PREPARING) {
            name.m_130946_("  preparing");
        } else {
            name.m_130946_("  " + raiders.size());
        }
        float progress = (float) remainingTicks / totalTicks;
        bossbar.m_6456_(name);
        bossbar.m_142711_(Math.max(0.0f, Math.min(1.0f, progress)));
        bossbar.m_8321_(!players.isEmpty());
    }

    private void removeBossbar(UUID id) {
        ServerBossEvent bossbar = bossbars.remove(id);
        if (bossbar != null) {
            bossbar.m_7706_();
        }
    }

    /**
     * The desired set is a square of preloadRadiusChunks around the spawn ground, plus raider
     * squares using forcedChunkRadius for squad leads. Chunks no longer desired are unforced and
     * forgotten first, then new ones are forced. forcedChunks().add returning false skips chunks
     * already held, so each chunk gets one ticket.
     */
    private void updateForcedChunks(
            AssaultInstance instance,
            ServerLevel level,
            List<LivingEntity> raiders
    ) {
        Set<Long> desired = new LinkedHashSet<>();
        addChunkSquare(
                desired,
                instance.spawnGround(),
                instance.definition().spawn().preloadRadiusChunks()
        );
        int squadSize = instance.definition().ai().squadSize();
        int leaderRadius = instance.definition().ai().forcedChunkRadius();
        AssaultAi.ensureStableSquads(raiders, squadSize);
        // The first raider seen of each squad gets the wider radius, the rest only their own chunk
        Set<UUID> expandedSquads = new HashSet<>();
        for (LivingEntity raider : raiders) {
            UUID squadId = AssaultAi.stableSquadId(raider);
            addChunkSquare(
                    desired,
                    raider.m_20183_(),
                    expandedSquads.add(squadId) ? leaderRadius : 0
            );
        }

        // Loops over a copy because matching keys are removed from the set inside the loop.
        for (long key : new ArrayList<>(instance.forcedChunks())) {
            if (!desired.contains(key)) {
                ChunkPos chunk = new ChunkPos(key);
                ForgeChunkManager.forceChunk(
                        level,
                        "taw_assault",
                        instance.id(),
                        chunk.f_45578_,
                        chunk.f_45579_,
                        false,
                        true
                );
                instance.forcedChunks().remove(key);
            }
        }
        for (long key : desired) {
            if (instance.forcedChunks().add(key)) {
                ChunkPos chunk = new ChunkPos(key);
                ForgeChunkManager.forceChunk(
                        level,
                        "taw_assault",
                        instance.id(),
                        chunk.f_45578_,
                        chunk.f_45579_,
                        true,
                        true
                );
            }
        }
    }

    /**
     * Adds a (2r+1)×(2r+1) square of chunk keys centred on the position's chunk. Shifting by 4
     * divides by 16 rounding down, so block x = -1 lands in chunk -1. Radius 0 adds one chunk, and
     * a null position adds nothing.
     */
    private static void addChunkSquare(
            Set<Long> chunks,
            BlockPos position,
            int radius
    ) {
        if (position == null) {
            return;
        }
        int centerX = position.m_123341_() >> 4;
        int centerZ = position.m_123343_() >> 4;
        for (int x = centerX - radius; x <= centerX + radius; x++) {
            for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                chunks.add(ChunkPos.m_45589_(x, z));
            }
        }
    }

    /**
     * Unforces every recorded chunk over a copy of the set, then empties it so a later update
     * starts from nothing.
     */
    private void releaseAllChunks(AssaultInstance instance, ServerLevel level) {
        for (long key : new ArrayList<>(instance.forcedChunks())) {
            ChunkPos chunk = new ChunkPos(key);
            ForgeChunkManager.forceChunk(
                    level,
                    "taw_assault",
                    instance.id(),
                    chunk.f_45578_,
                    chunk.f_45579_,
                    false,
                    true
            );
        }
        instance.forcedChunks().clear();
    }
}
