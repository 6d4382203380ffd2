/*
 * Loads assault definitions from JSON data files under assault/raids during resource reloads and
 * keeps them in a map keyed by resource id. apply parses every file, logs and skips the ones that
 * fail, and then swaps in the new map. get and ids read whichever map is current.
 */
package cn.fendetra.tawassault;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AssaultDefinitionManager extends SimpleJsonResourceReloadListener {
    public static final AssaultDefinitionManager INSTANCE = new AssaultDefinitionManager();
    private static final Logger LOGGER = LoggerFactory.getLogger("TAW Assault Definitions");

    /**
     * Volatile and replaced as a whole, never mutated, so readers see either the old set or the
     * complete new one.
     */
    private volatile Map<ResourceLocation, AssaultDefinition> definitions = Map.of();

    private AssaultDefinitionManager() {
        super(new Gson(), "assault/raids");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager resourceManager, ProfilerFiller profiler) {
        Map<ResourceLocation, AssaultDefinition> loaded = new LinkedHashMap<>();
        // Sorting by id keeps the load order and the logged key list the same across reloads; a
        // file that fails is logged and left out without stopping the rest.
        resources.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            ResourceLocation id = entry.getKey();
            try {
                if (!entry.getValue().isJsonObject()) throw new JsonParseException("Root must be a JSON object");
                JsonObject json = entry.getValue().getAsJsonObject();
                loaded.put(id, AssaultDefinition.parse(id, json));
            } catch (RuntimeException exception) {
                LOGGER.error("Failed to load assault definition {}", id, exception);
            }
        });
        // The map is published only after every file has been tried, so a reload in progress is
        // never visible half-built.
        definitions = Map.copyOf(loaded);
        LOGGER.info("Loaded {} assault definition(s): {}", loaded.size(), loaded.keySet());
    }

    public Optional<AssaultDefinition> get(ResourceLocation id) {
        return Optional.ofNullable(definitions.get(id));
    }

    public Collection<ResourceLocation> ids() {
        return definitions.keySet();
    }
}
