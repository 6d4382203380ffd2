/*
 * Steers groups of raiding entities toward player targets. Raiders are split into persistent
 * squads through a UUID in their persistent data. The first member that passes m_6084_ leads its
 * squad, and the squad's target is the eligible player nearest to that leader. Each public entry
 * point is handed the same raider and player lists and re-runs ensureStableSquads before grouping.
 * The shared MOVEMENT_STATES map records each raider's progress in samples taken every 20 ticks;
 * that record decides when to replan navigation, when to push a raider directly, when to teleport
 * a straggler to its leader and when to teleport a stuck leader. Reflection hooks into
 * TerraFirmaCraft classes wake predators, move their home memory and alert packs, and do nothing
 * when those classes are absent.
 */
package cn.fendetra.tawassault;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AssaultAi {
    private static final Logger LOGGER = LoggerFactory.getLogger("TAW Assault AI");
    /**
     * Per-raider progress record, created lazily by updateMovementProgress, removed after a
     * teleport by clearRegroupProgress and read by pursuitDiagnostics; weak keys let an entry go
     * once its entity is no longer referenced elsewhere.
     */
    private static final Map<LivingEntity, MovementState> MOVEMENT_STATES = new WeakHashMap<>();
    /**
     * Stuck-tick thresholds climb in steps: 60 replans navigation, 100 allows direct pushes for
     * ground raiders, 400 teleports a straggler to its leader and 600 teleports the leader itself.
     * The count grows only at samples, in steps of about 20.
     */
    private static final int DIRECT_ASSIST_STUCK_TICKS = 100;
    private static final int NAVIGATION_REPLAN_STUCK_TICKS = 60;
    private static final int REGROUP_STUCK_THRESHOLD_TICKS = 400;
    private static final int LEADER_RECOVERY_STUCK_TICKS = 600;
    /**
     * Within 32 blocks of the target a raider is left to its normal combat AI: it neither follows
     * the leader nor gets movement assistance.
     */
    private static final double COMBAT_PRIORITY_DISTANCE = 32.0;
    /**
     * A raider follows its leader only if the leader is at least this many blocks closer to the
     * player.
     */
    private static final double LEADER_PROGRESS_ADVANTAGE = 8.0;
    private static final double DIRECT_ASSIST_MIN_DISTANCE = 48.0;
    /**
     * A sample must cut the best distance by at least 0.75 blocks to count as progress; a target
     * that moved more than 8 blocks between samples resets the baseline instead.
     */
    private static final double MIN_TARGET_PROGRESS = 0.75;
    private static final double TARGET_REBASE_DISTANCE = 8.0;
    private static final double LEADER_RECOVERY_MIN_DISTANCE = 48.0;
    private static final int MOVEMENT_SAMPLE_INTERVAL_TICKS = 20;
    private static final String SQUAD_ID_TAG = "TawAssaultSquad";
    private static final String WAVE_ID_TAG = "TawAssaultWave";
    /**
     * Reflective handles stay null when the matching TerraFirmaCraft class or method cannot be
     * found, and each caller checks for null first.
     */
    private static final Method TFC_GET_ALPHA;
    private static final Method TFC_ALERT_OTHERS;
    private static final Method TFC_SET_SLEEPING;
    private static final Class<?> TFC_PREDATOR_CLASS;
    /**
     * Fixed modifier IDs let addModifier detect a modifier that is already applied and let
     * removeModifier remove it again.
     */
    private static final UUID MARCH_SPEED_ID = UUID.fromString("80126fe1-f47a-4dde-a7b0-81ca8600d7c1");
    private static final UUID MARCH_STEP_ID = UUID.fromString("f06141fd-0e40-44fa-8cc4-3b12f19e36a6");
    private static final UUID MARCH_SWIM_ID = UUID.fromString("917450dd-8118-4cc7-90da-46de23d76218");

    static {
        Method getAlpha = null;
        Method alertOthers = null;
        Method setSleeping = null;
        Class<?> predatorClass = null;
        try {
            // The one-argument getAlpha and the two-argument alertOthers are picked from the
            // public methods by name and arity; if several overloads match, the last one iterated
            // wins.
            Class<?> packAi = Class.forName("net.dries007.tfc.common.entities.ai.predator.PackPredatorAi");
            for (Method method : packAi.getMethods()) {
                if (method.getName().equals("getAlpha") && method.getParameterCount() == 1) {
                    getAlpha = method;
                } else if (method.getName().equals("alertOthers") && method.getParameterCount() == 2) {
                    alertOthers = method;
                }
            }
        } catch (ClassNotFoundException ignored) {
            // Without TerraFirmaCraft on the classpath the pack hooks stay disabled.
        }
        // A separate try block, so the Predator lookup still runs when PackPredatorAi is missing.
        // If only setSleeping is missing, predatorClass is still set while setSleeping stays null.
        try {
            Class<?> predator = Class.forName("net.dries007.tfc.common.entities.predator.Predator");
            predatorClass = predator;
            setSleeping = predator.getMethod("setSleeping", boolean.class);
        } catch (ReflectiveOperationException ignored) {
        }
        TFC_GET_ALPHA = getAlpha;
        TFC_ALERT_OTHERS = alertOthers;
        TFC_SET_SLEEPING = setSleeping;
        TFC_PREDATOR_CLASS = predatorClass;
    }

    private AssaultAi() {
    }

    /**
     * Full target assignment. Each squad gets the player nearest to its leader, so every member
     * gets that same player even when another player is closer to the member.
     */
    public static void commandRaiders(List<LivingEntity> raiders, List<ServerPlayer> targets, BlockPos center, int range, AssaultDefinition.AiSettings settings) {
        if (raiders.isEmpty() || targets.isEmpty()) {
            return;
        }
        // Tags untagged raiders first; without this, stableSquadId would fall back to each
        // raider's own UUID and each would form a squad of one.
        ensureStableSquads(raiders, settings.squadSize());

        for (List<LivingEntity> squad : stableSquads(raiders)) {
            LivingEntity leader = firstAlive(squad);
            if (leader == null) {
                continue;
            }
            ServerPlayer target = nearestTarget(leader, targets, center, range);
            if (target == null) {
                continue;
            }

            for (LivingEntity raider : squad) {
                if (raider.m_6084_()) {
                    assignTarget(raider, target, settings);
                }
            }
            // The pack alert runs once per squad and goes through the leader.
            alertTfcPack(leader, target);
        }
    }

    /**
     * Members that shouldFollowLeader selects are sent to the leader in two ways: path navigation
     * and a brain walk target with a close-enough distance of 4. The leader is skipped by
     * identity.
     */
    public static void maintainCohesion(List<LivingEntity> raiders, List<ServerPlayer> targets, BlockPos center, int range, AssaultDefinition.AiSettings settings) {
        if (raiders.isEmpty() || targets.isEmpty()) {
            return;
        }
        ensureStableSquads(raiders, settings.squadSize());

        for (List<LivingEntity> squad : stableSquads(raiders)) {
            LivingEntity leader = firstAlive(squad);
            if (leader == null) {
                continue;
            }
            ServerPlayer target = nearestTarget(leader, targets, center, range);
            if (target == null) {
                continue;
            }

            for (LivingEntity raider : squad) {
                if (raider != leader
                    && raider.m_6084_()
                    && shouldFollowLeader(raider, leader, target, settings)) {
                    if (raider instanceof Mob mob) {
                        mob.m_21573_().m_5624_(leader, settings.navigationSpeed());
                    }
                    setWalkMemory(raider, leader, settings.navigationSpeed(), 4);
                }
            }
        }
    }

    /**
     * A lighter repeat of commandRaiders that pulses pursuit instead. pulsePursuit skips the
     * m_6598_ call and the NeutralMob anger setup that assignTarget performs.
     */
    public static void maintainPursuit(List<LivingEntity> raiders, List<ServerPlayer> targets, BlockPos center, int range, AssaultDefinition.AiSettings settings) {
        if (raiders.isEmpty() || targets.isEmpty()) {
            return;
        }
        ensureStableSquads(raiders, settings.squadSize());

        for (List<LivingEntity> squad : stableSquads(raiders)) {
            LivingEntity leader = firstAlive(squad);
            if (leader == null) {
                continue;
            }
            ServerPlayer target = nearestTarget(leader, targets, center, range);
            if (target == null) {
                continue;
            }

            for (LivingEntity raider : squad) {
                if (raider.m_6084_()) {
                    pulsePursuit(raider, target, settings);
                }
            }
            alertTfcPack(leader, target);
        }
    }

    /**
     * A raider counts as marching only when every target that passes the m_6084_ and m_5833_
     * checks is farther than marchingDistance. The first eligible target within range sets false
     * and ends the loop; targets that fail the checks are skipped. With marchingDistance 20 and
     * eligible players at 30 and 10, the second one clears the flag.
     */
    public static void updateMarchingBuff(List<LivingEntity> raiders, List<ServerPlayer> targets, AssaultDefinition.AiSettings settings) {
        // Squared so it can be compared directly with m_20280_ results, as the cohesion and range
        // checks elsewhere in this class also do.
        double marchingDistanceSqr = settings.marchingDistance() * settings.marchingDistance();
        for (LivingEntity raider : raiders) {
            boolean marching = false;
            for (ServerPlayer target : targets) {
                if (target.m_6084_() && !target.m_5833_() && raider.m_20280_(target) > marchingDistanceSqr) {
                    marching = true;
                } else if (target.m_6084_() && !target.m_5833_()) {
                    marching = false;
                    break;
                }
            }

            if (marching && !targets.isEmpty()) {
                // Re-applied on every call, but addModifier skips an ID that is already present,
                // so bonuses do not stack. A changed bonus amount only takes effect after
                // clearMarchingBuff has run.
                addModifier(raider, Attributes.f_22279_, MARCH_SPEED_ID, "taw_assault.marching_speed", settings.marchingSpeedBonus(), AttributeModifier.Operation.MULTIPLY_TOTAL);
                addModifier(raider, ForgeMod.STEP_HEIGHT_ADDITION.get(), MARCH_STEP_ID, "taw_assault.marching_step_height", settings.marchingStepHeightBonus(), AttributeModifier.Operation.ADDITION);
                addModifier(raider, ForgeMod.SWIM_SPEED.get(), MARCH_SWIM_ID, "taw_assault.marching_swim_speed", settings.marchingSwimSpeedBonus(), AttributeModifier.Operation.MULTIPLY_TOTAL);
                raider.m_20049_("taw_assault_marching");
            } else {
                clearMarchingBuff(raider);
            }
        }
    }

    /**
     * Per-tick movement driver. For each living member it refreshes the TFC home and picks the
     * leader or the player as the movement target. It then updates the progress sample and tries
     * leader recovery, then regrouping, and otherwise falls back to assistMovement. The sample
     * must be updated first, because the recovery and regroup checks read its stuckTicks.
     */
    public static void assistLongRangeMovement(List<LivingEntity> raiders, List<ServerPlayer> targets, BlockPos center, int range, AssaultDefinition.AiSettings settings) {
        if (targets.isEmpty()) {
            return;
        }
        ensureStableSquads(raiders, settings.squadSize());

        for (List<LivingEntity> squad : stableSquads(raiders)) {
            LivingEntity leader = firstAlive(squad);
            if (leader == null) {
                continue;
            }
            ServerPlayer playerTarget = nearestTarget(leader, targets, center, range);
            if (playerTarget == null) {
                continue;
            }
            // The index, not just the raider, is needed because regroupNearLeader uses it to place
            // the raider on a ring around the leader.
            for (int index = 0; index < squad.size(); index++) {
                LivingEntity raider = squad.get(index);
                if (!raider.m_6084_()) {
                    continue;
                }

                refreshTfcRaidHome(raider);
                LivingEntity movementTarget = playerTarget;
                boolean catchingUp = shouldFollowLeader(raider, leader, playerTarget, settings);
                if (catchingUp) {
                    movementTarget = leader;
                }

                // Progress is measured against the current movement target. A raider that switches
                // between chasing the leader and chasing the player gets a new target ID, which
                // resets its stuck count.
                MovementState movementState = updateMovementProgress(raider, movementTarget);
                if (raider == leader
                    && !catchingUp
                    && recoverStuckLeader(raider, playerTarget, settings, movementState)) {
                    // Recovery has already teleported the leader and cleared its state, so the
                    // normal assist is skipped for this tick.
                    continue;
                }
                if (catchingUp && shouldRegroup(raider, leader, index, squad.size(), settings, playerTarget, movementState.stuckTicks)) {
                    continue;
                }
                assistMovement(raider, movementTarget, playerTarget, settings, catchingUp, movementState);
            }
        }
    }

    static void assignStableSquad(LivingEntity raider, UUID squadId) {
        raider.getPersistentData().m_128362_(SQUAD_ID_TAG, squadId);
    }

    /**
     * An untagged raider falls back to its own UUID, which makes it a squad of one.
     */
    static UUID stableSquadId(LivingEntity raider) {
        if (raider.getPersistentData().m_128403_(SQUAD_ID_TAG)) {
            return raider.getPersistentData().m_128342_(SQUAD_ID_TAG);
        }
        return raider.m_20148_();
    }

    /**
     * Puts untagged raiders into squads of squadSize, in list order, separately for each value
     * read from WAVE_ID_TAG. For example, five untagged raiders of one wave with squadSize 3
     * become squads of 3 and 2. Tagged raiders are skipped and not counted, so a new raider never
     * joins an existing partial squad, and the local map means each call starts new squads. A
     * squadSize of zero or less gives every raider its own squad.
     */
    static void ensureStableSquads(List<LivingEntity> raiders, int squadSize) {
        Map<Integer, LegacySquadAssignment> assignments = new LinkedHashMap<>();
        for (LivingEntity raider : raiders) {
            if (raider.getPersistentData().m_128403_(SQUAD_ID_TAG)) {
                continue;
            }
            int wave = raider.getPersistentData().m_128451_(WAVE_ID_TAG);
            LegacySquadAssignment assignment = assignments.computeIfAbsent(wave, ignored -> new LegacySquadAssignment());
            if (assignment.squadId == null || assignment.memberCount >= squadSize) {
                assignment.squadId = UUID.randomUUID();
                assignment.memberCount = 0;
            }
            assignStableSquad(raider, assignment.squadId);
            assignment.memberCount++;
        }
    }

    /**
     * Keeps squads in first-appearance order, and members in list order within each squad;
     * firstAlive relies on that order, so the input list order decides who leads.
     */
    private static List<List<LivingEntity>> stableSquads(List<LivingEntity> raiders) {
        Map<UUID, List<LivingEntity>> grouped = new LinkedHashMap<>();
        for (LivingEntity raider : raiders) {
            grouped.computeIfAbsent(stableSquadId(raider), ignored -> new ArrayList<>()).add(raider);
        }
        return new ArrayList<>(grouped.values());
    }

    /**
     * Follow only when three things hold: the raider is outside cohesionRadius of the leader, it
     * is more than 32 blocks from the player, and the leader is more than 8 blocks closer to the
     * player. Example: a raider 50 blocks from the player with the leader at 40 gives 40 + 8 < 50,
     * so it follows; at 45 it does not.
     */
    private static boolean shouldFollowLeader(LivingEntity raider,
                                              LivingEntity leader,
                                              LivingEntity playerTarget,
                                              AssaultDefinition.AiSettings settings) {
        if (raider == leader || raider.m_20280_(leader) <= settings.cohesionRadius() * settings.cohesionRadius()) {
            return false;
        }

        double raiderTargetDistance = raider.m_20270_(playerTarget);
        if (raiderTargetDistance <= COMBAT_PRIORITY_DISTANCE) {
            return false;
        }

        double leaderTargetDistance = leader.m_20270_(playerTarget);
        return leaderTargetDistance + LEADER_PROGRESS_ADVANTAGE < raiderTargetDistance;
    }

    /**
     * Two stages. First, navigation is refreshed at most once per 20-tick window. Second, while
     * the raider is beyond marchingDistance of the player, it is moved directly with m_6478_;
     * ground raiders also need to be stuck and far away, while flying ones do not. Only horizontal
     * distance decides the 32-block cutoff, so vertical gaps are ignored there.
     */
    private static void assistMovement(LivingEntity raider,
                                       LivingEntity target,
                                       LivingEntity playerTarget,
                                       AssaultDefinition.AiSettings settings,
                                       boolean catchingUp,
                                       MovementState movementState) {
        double dx = target.m_20185_() - raider.m_20185_();
        double dy = target.m_20186_() - raider.m_20186_();
        double dz = target.m_20189_() - raider.m_20189_();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        if (horizontalDistance <= COMBAT_PRIORITY_DISTANCE || horizontalDistance < 0.001) {
            return;
        }

        // Catching up to the leader uses 1.35 times the configured speed.
        double navigationSpeed = catchingUp
            ? settings.navigationSpeed() * 1.35
            : settings.navigationSpeed();
        long gameTime = raider.m_9236_().m_46467_();
        // Raiders that have an f_22280_ attribute instance are treated as flying in every check
        // below.
        boolean flying = raider.m_21051_(Attributes.f_22280_) != null;
        // nextNavigationTick starts at 0 and is reset whenever the target changes, so the first
        // call after a switch refreshes immediately.
        if (raider instanceof Mob mob && gameTime >= movementState.nextNavigationTick) {
            // Flying raiders refresh on every window. Ground raiders refresh only when m_26571_
            // reports true or after 60 stuck ticks, so a working path is not replaced each window.
            boolean shouldRefreshNavigation = flying
                || mob.m_21573_().m_26571_()
                || movementState.stuckTicks >= NAVIGATION_REPLAN_STUCK_TICKS;
            if (flying && shouldRefreshNavigation) {
                mob.m_21566_().m_6849_(target.m_20185_(), target.m_20186_(), target.m_20189_(), navigationSpeed);
            } else if (shouldRefreshNavigation) {
                moveToward(raider, target, navigationSpeed);
            }
            movementState.nextNavigationTick = gameTime + MOVEMENT_SAMPLE_INTERVAL_TICKS;
        }

        // Direct pushes stop once the raider is within marchingDistance of the player, leaving the
        // final approach to navigation and combat AI.
        double playerDistance = raider.m_20270_(playerTarget);
        if (playerDistance <= settings.marchingDistance()) {
            return;
        }
        // Ground raiders are pushed only after 100 stuck ticks and while at least 48 blocks away
        // horizontally.
        if (!flying && (movementState.stuckTicks < DIRECT_ASSIST_STUCK_TICKS || horizontalDistance < DIRECT_ASSIST_MIN_DISTANCE)) {
            return;
        }

        double angle = Math.atan2(dz, dx);
        if (raider.f_19862_) {
            // Sidestep to alternating sides while pressed against a wall.
            long phase = raider.f_19797_ / 30L + (raider.m_20148_().getLeastSignificantBits() & 1L);
            angle += ((phase & 1L) == 0L ? 1.0 : -1.0) * Math.PI / 3.0;
        }
        // Far speed applies beyond marchingDistance, near speed otherwise. A raider catching up
        // gets at least 1.35 times the larger of the two.
        double step = horizontalDistance > settings.marchingDistance()
            ? settings.marchingAssistFarSpeed()
            : settings.marchingAssistNearSpeed();
        if (catchingUp) {
            step = Math.max(step, Math.max(settings.marchingAssistFarSpeed(), settings.marchingAssistNearSpeed()) * 1.35);
        }
        // Clamped so a push cannot carry the raider past marchingDistance. With marchingDistance
        // 16 and the player at 16.2 blocks, a step of 0.5 becomes 0.2; at 16 or closer the step is
        // 0 and nothing moves.
        step = Math.min(step, playerDistance - settings.marchingDistance());
        if (step <= 0.0) {
            return;
        }
        double motionX = Math.cos(angle) * step;
        double motionZ = Math.sin(angle) * step;
        double motionY = 0.0;
        if (flying && Math.abs(dy) > 1.0) {
            // Vertical motion is a fortieth of dy, capped at 0.12 either way: dy 2 gives 0.05, dy
            // 10 gives 0.12.
            motionY = Math.max(-0.12, Math.min(0.12, dy * 0.025));
        }

        // Converts the atan2 angle to a yaw value; an angle of 0 (+X) gives -90.
        raider.m_146922_((float) Math.toDegrees(angle) - 90.0F);
        raider.m_6478_(MoverType.SELF, new Vec3(motionX, motionY, motionZ));
        // When m_20069_ holds and the target is higher, upward velocity is raised to at least 0.04
        // without lowering a faster rise.
        if (raider.m_20069_() && target.m_20186_() > raider.m_20186_()) {
            Vec3 existing = raider.m_20184_();
            raider.m_20334_(existing.f_82479_, Math.max(existing.f_82480_, 0.04), existing.f_82481_);
        }
    }

    /**
     * Returns the raider's record, taking a new sample at most once per 20 ticks. Between samples
     * it returns the record unchanged, so stuckTicks only moves at sample time.
     */
    private static MovementState updateMovementProgress(LivingEntity raider, LivingEntity target) {
        MovementState state = MOVEMENT_STATES.computeIfAbsent(raider, ignored -> new MovementState());
        UUID targetId = target.m_20148_();
        // A new target discards the old record. Setting lastMovementSampleTick to Long.MIN_VALUE
        // makes the next sample count as a full 20-tick interval.
        if (!targetId.equals(state.targetId)) {
            state.targetId = targetId;
            state.hasSample = false;
            state.stuckTicks = 0;
            state.nextNavigationTick = 0L;
            state.nextMovementSampleTick = 0L;
            state.lastMovementSampleTick = Long.MIN_VALUE;
        }

        long gameTime = raider.m_9236_().m_46467_();
        if (gameTime < state.nextMovementSampleTick) {
            return state;
        }
        int elapsedTicks = MOVEMENT_SAMPLE_INTERVAL_TICKS;
        if (state.lastMovementSampleTick != Long.MIN_VALUE) {
            // Uses the real gap since the last sample, at least 1 and capped to int, so infrequent
            // calls add their whole gap to the stuck count.
            long elapsed = Math.max(1L, gameTime - state.lastMovementSampleTick);
            elapsedTicks = (int) Math.min(Integer.MAX_VALUE, elapsed);
        }
        state.lastMovementSampleTick = gameTime;
        state.nextMovementSampleTick = gameTime + MOVEMENT_SAMPLE_INTERVAL_TICKS;

        // Left at zero unless the no-progress branch runs, so any progress or rebase clears the
        // stuck count. Example: with a best of 50, a distance of 49.5 adds the elapsed ticks; 49.2
        // then beats 0.75, sets best to 49.2 and resets to 0.
        int stuckTicks = 0;
        if (state.hasSample) {
            double targetDeltaX = target.m_20185_() - state.lastTargetX;
            double targetDeltaY = target.m_20186_() - state.lastTargetY;
            double targetDeltaZ = target.m_20189_() - state.lastTargetZ;
            double targetMovedSqr = targetDeltaX * targetDeltaX
                + targetDeltaY * targetDeltaY
                + targetDeltaZ * targetDeltaZ;
            double distance = raider.m_20270_(target);
            // The target moved more than 8 blocks since the last sample (compared squared, 64), so
            // the current distance becomes the new baseline.
            if (targetMovedSqr > TARGET_REBASE_DISTANCE * TARGET_REBASE_DISTANCE) {
                state.bestTargetDistance = distance;
            } else if (state.bestTargetDistance - distance >= MIN_TARGET_PROGRESS) {
                state.bestTargetDistance = distance;
            } else {
                stuckTicks = saturatedAdd(state.stuckTicks, elapsedTicks);
            }
        } else {
            state.bestTargetDistance = raider.m_20270_(target);
        }
        state.hasSample = true;
        state.lastTargetX = target.m_20185_();
        state.lastTargetY = target.m_20186_();
        state.lastTargetZ = target.m_20189_();
        state.stuckTicks = stuckTicks;
        return state;
    }

    /**
     * value is a stuck count here and is never negative, so only overflow upward needs a cap.
     */
    private static int saturatedAdd(int value, int increment) {
        if (increment > Integer.MAX_VALUE - value) {
            return Integer.MAX_VALUE;
        }
        return value + increment;
    }

    /**
     * Teleports a ground leader that has gone 600 ticks without progress and is still farther than
     * the larger of 48 and marchingDistance. It stops navigation, moves the leader, applies a
     * 60-tick effect and clears its record. Returns true only on a teleport; the logged tick count
     * is the threshold, not the actual count.
     */
    private static boolean recoverStuckLeader(LivingEntity leader,
                                              LivingEntity target,
                                              AssaultDefinition.AiSettings settings,
                                              MovementState movementState) {
        double recoveryDistance = Math.max(LEADER_RECOVERY_MIN_DISTANCE, settings.marchingDistance());
        if (movementState.stuckTicks < LEADER_RECOVERY_STUCK_TICKS
            || leader.m_20280_(target) <= recoveryDistance * recoveryDistance
            || leader.m_21051_(Attributes.f_22280_) != null) {
            return false;
        }

        Vec3 destination = findLeaderRecoveryPosition(leader, target, settings.marchingDistance());
        if (destination == null) {
            return false;
        }
        BlockPos from = leader.m_20183_();
        if (leader instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }
        leader.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
        leader.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 60, 0, false, false, true));
        clearRegroupProgress(leader);
        LOGGER.info("Recovered stuck squad leader {} from {} to {} after {} ticks without target progress",
            leader.m_6095_(), from, leader.m_20183_(), LEADER_RECOVERY_STUCK_TICKS);
        return true;
    }

    /**
     * Tries up to 20 spots: distances 12, 10, 8 and 6 in the outer loop, offsets of 0, ±30 and ±60
     * degrees inside. The first spot that passes wins, so far straight-ahead spots are preferred.
     * A spot must lie within 12 blocks vertically and pass the ground-shape and fluid checks. It
     * must stay beyond marchingDistance of the target and be at least 4 blocks closer than the
     * leader is now. Example: 100 blocks out, a 12-block step gives about 88, which passes the
     * test against 96.
     */
    private static Vec3 findLeaderRecoveryPosition(LivingEntity leader,
                                                   LivingEntity target,
                                                   double marchingDistance) {
        double dx = target.m_20185_() - leader.m_20185_();
        double dz = target.m_20189_() - leader.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < 0.001) {
            return null;
        }

        double baseAngle = Math.atan2(dz, dx);
        double[] distances = {12.0, 10.0, 8.0, 6.0};
        double[] angleOffsets = {0.0, Math.PI / 6.0, -Math.PI / 6.0, Math.PI / 3.0, -Math.PI / 3.0};
        for (double step : distances) {
            for (double angleOffset : angleOffsets) {
                double angle = baseAngle + angleOffset;
                int x = (int) Math.floor(leader.m_20185_() + Math.cos(angle) * step);
                int z = (int) Math.floor(leader.m_20189_() + Math.sin(angle) * step);
                int y = leader.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                if (Math.abs(y - leader.m_20186_()) > 12.0) {
                    continue;
                }

                BlockPos feet = new BlockPos(x, y, z);
                BlockPos ground = feet.m_7495_();
                // Rejected when the block below has a shape for which m_83281_ is true, or when
                // either fluid state fails m_76178_.
                if (leader.m_9236_().m_8055_(ground).m_60812_(leader.m_9236_(), ground).m_83281_()
                    || !leader.m_9236_().m_6425_(feet).m_76178_()
                    || !leader.m_9236_().m_6425_(ground).m_76178_()) {
                    continue;
                }

                Vec3 candidate = new Vec3(x + 0.5, y, z + 0.5);
                if (candidate.m_82554_(target.m_20182_()) <= marchingDistance
                    || candidate.m_82554_(target.m_20182_()) >= leader.m_20270_(target) - 4.0) {
                    continue;
                }
                double moveX = candidate.f_82479_ - leader.m_20185_();
                double moveY = candidate.f_82480_ - leader.m_20186_();
                double moveZ = candidate.f_82481_ - leader.m_20189_();
                // Last check: m_45756_ is called with the leader's box shifted to the spot, and a
                // spot that fails it is skipped.
                if (leader.m_9236_().m_45756_(leader, leader.m_20191_().m_82386_(moveX, moveY, moveZ))) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Teleports a straggler only after 400 stuck ticks, and only beyond the larger of three
     * cohesion radii and 64 blocks. Example: cohesionRadius 10 gives 64, 30 gives 90. Raiders
     * already within marchingDistance of the player are skipped, and so are squads whose leader is
     * within marchingDistance + 4 of the player, so no one is dropped beside the fight.
     */
    private static boolean shouldRegroup(LivingEntity raider,
                                         LivingEntity leader,
                                         int memberIndex,
                                         int squadSize,
                                         AssaultDefinition.AiSettings settings,
                                         LivingEntity playerTarget,
                                         int stuckTicks) {
        double regroupDistance = Math.max(settings.cohesionRadius() * 3.0, 64.0);
        double safeMarchingDistance = settings.marchingDistance() + 4.0;
        if (stuckTicks < REGROUP_STUCK_THRESHOLD_TICKS
            || raider.m_20280_(leader) <= regroupDistance * regroupDistance
            || raider.m_20280_(playerTarget) <= settings.marchingDistance() * settings.marchingDistance()
            || leader.m_20280_(playerTarget) <= safeMarchingDistance * safeMarchingDistance) {
            return false;
        }
        regroupNearLeader(raider, leader, memberIndex, squadSize);
        clearRegroupProgress(raider);
        return true;
    }

    /**
     * The next updateMovementProgress creates a new record, so stuck time restarts at zero and the
     * first sample sets a fresh baseline.
     */
    private static void clearRegroupProgress(LivingEntity raider) {
        MOVEMENT_STATES.remove(raider);
    }

    /**
     * Progress tracking for one raider and its current movement target, owned by MOVEMENT_STATES.
     */
    private static final class MovementState {
        private boolean hasSample;
        private double lastTargetX;
        private double lastTargetY;
        private double lastTargetZ;
        /**
         * Smallest distance reached since the last rebase; progress is measured against it.
         */
        private double bestTargetDistance;
        private int stuckTicks;
        /**
         * Game tick before which assistMovement will not refresh navigation again.
         */
        private long nextNavigationTick;
        private long nextMovementSampleTick;
        private long lastMovementSampleTick = Long.MIN_VALUE;
        private UUID targetId;
    }

    /**
     * One bucket per wave value, used only within a single ensureStableSquads call: the squad
     * currently being filled and how many it holds.
     */
    private static final class LegacySquadAssignment {
        private UUID squadId;
        private int memberCount;
    }

    /**
     * Places member memberIndex on a 3-block ring around the leader at an even angle share. In a
     * squad of 4, index 1 gets 90 degrees, offset (0, 3) before flooring. The height is the
     * greater of the leader's and the surface's, so the raider does not land below the leader. A
     * 100-tick effect follows.
     */
    private static void regroupNearLeader(LivingEntity raider, LivingEntity leader, int memberIndex, int squadSize) {
        double angle = 2.0 * Math.PI * memberIndex / Math.max(1, squadSize);
        int x = (int) Math.floor(leader.m_20185_() + Math.cos(angle) * 3.0);
        int z = (int) Math.floor(leader.m_20189_() + Math.sin(angle) * 3.0);
        int surfaceY = leader.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        double y = Math.max(leader.m_20186_(), surfaceY);
        raider.m_6021_(x + 0.5, y, z + 0.5);
        raider.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 100, 0, false, false, true));
    }

    /**
     * Removes all three marching modifiers and the marking tag; missing modifiers or attribute
     * instances are tolerated.
     */
    public static void clearMarchingBuff(LivingEntity entity) {
        removeModifier(entity, Attributes.f_22279_, MARCH_SPEED_ID);
        removeModifier(entity, ForgeMod.STEP_HEIGHT_ADDITION.get(), MARCH_STEP_ID);
        removeModifier(entity, ForgeMod.SWIM_SPEED.get(), MARCH_SWIM_ID);
        entity.m_20137_("taw_assault_marching");
    }

    /**
     * Adds the modifier only when the attribute instance exists and has no modifier with this ID
     * yet.
     */
    private static void addModifier(LivingEntity entity, Attribute attribute, UUID id, String name, double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance != null && instance.m_22111_(id) == null) {
            instance.m_22118_(new AttributeModifier(id, name, amount, operation));
        }
    }

    private static void removeModifier(LivingEntity entity, Attribute attribute, UUID id) {
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance != null) {
            instance.m_22120_(id);
        }
    }

    /**
     * Wakes a TFC predator and moves its home, then makes the raider target the player. Mobs get
     * the target calls and a 30-degree look limit. Neutral mobs also get the player's UUID and a
     * duration of at least 1200. Three brain memories are erased and three are set, all expiring
     * 200 ticks after the retarget interval so they outlast the next retarget pulse.
     */
    private static void assignTarget(LivingEntity raider, ServerPlayer target, AssaultDefinition.AiSettings settings) {
        wakeTfcPredator(raider);
        refreshTfcRaidHome(raider);
        if (raider instanceof Mob mob) {
            mob.m_6710_(target);
            mob.m_6598_(target);
            mob.m_21561_(true);
            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
        }
        if (raider instanceof NeutralMob neutralMob) {
            neutralMob.m_6925_(target.m_20148_());
            neutralMob.m_7870_(Math.max(1200, settings.retargetIntervalTicks() + 200));
            neutralMob.m_6710_(target);
        }

        Brain<?> brain = raider.m_6274_();
        eraseIfRegistered(brain, MemoryModuleType.f_26383_);
        eraseIfRegistered(brain, MemoryModuleType.f_26357_);
        eraseIfRegistered(brain, MemoryModuleType.f_26326_);
        setMemory(brain, MemoryModuleType.f_26372_, target, settings.retargetIntervalTicks() + 200L);
        setMemory(brain, MemoryModuleType.f_148206_, target, settings.retargetIntervalTicks() + 200L);
        setMemory(brain, MemoryModuleType.f_26371_, new EntityTracker(target, true), settings.retargetIntervalTicks() + 200L);

        // A Mob is only pushed when m_26571_ reports true, so a path already in progress is kept;
        // non-Mob raiders are pushed every time.
        if (!(raider instanceof Mob mob) || mob.m_21573_().m_26571_()) {
            moveToward(raider, target, settings.navigationSpeed());
        }
    }

    /**
     * Same brain refresh as assignTarget, without the m_6598_ call and the NeutralMob setup.
     */
    private static void pulsePursuit(LivingEntity raider, ServerPlayer target, AssaultDefinition.AiSettings settings) {
        wakeTfcPredator(raider);
        refreshTfcRaidHome(raider);
        if (raider instanceof Mob mob) {
            mob.m_6710_(target);
            mob.m_21561_(true);
            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
        }

        Brain<?> brain = raider.m_6274_();
        eraseIfRegistered(brain, MemoryModuleType.f_26383_);
        eraseIfRegistered(brain, MemoryModuleType.f_26357_);
        eraseIfRegistered(brain, MemoryModuleType.f_26326_);
        setMemory(brain, MemoryModuleType.f_26372_, target, settings.retargetIntervalTicks() + 200L);
        setMemory(brain, MemoryModuleType.f_148206_, target, settings.retargetIntervalTicks() + 200L);
        setMemory(brain, MemoryModuleType.f_26371_, new EntityTracker(target, true), settings.retargetIntervalTicks() + 200L);

        if (!(raider instanceof Mob mob) || mob.m_21573_().m_26571_()) {
            moveToward(raider, target, settings.navigationSpeed());
        }
    }

    /**
     * For TFC predator instances whose brain registers f_26359_, sets that memory to the raider's
     * current position and dimension, so the home follows it as it travels.
     */
    private static void refreshTfcRaidHome(LivingEntity raider) {
        if (TFC_PREDATOR_CLASS == null || !TFC_PREDATOR_CLASS.isInstance(raider)) {
            return;
        }
        Brain brain = raider.m_6274_();
        if (brain.m_21876_(MemoryModuleType.f_26359_, MemoryStatus.REGISTERED)) {
            brain.m_21879_(MemoryModuleType.f_26359_, GlobalPos.m_122643_(raider.m_9236_().m_46472_(), raider.m_20183_()));
        }
    }

    /**
     * Within 24 blocks horizontally, paths straight to the entity with a close-enough of 1.
     * Farther away, it tries up to five waypoints 12 blocks out at 0, ±30 and ±60 degrees, placed
     * on the heightmap. The first waypoint for which m_26519_ returns true is kept. If none
     * succeeds, the straight-ahead waypoint goes to m_6849_ on the move control instead. In both
     * far cases a block walk target is stored.
     */
    private static void moveToward(LivingEntity raider, LivingEntity target, double speed) {
        double dx = target.m_20185_() - raider.m_20185_();
        double dz = target.m_20189_() - raider.m_20189_();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        if (horizontalDistance <= 24.0) {
            if (raider instanceof Mob mob) {
                mob.m_21573_().m_5624_(target, speed);
            }
            setWalkMemory(raider, target, speed, 1);
            return;
        }

        double baseAngle = Math.atan2(dz, dx);
        double[] angleOffsets = {0.0, Math.PI / 6.0, -Math.PI / 6.0, Math.PI / 3.0, -Math.PI / 3.0};
        BlockPos chosen = null;
        BlockPos directFallback = null;
        boolean foundPath = false;
        for (double angleOffset : angleOffsets) {
            double angle = baseAngle + angleOffset;
            int x = (int) Math.floor(raider.m_20185_() + Math.cos(angle) * 12.0);
            int z = (int) Math.floor(raider.m_20189_() + Math.sin(angle) * 12.0);
            int y = raider.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos waypoint = new BlockPos(x, y, z);
            if (directFallback == null) {
                directFallback = waypoint;
            }
            if (raider instanceof Mob mob && mob.m_21573_().m_26519_(x + 0.5, y, z + 0.5, speed)) {
                chosen = waypoint;
                foundPath = true;
                break;
            }
        }

        if (chosen == null) {
            chosen = directFallback;
        }
        if (chosen == null) {
            return;
        }

        if (!foundPath && raider instanceof Mob mob) {
            mob.m_21566_().m_6849_(chosen.m_123341_() + 0.5, chosen.m_123342_(), chosen.m_123343_() + 0.5, speed);
        }
        setWalkMemory(raider, chosen, speed, 2);
    }

    /**
     * A walk target toward an entity expires after 240 ticks; one toward a block expires after 60.
     */
    private static void setWalkMemory(LivingEntity entity, LivingEntity target, double speed, int closeEnough) {
        setMemory(entity.m_6274_(), MemoryModuleType.f_26370_, new WalkTarget(target, (float) speed, closeEnough), 240L);
    }

    private static void setWalkMemory(LivingEntity entity, BlockPos target, double speed, int closeEnough) {
        setMemory(entity.m_6274_(), MemoryModuleType.f_26370_, new WalkTarget(target, (float) speed, closeEnough), 60L);
    }

    /**
     * Writes only when the brain registers the memory type, so brains without it are left
     * unchanged. Raw types let it accept a Brain of any wildcard type.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static <T> void setMemory(Brain brain, MemoryModuleType<T> type, T value, long expiry) {
        if (brain.m_21876_(type, MemoryStatus.REGISTERED)) {
            brain.m_21882_(type, value, expiry);
        }
    }

    private static void eraseIfRegistered(Brain brain, MemoryModuleType<?> type) {
        if (brain.m_21876_(type, MemoryStatus.REGISTERED)) {
            brain.m_21936_(type);
        }
    }

    /**
     * Returns null if every member fails m_6084_. When the leader fails it, the next member in
     * list order takes over.
     */
    private static LivingEntity firstAlive(List<LivingEntity> entities) {
        for (LivingEntity entity : entities) {
            if (entity.m_6084_()) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Only players that pass m_6084_, fail m_5833_ and stand within range of center are eligible,
     * compared squared. The strict less-than keeps the earlier player on a tie, and null means no
     * eligible player.
     */
    private static ServerPlayer nearestTarget(LivingEntity source, List<ServerPlayer> players, BlockPos center, int range) {
        ServerPlayer nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        double rangeSqr = (double) range * range;
        for (ServerPlayer player : players) {
            if (!player.m_6084_() || player.m_5833_() || player.m_20183_().m_123331_(center) > rangeSqr) {
                continue;
            }
            double distance = source.m_20280_(player);
            if (distance < nearestDistance) {
                nearest = player;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * Both methods are invoked statically with a null receiver; the leader's alpha, when not null,
     * is passed on to alert the pack.
     */
    private static void alertTfcPack(LivingEntity leader, LivingEntity target) {
        if (TFC_GET_ALPHA == null || TFC_ALERT_OTHERS == null) {
            return;
        }
        try {
            Object alpha = TFC_GET_ALPHA.invoke(null, leader);
            if (alpha != null) {
                TFC_ALERT_OTHERS.invoke(null, alpha, target);
            }
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            // Pack alerting is best effort.
        }
    }

    /**
     * Invoked on any entity. For an entity that is not a Predator, invoke throws
     * IllegalArgumentException, which is caught.
     */
    private static void wakeTfcPredator(LivingEntity entity) {
        if (TFC_SET_SLEEPING == null) {
            return;
        }
        try {
            TFC_SET_SLEEPING.invoke(entity, false);
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            // Entities that are not TFC predators are left as they are.
        }
    }

    /**
     * Copies into a new list the entities that pass m_6084_ and for which m_213877_ is false.
     */
    public static List<LivingEntity> alive(List<? extends LivingEntity> entities) {
        List<LivingEntity> alive = new ArrayList<>();
        for (LivingEntity entity : entities) {
            if (entity.m_6084_() && !entity.m_213877_()) {
                alive.add(entity);
            }
        }
        return alive;
    }

    /**
     * Summarizes stuck counts for a squad. Raiders without a record are skipped, and
     * leaderNoProgressTicks stays 0 when the leader has none. assistedRaiders counts raiders at or
     * above the 100-tick direct-push threshold, whether or not they were actually pushed.
     */
    static PursuitDiagnostics pursuitDiagnostics(List<LivingEntity> raiders, LivingEntity leader) {
        int leaderNoProgressTicks = 0;
        int assistedRaiders = 0;
        int maxNoProgressTicks = 0;
        for (LivingEntity raider : raiders) {
            MovementState state = MOVEMENT_STATES.get(raider);
            if (state == null) {
                continue;
            }
            if (raider == leader) {
                leaderNoProgressTicks = state.stuckTicks;
            }
            if (state.stuckTicks >= DIRECT_ASSIST_STUCK_TICKS) {
                assistedRaiders++;
            }
            maxNoProgressTicks = Math.max(maxNoProgressTicks, state.stuckTicks);
        }
        return new PursuitDiagnostics(leaderNoProgressTicks, assistedRaiders, maxNoProgressTicks);
    }

    record PursuitDiagnostics(int leaderNoProgressTicks, int assistedRaiders, int maxNoProgressTicks) {
    }
}
