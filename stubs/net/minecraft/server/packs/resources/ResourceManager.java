// Stand-in for Minecraft's ResourceManager: the data packs' files, read as data/<namespace>/<directory>/<path>.json.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    private final List<Path> packs;

    public ResourceManager(List<Path> packs) {
        this.packs = packs;
    }

    /** Every JSON file under the directory in every pack; a later pack overrides an earlier one. */
    public Map<ResourceLocation, Path> listJson(String directory) {
        Map<ResourceLocation, Path> files = new TreeMap<>();
        for (Path pack : packs) {
            Path data = pack.resolve("data");
            // A pack here must be a folder. A zip file has no data directory, so it is skipped,
            // whereas Minecraft also reads zipped packs.
            if (!Files.isDirectory(data)) continue;
            try (Stream<Path> namespaces = Files.list(data)) {
                for (Path namespace : namespaces.toList()) {
                    Path root = namespace.resolve(directory);
                    if (!Files.isDirectory(root)) continue;
                    try (Stream<Path> walk = Files.walk(root)) {
                        walk.filter(file -> file.toString().endsWith(".json")).forEach(file -> {
                            String path = root.relativize(file).toString().replace('\\', '/');
                            ResourceLocation id = ResourceLocation.m_135820_(namespace.getFileName() + ":" + path.substring(0, path.length() - 5));
                            if (id != null) files.put(id, file);
                        });
                    }
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return files;
    }
}
