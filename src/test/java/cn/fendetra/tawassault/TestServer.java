package cn.fendetra.tawassault;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** The stand-in server started as Main starts it, on a world folder and one data pack under a test's folder. */
final class TestServer implements AutoCloseable {
    final Path folder;
    final MinecraftServer server;
    final ServerLevel level;

    private TestServer(Path folder) {
        this.folder = folder;
        this.server = MinecraftServer.start(folder.resolve("world"), List.of(folder.resolve("pack")), 0L);
        this.level = server.m_129783_();
    }

    /** Writes data/<path> of the pack for each (path, text) pair, then starts the server. */
    static TestServer start(Path folder, String... pathsAndTexts) {
        for (int index = 0; index < pathsAndTexts.length; index += 2) {
            write(folder.resolve("pack/data").resolve(pathsAndTexts[index]), pathsAndTexts[index + 1]);
        }
        return new TestServer(folder);
    }

    /** Stops this server, saving the world, and starts a new one on the same folder. */
    TestServer restart() {
        server.stop();
        return new TestServer(folder);
    }

    static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    ServerPlayer join(String name, double x, double z, boolean operator) {
        return server.join(name, x, 64.0, z, operator);
    }

    /** Runs a command at the console; the returned source holds its success and failure messages. */
    CommandSourceStack console(String command) {
        CommandSourceStack source = server.createCommandSourceStack();
        server.runCommand(source, command);
        return source;
    }

    CommandSourceStack as(ServerPlayer player, String command) {
        CommandSourceStack source = server.createCommandSourceStack(player);
        server.runCommand(source, command);
        return source;
    }

    void tick(int count) {
        for (int index = 0; index < count; index++) server.tick();
    }

    List<LivingEntity> raiders() {
        List<LivingEntity> raiders = new ArrayList<>();
        for (Entity entity : level.getEntities()) {
            if (entity instanceof LivingEntity living && living.m_6084_() && living.getTags().contains("taw_assault_raider")) {
                raiders.add(living);
            }
        }
        return raiders;
    }

    void killRaiders() {
        raiders().forEach(raider -> raider.m_21153_(0.0f));
    }

    @Override
    public void close() {
        server.stop();
    }
}
