/*
 * Turns one JSON assault definition into an immutable tree of records. parse checks schema_version
 * and reads the top-level limits. It then builds the display, spawn and AI settings, each wave
 * with its spawn entries, and the reward lists, using small readers that fall back on defaults and
 * clamp numbers into fixed ranges. Out-of-range numbers are clamped rather than rejected, while
 * structural problems such as missing waves, a wave without entries, a missing entity id or bad
 * NBT throw JsonParseException. A deep copy of the input JSON is kept alongside the parsed values
 * so it can be handed back later.
 */
package cn.fendetra.tawassault;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EquipmentSlot;

public final class AssaultDefinition {
    /**
     * Upper bound for range, and also the cap on the AI settings marching_distance,
     * last_stand_trigger_distance and last_stand_redeploy_radius.
     */
    public static final int MAX_RANGE = 300;
    private static final Gson GSON = new Gson();

    private final ResourceLocation id;
    /**
     * Deep copy of the root JSON taken at parse time, so later edits to the caller's object do not
     * change what source() and sourceJson() return.
     */
    private final JsonObject source;
    private final Display display;
    private final int range;
    private final int totalTimeoutTicks;
    private final int noPlayerTimeoutTicks;
    private final boolean cleanupOnFailure;
    private final SpawnSettings spawn;
    private final AiSettings ai;
    private final List<Wave> waves;
    private final List<Reward> completionRewards;

    private AssaultDefinition(ResourceLocation id, JsonObject source, Display display, int range,
                              int totalTimeoutTicks, int noPlayerTimeoutTicks, boolean cleanupOnFailure,
                              SpawnSettings spawn, AiSettings ai, List<Wave> waves, List<Reward> completionRewards) {
        this.id = id;
        this.source = source;
        this.display = display;
        this.range = range;
        this.totalTimeoutTicks = totalTimeoutTicks;
        this.noPlayerTimeoutTicks = noPlayerTimeoutTicks;
        this.cleanupOnFailure = cleanupOnFailure;
        this.spawn = spawn;
        this.ai = ai;
        // List.copyOf gives unmodifiable lists, so the waves and rewards held here cannot be
        // altered through the lists passed in or through the getters.
        this.waves = List.copyOf(waves);
        this.completionRewards = List.copyOf(completionRewards);
    }

    /**
     * Any JsonParseException or other runtime exception thrown by a nested reader propagates out,
     * so one bad wave or entry rejects the whole definition.
     */
    public static AssaultDefinition parse(ResourceLocation id, JsonObject root) {
        // The value is clamped before the check, so a schema_version of 0 or -5 becomes 1 and is
        // accepted, while 2 or higher is rejected; an absent key also defaults to 1.
        int schemaVersion = integer(root, "schema_version", 1, 1, Integer.MAX_VALUE);
        if (schemaVersion != 1) throw new JsonParseException("Unsupported schema_version " + schemaVersion + " for " + id);
        int range = integer(root, "range", 240, 16, MAX_RANGE);
        int totalTimeout = integer(root, "total_timeout_ticks", 18_000, 200, 720_000);
        Display display = parseDisplay(object(root, "display"));
        // Range is read before the spawn section because the spawn distance defaults and limits
        // are derived from it.
        SpawnSettings spawn = parseSpawn(object(root, "spawn"), range);
        AiSettings ai = parseAi(object(root, "ai"));
        int noPlayerTimeout = integer(root, "no_player_timeout_ticks", 2_400, 20, 72_000);
        boolean cleanup = bool(root, "cleanup_on_failure", true);
        JsonArray wavesJson = array(root, "waves");
        // A missing waves key, a non-array value and an empty array all fail here, since array()
        // returns null for the first two.
        if (wavesJson == null || wavesJson.isEmpty()) throw new JsonParseException("Assault " + id + " must contain at least one wave");
        List<Wave> waves = new ArrayList<>();
        for (int i = 0; i < wavesJson.size(); i++) {
            JsonElement element = wavesJson.get(i);
            if (!element.isJsonObject()) throw new JsonParseException("Wave " + i + " in " + id + " is not an object");
            waves.add(parseWave(element.getAsJsonObject(), id, i));
        }
        // Completion rewards, unlike waves, are optional: parseRewards yields an empty list when
        // the key is absent.
        return new AssaultDefinition(id, root.deepCopy(), display, range, totalTimeout, noPlayerTimeout, cleanup, spawn, ai, waves,
                parseRewards(array(root, "completion_rewards")));
    }

    /**
     * Each message accepts a string, a JSON text component, or nothing, in which case the fixed
     * English fallback is used; sounds stay null when absent or not a valid resource location.
     */
    private static Display parseDisplay(JsonObject json) {
        Component title = component(json.get("title"), Component.m_237113_("Assault"));
        Component start = component(json.get("start_message"), Component.m_237113_("An assault has begun."));
        Component wave = component(json.get("wave_message"), Component.m_237113_("A new wave is approaching."));
        Component victory = component(json.get("victory_message"), Component.m_237113_("The assault has been defeated."));
        Component failure = component(json.get("failure_message"), Component.m_237113_("The assault has overrun the area."));
        BossEvent.BossBarColor color;
        // Color names are matched case-insensitively against the enum; an unknown name falls back
        // to RED instead of failing the definition.
        try { color = BossEvent.BossBarColor.valueOf(string(json, "bossbar_color", "RED").toUpperCase()); }
        catch (IllegalArgumentException ignored) { color = BossEvent.BossBarColor.RED; }
        return new Display(title, start, wave, victory, failure, color,
                resource(json, "start_sound"), resource(json, "wave_sound"),
                resource(json, "victory_sound"), resource(json, "failure_sound"));
    }

    private static SpawnSettings parseSpawn(JsonObject json, int range) {
        // Defaults follow the range: with range 240, defaultMin = min(160, max(16, 208)) = 160 and
        // defaultMax = min(240, max(160, 232)) = 232; with range 16 both become 16, so defaultMin
        // never exceeds range.
        int defaultMin = Math.min(160, Math.max(16, range - 32));
        int defaultMax = Math.min(240, Math.max(defaultMin, range - 8));
        int minDistance = integer(json, "min_distance", defaultMin, 8, range);
        // The lower bound is the chosen minDistance, so a max_distance below min_distance is
        // raised to it, keeping minDistance <= maxDistance <= range; for example min 100 and max
        // 50 give 100 and 100.
        int maxDistance = integer(json, "max_distance", defaultMax, minDistance, range);
        return new SpawnSettings(minDistance, maxDistance,
                integer(json, "search_attempts", 16, 1, 64),
                integer(json, "sample_radius", 16, 4, 48),
                integer(json, "max_relief", 24, 0, 96),
                integer(json, "preload_radius_chunks", 1, 0, 2),
                integer(json, "spawn_spread", 14, 1, 48),
                integer(json, "min_height_above_sea", 10, 0, 128),
                integer(json, "height_above_ground", 8, 0, 64),
                integer(json, "slow_falling_ticks", 400, 0, 72_000));
    }

    /**
     * Each tuning value is read independently with its own default and clamp; a missing ai object
     * yields all defaults because object() supplies an empty JsonObject.
     */
    private static AiSettings parseAi(JsonObject json) {
        return new AiSettings(integer(json, "retarget_interval_ticks", 600, 20, 72_000),
                integer(json, "glow_interval_ticks", 600, 20, 72_000),
                integer(json, "glow_duration_ticks", 120, 1, 72_000),
                integer(json, "cohesion_interval_ticks", 40, 10, 1_200),
                integer(json, "squad_size", 6, 1, 64),
                decimal(json, "cohesion_radius", 18.0, 2.0, 96.0),
                decimal(json, "navigation_speed", 1.15, 0.1, 4.0),
                integer(json, "forced_chunk_radius", 1, 0, 2),
                decimal(json, "marching_distance", 100.0, 16.0, MAX_RANGE),
                decimal(json, "marching_speed_bonus", 0.40, 0.0, 4.0),
                decimal(json, "marching_step_height_bonus", 1.0, 0.0, 4.0),
                decimal(json, "marching_swim_speed_bonus", 0.80, 0.0, 4.0),
                decimal(json, "marching_assist_far_speed", 0.14, 0.0, 0.5),
                decimal(json, "marching_assist_near_speed", 0.08, 0.0, 0.5),
                decimal(json, "last_stand_fraction", 0.25, 0.01, 1.0),
                decimal(json, "last_stand_trigger_distance", 30.0, 4.0, MAX_RANGE),
                decimal(json, "last_stand_redeploy_radius", 30.0, 4.0, MAX_RANGE),
                integer(json, "last_stand_glow_ticks", 600, 1, 72_000));
    }

    /**
     * Entries are mandatory, and the first non-object entry aborts with its index, so the error
     * message points at the offending wave and entry.
     */
    private static Wave parseWave(JsonObject json, ResourceLocation definitionId, int waveIndex) {
        JsonArray entriesJson = array(json, "entries");
        if (entriesJson == null || entriesJson.isEmpty()) throw new JsonParseException("Wave " + waveIndex + " in " + definitionId + " has no entries");
        List<SpawnEntry> entries = new ArrayList<>();
        for (int i = 0; i < entriesJson.size(); i++) {
            JsonElement element = entriesJson.get(i);
            if (!element.isJsonObject()) throw new JsonParseException("Entry " + i + " in wave " + waveIndex + " is not an object");
            entries.add(parseEntry(element.getAsJsonObject()));
        }
        TimeoutAction action;
        // An unknown timeout_action, in any letter case, silently becomes ADVANCE.
        try { action = TimeoutAction.valueOf(string(json, "timeout_action", "ADVANCE").toUpperCase()); }
        catch (IllegalArgumentException ignored) { action = TimeoutAction.ADVANCE; }
        // timeout_ticks has a floor of 20, while prepare_ticks may be 0.
        return new Wave(integer(json, "prepare_ticks", 600, 0, 72_000),
                integer(json, "timeout_ticks", 7_200, 20, 720_000), entries,
                parseRewards(array(json, "rewards")), action);
    }

    /**
     * Only entity is required; malformed attributes, equipment slots, effects and tags are mostly
     * skipped rather than rejected, except an effect without a valid id, which throws.
     */
    private static SpawnEntry parseEntry(JsonObject json) {
        ResourceLocation entity = requiredResource(json, "entity");
        // count may be a number or an object with min and max, each clamped to 1..1024; absent
        // means exactly one.
        IntRange count = intRange(json.get("count"), 1, 1, 1024);
        CompoundTag nbt = parseCompound(json.get("nbt"));
        Map<ResourceLocation, Double> attributes = new LinkedHashMap<>();
        JsonObject attributesJson = object(json, "attributes");
        for (Map.Entry<String, JsonElement> entry : attributesJson.entrySet()) {
            // Keys that m_135820_ turns into null are skipped.
            ResourceLocation attr = ResourceLocation.m_135820_(entry.getKey());
            if (attr == null) continue;
            JsonElement value = entry.getValue();
            // Accepts either a bare number such as 40 or an object such as {"base": 40}; any other
            // shape is ignored, and the LinkedHashMap keeps the JSON key order.
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) attributes.put(attr, value.getAsDouble());
            else if (value.isJsonObject() && value.getAsJsonObject().has("base")) attributes.put(attr, value.getAsJsonObject().get("base").getAsDouble());
        }
        Map<EquipmentSlot, ItemSpec> equipment = new LinkedHashMap<>();
        JsonObject equipmentJson = object(json, "equipment");
        for (Map.Entry<String, JsonElement> entry : equipmentJson.entrySet()) {
            try {
                // Slot names for which m_20747_ throws IllegalArgumentException are dropped by the
                // catch below. NumberFormatException is an IllegalArgumentException, so a
                // non-numeric count or drop_chance inside the item also drops the slot without
                // error.
                EquipmentSlot slot = EquipmentSlot.m_20747_(entry.getKey());
                if (entry.getValue().isJsonObject()) equipment.put(slot, parseItem(entry.getValue().getAsJsonObject()));
            } catch (IllegalArgumentException ignored) {}
        }
        List<EffectSpec> effects = new ArrayList<>();
        JsonArray effectsJson = array(json, "effects");
        // Effect defaults are 600 ticks, amplifier 0, not ambient and particles shown; non-object
        // elements are skipped.
        if (effectsJson != null) for (JsonElement element : effectsJson) {
            if (!element.isJsonObject()) continue;
            JsonObject effect = element.getAsJsonObject();
            effects.add(new EffectSpec(requiredResource(effect, "id"), integer(effect, "duration", 600, 1, 720_000),
                    integer(effect, "amplifier", 0, 0, 255), bool(effect, "ambient", false), bool(effect, "particles", true)));
        }
        List<String> tags = new ArrayList<>();
        JsonArray tagsJson = array(json, "tags");
        // Any primitive is kept in its string form, so a numeric tag 5 becomes "5"; objects and
        // arrays in the list are ignored.
        if (tagsJson != null) for (JsonElement element : tagsJson) if (element.isJsonPrimitive()) tags.add(element.getAsString());
        return new SpawnEntry(entity, count, nbt, Collections.unmodifiableMap(attributes), Collections.unmodifiableMap(equipment), List.copyOf(effects), List.copyOf(tags));
    }

    /**
     * Shared by wave rewards and completion rewards; non-objects and entries naming neither item
     * nor loot_table are dropped without error.
     */
    private static List<Reward> parseRewards(JsonArray rewardsJson) {
        if (rewardsJson == null) return List.of();
        List<Reward> rewards = new ArrayList<>();
        for (JsonElement element : rewardsJson) {
            if (!element.isJsonObject()) continue;
            JsonObject json = element.getAsJsonObject();
            ResourceLocation item = resource(json, "item");
            ResourceLocation lootTable = resource(json, "loot_table");
            // A reward may set both item and loot_table; it is skipped only when it has neither.
            if (item == null && lootTable == null) continue;
            Delivery delivery;
            // Unknown delivery names fall back to PARTICIPANTS.
            try { delivery = Delivery.valueOf(string(json, "delivery", "PARTICIPANTS").toUpperCase()); }
            catch (IllegalArgumentException ignored) { delivery = Delivery.PARTICIPANTS; }
            rewards.add(new Reward(item, intRange(json.get("count"), 1, 1, 1024), parseCompound(json.get("nbt")),
                    lootTable, integer(json, "rolls", 1, 1, 64), delivery));
        }
        return List.copyOf(rewards);
    }

    /**
     * Equipment item count is capped at 64, and drop_chance is clamped to 0.0..2.0 with a default
     * of 0.0.
     */
    private static ItemSpec parseItem(JsonObject json) {
        return new ItemSpec(requiredResource(json, "item"), integer(json, "count", 1, 1, 64),
                parseCompound(json.get("nbt")), decimal(json, "drop_chance", 0.0, 0.0, 2.0));
    }

    /**
     * Absent or JSON-null NBT becomes an empty CompoundTag, so records never hold a null tag.
     */
    private static CompoundTag parseCompound(JsonElement element) {
        if (element == null || element.isJsonNull()) return new CompoundTag();
        try {
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) return TagParser.m_129359_(element.getAsString());
            // A JSON object is re-serialized to text and given to the same SNBT parser, so it must
            // also parse as SNBT.
            if (element.isJsonObject()) return TagParser.m_129359_(element.toString());
        } catch (CommandSyntaxException exception) {
            throw new JsonParseException("Invalid NBT: " + element, exception);
        }
        // Numbers, booleans and arrays end here and reject the definition.
        throw new JsonParseException("NBT must be an object or SNBT string");
    }

    /**
     * A primitive gives a fixed range: for count, 5 gives (5, 5) and 2000 gives (1024, 1024). An
     * object's max defaults to its min and is clamped to at least min, so {"min": 5, "max": 2}
     * gives (5, 5). An array reaches getAsJsonObject and throws.
     */
    private static IntRange intRange(JsonElement element, int fallback, int minimum, int maximum) {
        if (element == null || element.isJsonNull()) return new IntRange(fallback, fallback);
        if (element.isJsonPrimitive()) {
            int value = clamp(element.getAsInt(), minimum, maximum);
            return new IntRange(value, value);
        }
        JsonObject json = element.getAsJsonObject();
        int min = integer(json, "min", fallback, minimum, maximum);
        int max = integer(json, "max", min, min, maximum);
        return new IntRange(min, max);
    }

    /**
     * A primitive is passed to m_237113_ as a string; anything else is serialized and passed to
     * Serializer.m_130701_, and a null result falls back to the default.
     */
    private static Component component(JsonElement element, Component fallback) {
        if (element == null || element.isJsonNull()) return fallback;
        if (element.isJsonPrimitive()) return Component.m_237113_(element.getAsString());
        Component parsed = Component.Serializer.m_130701_(element.toString());
        return parsed == null ? fallback : parsed;
    }

    /**
     * Returns an empty object for a missing or non-object value, so the section parsers read every
     * field through their defaults.
     */
    private static JsonObject object(JsonObject parent, String key) {
        JsonElement element = parent.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    /**
     * Unlike object(), returns null for a missing or non-array value, so each caller checks for
     * null.
     */
    private static JsonArray array(JsonObject parent, String key) {
        JsonElement element = parent.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    private static String string(JsonObject json, String key, String fallback) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    private static boolean bool(JsonObject json, String key, boolean fallback) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : fallback;
    }

    private static int integer(JsonObject json, String key, int fallback, int minimum, int maximum) {
        JsonElement element = json.get(key);
        // Only primitives are read, and objects or arrays fall back to the default; a non-numeric
        // string makes getAsInt throw NumberFormatException rather than fall back.
        int value = element != null && element.isJsonPrimitive() ? element.getAsInt() : fallback;
        return clamp(value, minimum, maximum);
    }

    private static double decimal(JsonObject json, String key, double fallback, double minimum, double maximum) {
        JsonElement element = json.get(key);
        double value = element != null && element.isJsonPrimitive() ? element.getAsDouble() : fallback;
        // Same clamping as clamp() but for doubles; for example a navigation_speed of 9.0 becomes
        // 4.0.
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * A missing key and a string that m_135820_ turns into null end in the same message.
     */
    private static ResourceLocation requiredResource(JsonObject json, String key) {
        ResourceLocation value = resource(json, key);
        if (value == null) throw new JsonParseException("Missing or invalid resource location '" + key + "'");
        return value;
    }

    private static ResourceLocation resource(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonPrimitive() ? ResourceLocation.m_135820_(element.getAsString()) : null;
    }

    private static int clamp(int value, int minimum, int maximum) { return Math.max(minimum, Math.min(maximum, value)); }

    public ResourceLocation id() { return id; }
    /**
     * Returns a fresh deep copy on each call, so callers can edit it without touching the stored
     * JSON.
     */
    public JsonObject source() { return source.deepCopy(); }
    public String sourceJson() { return GSON.toJson(source); }
    public Display display() { return display; }
    public int range() { return range; }
    public int noPlayerTimeoutTicks() { return noPlayerTimeoutTicks; }
    public int totalTimeoutTicks() { return totalTimeoutTicks; }
    public boolean cleanupOnFailure() { return cleanupOnFailure; }
    public SpawnSettings spawn() { return spawn; }
    public AiSettings ai() { return ai; }
    public List<Wave> waves() { return waves; }
    public List<Reward> completionRewards() { return completionRewards; }

    /**
     * Chosen per wave from timeout_action, with ADVANCE as the parse default.
     */
    public enum TimeoutAction { FAIL, ADVANCE }
    public enum Delivery { PARTICIPANTS, CENTER }

    public record Display(
            Component title,
            Component startMessage,
            Component waveMessage,
            Component victoryMessage,
            Component failureMessage,
            BossEvent.BossBarColor bossbarColor,
            ResourceLocation startSound,
            ResourceLocation waveSound,
            ResourceLocation victorySound,
            ResourceLocation failureSound
    ) {}

    public record SpawnSettings(
            int minDistance,
            int maxDistance,
            int searchAttempts,
            int sampleRadius,
            int maxRelief,
            int preloadRadiusChunks,
            int spawnSpread,
            int minHeightAboveSea,
            int heightAboveGround,
            int slowFallingTicks
    ) {}
    public record AiSettings(
            int retargetIntervalTicks,
            int glowIntervalTicks,
            int glowDurationTicks,
            int cohesionIntervalTicks,
            int squadSize,
            double cohesionRadius,
            double navigationSpeed,
            int forcedChunkRadius,
            double marchingDistance,
            double marchingSpeedBonus,
            double marchingStepHeightBonus,
            double marchingSwimSpeedBonus,
            double marchingAssistFarSpeed,
            double marchingAssistNearSpeed,
            double lastStandFraction,
            double lastStandTriggerDistance,
            double lastStandRedeployRadius,
            int lastStandGlowTicks
    ) {}

    public record Wave(int prepareTicks, int timeoutTicks, List<SpawnEntry> entries, List<Reward> rewards, TimeoutAction timeoutAction) {}

    public record SpawnEntry(
            ResourceLocation entity,
            IntRange count,
            CompoundTag nbt,
            Map<ResourceLocation, Double> attributes,
            Map<EquipmentSlot, ItemSpec> equipment,
            List<EffectSpec> effects,
            List<String> tags
    ) {}

    public record ItemSpec(ResourceLocation item, int count, CompoundTag nbt, double dropChance) {}

    public record EffectSpec(ResourceLocation id, int duration, int amplifier, boolean ambient, boolean particles) {}

    public record Reward(ResourceLocation item, IntRange count, CompoundTag nbt, ResourceLocation lootTable, int rolls, Delivery delivery) {}

    /**
     * min <= max holds for every range built by intRange.
     */
    public record IntRange(int min, int max) {
        public int sample(RandomSource random) {
            // When min >= max, the single value is returned without consulting random.
            return min >= max ? min : random.m_216332_(min, max);
        }
    }
}
