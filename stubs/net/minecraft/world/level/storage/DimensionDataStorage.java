// Stand-in for Minecraft's DimensionDataStorage: SavedData by name, kept as SNBT files in <world>/data.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path folder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData existing = cache.get(name);
        if (existing != null) return (T) existing;
        // The file is read as SNBT text here, whereas Minecraft keeps saved data as
        // gzip-compressed binary NBT.
        Path file = folder.resolve(name + ".dat");
        T data;
        if (Files.exists(file)) {
            try {
                data = load.apply(TagParser.m_129359_(Files.readString(file, StandardCharsets.UTF_8)));
            } catch (IOException | CommandSyntaxException exception) {
                // A file that cannot be read throws here, whereas Minecraft logs the error and
                // falls back to the create supplier.
                throw new IllegalStateException("Could not read " + file, exception);
            }
        } else {
            data = create.get();
        }
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty SavedData back to its file. */
    public void save() {
        cache.forEach((name, data) -> {
            if (!data.m_77764_()) return;
            try {
                Files.createDirectories(folder);
                Files.writeString(folder.resolve(name + ".dat"), data.m_7176_(new CompoundTag()).toString(), StandardCharsets.UTF_8);
                data.setDirty(false);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        });
    }
}
