// Stand-in for Minecraft's SimpleJsonResourceReloadListener: reads every JSON file of a data-pack directory and applies them by id.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("SimpleJsonResourceReloadListener");
    private final Gson gson;
    private final String directory;

    public SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    public static Map<ResourceLocation, JsonElement> readJson(ResourceManager manager, Gson gson, String directory) {
        Map<ResourceLocation, JsonElement> resources = new LinkedHashMap<>();
        manager.listJson(directory).forEach((id, file) -> {
            try {
                JsonElement json = gson.fromJson(Files.readString(file, StandardCharsets.UTF_8), JsonElement.class);
                if (json != null) resources.put(id, json);
            } catch (IOException | JsonParseException exception) {
                LOGGER.error("Couldn't parse data file {} from {}", id, file, exception);
            }
        });
        return resources;
    }

    @Override
    public void reload(ResourceManager resourceManager) {
        // Reading the files and applying them happen together, on the calling thread, with the
        // no-op profiler, unlike Minecraft, whose reload returns a future, prepares off the main
        // thread and applies after a preparation barrier.
        apply(readJson(resourceManager, gson, directory), resourceManager, ProfilerFiller.f_18554_);
    }

    protected abstract void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager resourceManager, ProfilerFiller profiler);
}
