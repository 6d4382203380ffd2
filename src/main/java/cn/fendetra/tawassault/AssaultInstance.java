/*
 * Holds the state of one running assault: its definition, dimension, center, phase, wave counter,
 * scheduled game-time ticks, and the raider, participant and forced-chunk collections. save writes
 * the persisted fields into one CompoundTag, and load rebuilds an instance from it. load reparses
 * the definition from its stored JSON rather than looking it up by id, so a restored assault keeps
 * the definition text it was saved with. Apart from create and load, state changes come through
 * the paired getter and setter methods. The collection getters hand out the live sets and map, so
 * callers edit them in place.
 */
package cn.fendetra.tawassault;

import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class AssaultInstance {
    private final UUID id;
    private final AssaultDefinition definition;
    private final ResourceKey<Level> dimension;
    private final BlockPos center;
    /**
     * Insertion-ordered sets, so each UUID appears at most once and saved lists come back in the
     * order entries were added.
     */
    private final Set<UUID> raiders = new LinkedHashSet<>();
    private final Set<UUID> participants = new LinkedHashSet<>();
    private final Set<Long> forcedChunks = new LinkedHashSet<>();
    /**
     * Per-UUID counters. Unlike the other collections, save does not write this map, so it is
     * empty after load.
     */
    private final Map<UUID, Integer> missingTicks = new LinkedHashMap<>();

    /**
     * New instances start in PREPARING, and load falls back to it when the saved phase name is not
     * a Phase constant.
     */
    private Phase phase = Phase.PREPARING;
    private int waveIndex;
    private long assaultStartGameTime;
    private long assaultEndGameTime;
    private long phaseEndGameTime;
    private BlockPos spawnGround;
    private int initialRaiderCount;
    /**
     * -1 is the default here, and load restores it when the tag has no int LastStandWave.
     */
    private int lastStandWave = -1;
    private long noPlayerSince = -1L;
    private long nextRetargetTick;
    private long nextGlowTick;
    private long nextCohesionTick;
    private long nextChunkUpdateTick;

    private AssaultInstance(UUID id, AssaultDefinition definition, ResourceKey<Level> dimension, BlockPos center) {
        this.id = id;
        this.definition = definition;
        this.dimension = dimension;
        this.center = center.m_7949_();
    }

    /**
     * Each call gets a fresh random UUID, which AssaultSavedData uses as the map key.
     */
    public static AssaultInstance create(AssaultDefinition definition, ResourceKey<Level> dimension, BlockPos center) {
        return new AssaultInstance(UUID.randomUUID(), definition, dimension, center);
    }

    /**
     * The keys written here must match the ones load reads back. SpawnGround is written only when
     * it is set. UUID sets are written as lists of compounds, and forced chunks as a long array.
     */
    public CompoundTag save() {
        CompoundTag root = new CompoundTag();
        root.m_128362_("Id", id);
        root.m_128359_("DefinitionId", definition.id().toString());
        // Storing the full source JSON lets load rebuild the definition from the save alone.
        root.m_128359_("DefinitionJson", definition.sourceJson());
        root.m_128359_("Dimension", dimension.m_135782_().toString());
        root.m_128356_("Center", center.m_121878_());
        root.m_128359_("Phase", phase.name());
        root.m_128405_("WaveIndex", waveIndex);
        root.m_128356_("AssaultStartGameTime", assaultStartGameTime);
        root.m_128356_("AssaultEndGameTime", assaultEndGameTime);
        root.m_128356_("PhaseEndGameTime", phaseEndGameTime);
        if (spawnGround != null) {
            root.m_128356_("SpawnGround", spawnGround.m_121878_());
        }
        root.m_128405_("InitialRaiderCount", initialRaiderCount);
        root.m_128405_("LastStandWave", lastStandWave);
        root.m_128356_("NoPlayerSince", noPlayerSince);
        root.m_128356_("NextRetargetTick", nextRetargetTick);
        root.m_128356_("NextGlowTick", nextGlowTick);
        root.m_128356_("NextCohesionTick", nextCohesionTick);
        root.m_128356_("NextChunkUpdateTick", nextChunkUpdateTick);
        root.m_128365_("Raiders", saveUuids(raiders));
        root.m_128365_("Participants", saveUuids(participants));
        root.m_128388_("ForcedChunks", forcedChunks.stream().mapToLong(Long::longValue).toArray());
        return root;
    }

    public static AssaultInstance load(CompoundTag tag) {
        ResourceLocation definitionId = ResourceLocation.m_135820_(tag.m_128461_("DefinitionId"));
        // Bad ids throw IllegalArgumentException. AssaultSavedData.load catches runtime exceptions
        // per entry, so one broken assault does not stop the others from loading.
        if (definitionId == null) {
            throw new IllegalArgumentException("Invalid saved assault definition id");
        }
        // Malformed JSON, or a root that is not an object, also fails here with a runtime
        // exception from Gson.
        AssaultDefinition definition = AssaultDefinition.parse(definitionId, JsonParser
                .parseString(tag.m_128461_("DefinitionJson")).getAsJsonObject());
        ResourceLocation dimensionId = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
        if (dimensionId == null) {
            throw new IllegalArgumentException("Invalid saved assault dimension id");
        }
        AssaultInstance instance = new AssaultInstance(
                tag.m_128342_("Id"),
                definition,
                ResourceKey.m_135785_(Registries.f_256858_, dimensionId),
                BlockPos.m_122022_(tag.m_128454_("Center")));
        // A phase name that is not in Phase resets the assault to PREPARING instead of failing the
        // whole load.
        try {
            instance.phase = Phase.valueOf(tag.m_128461_("Phase"));
        } catch (IllegalArgumentException ignored) {
            instance.phase = Phase.PREPARING;
        }
        instance.waveIndex = tag.m_128451_("WaveIndex");
        instance.assaultStartGameTime = tag.m_128454_("AssaultStartGameTime");
        instance.assaultEndGameTime = tag.m_128454_("AssaultEndGameTime");
        instance.phaseEndGameTime = tag.m_128454_("PhaseEndGameTime");
        // 4 = long tag
        if (tag.m_128425_("SpawnGround", 4)) {
            instance.spawnGround = BlockPos.m_122022_(tag.m_128454_("SpawnGround"));
        }
        instance.initialRaiderCount = tag.m_128451_("InitialRaiderCount");
        // 3 = int tag
        instance.lastStandWave = tag.m_128425_("LastStandWave", 3)
                ? tag.m_128451_("LastStandWave")
                : -1;
        instance.noPlayerSince = tag.m_128454_("NoPlayerSince");
        instance.nextRetargetTick = tag.m_128454_("NextRetargetTick");
        instance.nextGlowTick = tag.m_128454_("NextGlowTick");
        instance.nextCohesionTick = tag.m_128454_("NextCohesionTick");
        instance.nextChunkUpdateTick = tag.m_128454_("NextChunkUpdateTick");
        // 10 = compound tag
        loadUuids(tag.m_128437_("Raiders", 10), instance.raiders);
        loadUuids(tag.m_128437_("Participants", 10), instance.participants);
        // The saved longs are added to the instance's empty set, and any duplicates collapse into
        // one entry.
        Arrays.stream(tag.m_128467_("ForcedChunks")).forEach(instance.forcedChunks::add);
        return instance;
    }

    /**
     * Each UUID is wrapped in its own compound under "Value", which is the shape loadUuids reads
     * back.
     */
    private static ListTag saveUuids(Set<UUID> values) {
        ListTag list = new ListTag();
        for (UUID value : values) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Value", value);
            list.add(entry);
        }
        return list;
    }

    /**
     * Entries that are not compounds, or that lack a Value UUID, are skipped silently. Values are
     * added to the caller's set, so load passes in the instance's own empty sets.
     */
    private static void loadUuids(ListTag list, Set<UUID> values) {
        for (Tag element : list) {
            if (element instanceof CompoundTag entry && entry.m_128403_("Value")) {
                values.add(entry.m_128342_("Value"));
            }
        }
    }

    public UUID id() {
        return id;
    }

    public AssaultDefinition definition() {
        return definition;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public BlockPos center() {
        return center;
    }

    /**
     * Returns the live set, not a copy, so caller changes are what save later writes.
     */
    public Set<UUID> raiders() {
        return raiders;
    }

    public Set<UUID> participants() {
        return participants;
    }

    public Set<Long> forcedChunks() {
        return forcedChunks;
    }

    /**
     * Live map shared with callers; its contents are lost on save and load.
     */
    public Map<UUID, Integer> missingTicks() {
        return missingTicks;
    }

    public Phase phase() {
        return phase;
    }

    public void phase(Phase phase) {
        this.phase = phase;
    }

    public int waveIndex() {
        return waveIndex;
    }

    public void waveIndex(int waveIndex) {
        this.waveIndex = waveIndex;
    }

    public long phaseEndGameTime() {
        return phaseEndGameTime;
    }

    public void phaseEndGameTime(long value) {
        this.phaseEndGameTime = value;
    }

    public long assaultStartGameTime() {
        return assaultStartGameTime;
    }

    public void assaultStartGameTime(long value) {
        this.assaultStartGameTime = value;
    }

    public long assaultEndGameTime() {
        return assaultEndGameTime;
    }

    public void assaultEndGameTime(long value) {
        this.assaultEndGameTime = value;
    }

    public BlockPos spawnGround() {
        return spawnGround;
    }

    /**
     * Passing null clears the spawn ground; save then omits the SpawnGround key, so load leaves
     * the field null.
     */
    public void spawnGround(BlockPos value) {
        this.spawnGround = value == null ? null : value.m_7949_();
    }

    public int initialRaiderCount() {
        return initialRaiderCount;
    }

    public void initialRaiderCount(int value) {
        this.initialRaiderCount = value;
    }

    public int lastStandWave() {
        return lastStandWave;
    }

    public void lastStandWave(int value) {
        this.lastStandWave = value;
    }

    public long noPlayerSince() {
        return noPlayerSince;
    }

    public void noPlayerSince(long value) {
        this.noPlayerSince = value;
    }

    public long nextRetargetTick() {
        return nextRetargetTick;
    }

    public void nextRetargetTick(long value) {
        this.nextRetargetTick = value;
    }

    public long nextGlowTick() {
        return nextGlowTick;
    }

    public void nextGlowTick(long value) {
        this.nextGlowTick = value;
    }

    public long nextCohesionTick() {
        return nextCohesionTick;
    }

    public void nextCohesionTick(long value) {
        this.nextCohesionTick = value;
    }

    public long nextChunkUpdateTick() {
        return nextChunkUpdateTick;
    }

    public void nextChunkUpdateTick(long value) {
        this.nextChunkUpdateTick = value;
    }

    /**
     * Phases are stored by name, so a renamed constant makes older saves load as PREPARING.
     */
    public enum Phase {
        PREPARING,
        ACTIVE
    }
}
