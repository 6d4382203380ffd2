// Stand-in for Minecraft's dedicated-server entry point: starts the stand-in server and reads console lines.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.mojang.brigadier.suggestion.Suggestion;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        Path world = Path.of("run/world");
        List<Path> packs = new ArrayList<>();
        long seed = 0L;
        for (int index = 0; index + 1 < args.length; index += 2) {
            switch (args[index]) {
                case "--world" -> world = Path.of(args[index + 1]);
                case "--datapack" -> packs.add(Path.of(args[index + 1]));
                case "--seed" -> seed = Long.parseLong(args[index + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[index]);
            }
        }
        MinecraftServer server = MinecraftServer.start(world, packs, seed);
        System.out.println("Done");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // Reaching the end of input also stops the server here, while Minecraft's console reader
        // just ends its thread and the server keeps running.
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) {
                System.out.println("> " + line);
                console(server, line.stripLeading());
            }
        }
        server.stop();
        System.out.println("Stopped");
    }

    private static void console(MinecraftServer server, String line) {
        String[] words = line.trim().split(" +");
        ServerLevel level = server.m_129783_();
        try {
            // Here join, move, as, tick, kill, status, complete and reload are handled by this
            // console itself, and only other lines reach the dispatcher, while Minecraft's console
            // sends every line to its commands.
            switch (words[0]) {
                case "join" -> server.join(words[1], Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4]), words.length > 5 && words[5].equals("op"));
                case "move" -> player(server, words[1]).m_6021_(Double.parseDouble(words[2]),
                        Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                case "as" -> server.runCommand(server.createCommandSourceStack(player(server, words[1])),
                        line.trim().split(" +", 3)[2]);
                case "tick" -> {
                    int count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                    // Nothing ticks between console lines, so the world moves only through this
                    // loop, while Minecraft ticks on its own about twenty times a second.
                    for (int index = 0; index < count; index++) server.tick();
                    System.out.println("Ran " + count + " tick(s); game time " + level.m_46467_());
                }
                case "kill" -> {
                    int limit = words.length > 2 ? Integer.parseInt(words[2]) : Integer.MAX_VALUE;
                    int killed = 0;
                    for (Entity entity : level.getEntities()) {
                        if (killed < limit && entity instanceof LivingEntity living && living.m_6084_() && living.getTags().contains(words[1])) {
                            living.m_21153_(0.0f);
                            killed++;
                        }
                    }
                    System.out.println("Killed " + killed + " entities tagged " + words[1]);
                }
                case "status" -> status(server);
                case "complete" -> {
                    String partial = line.substring("complete ".length());
                    String command = partial.startsWith("/") ? partial.substring(1) : partial;
                    List<String> texts = new ArrayList<>();
                    for (Suggestion suggestion : server.getDispatcher().getCompletionSuggestions(
                            server.getDispatcher().parse(command, server.createCommandSourceStack())).join().getList()) {
                        texts.add(suggestion.getText());
                    }
                    System.out.println("Suggestions: " + texts);
                }
                case "reload" -> server.reloadDataPacks();
                default -> server.runCommand(server.createCommandSourceStack(), line.trim());
            }
        } catch (RuntimeException exception) {
            System.out.println("Console error: " + exception);
        }
    }

    private static ServerPlayer player(MinecraftServer server, String name) {
        ServerPlayer player = server.m_6846_().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException("No player named " + name);
        return player;
    }

    private static void status(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        Set<ServerBossEvent> bossBars = new LinkedHashSet<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            List<String> items = new ArrayList<>();
            for (ItemStack stack : player.m_150109_().getItems()) {
                if (!stack.m_41619_()) items.add(stack.toString());
            }
            System.out.println("player " + player.m_36316_().getName() + " at " + position(player) + " inventory " + items);
            bossBars.addAll(player.getBossBars());
        }
        for (Entity entity : level.getEntities()) {
            if (entity instanceof ServerPlayer) continue;
            StringBuilder text = new StringBuilder("entity " + entity.m_6095_() + " " + entity.m_20148_() + " at " + position(entity));
            if (entity instanceof LivingEntity living) {
                text.append(" health=").append(living.getHealth()).append(" effects=").append(living.getActiveEffects().values());
            }
            if (entity instanceof Mob mob && mob.getTarget() != null) {
                text.append(" target=").append(mob.getTarget() instanceof ServerPlayer player ? player.m_36316_().getName() : mob.getTarget().m_20148_());
            }
            if (entity instanceof ItemEntity item) text.append(" item=").append(item.getItem());
            CompoundTag data = entity.getPersistentData();
            text.append(" tags=").append(entity.getTags()).append(" glowing=").append(entity.hasGlowingTag()).append(" data=").append(data);
            System.out.println(text);
        }
        bossBars.forEach(System.out::println);
        List<String> chunks = new ArrayList<>();
        level.forcedChunkKeys().forEach(key -> chunks.add(new ChunkPos(key).toString()));
        System.out.println("forced chunks " + chunks);
    }

    private static String position(Entity entity) {
        return String.format("%.1f %.1f %.1f", entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
    }
}
