// Stand-in for Minecraft's MinecraftServer, doing the host's part only: loads the mods as Forge does, the world
// folder and the data packs, runs ticks and commands, and saves on stop. Main and the tests start it through start().
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

public class MinecraftServer {
    private final Path worldFolder;
    private final List<Path> dataPacks;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final LootDataManager lootData = new LootDataManager();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final EventBus eventBus = new EventBus();
    private int tickCount;

    private MinecraftServer(Path worldFolder, List<Path> dataPacks, long seed) {
        this.worldFolder = worldFolder;
        this.dataPacks = dataPacks;
        this.overworld = new ServerLevel(this, Level.OVERWORLD, seed, worldFolder.resolve("data"));
    }

    /** Start-up in Forge's order: mods, saved world, data packs, commands, chunk tickets, started. */
    public static MinecraftServer start(Path worldFolder, List<Path> dataPacks, long seed) {
        MinecraftServer server = new MinecraftServer(worldFolder, dataPacks, seed);
        server.loadMods();
        server.loadWorld();
        server.reloadDataPacks();
        server.post(new RegisterCommandsEvent(server.dispatcher));
        ForgeChunkManager.validateTickets(server.overworld);
        server.post(new ServerStartedEvent(server));
        return server;
    }

    /** Finds each mod by its META-INF/mods.toml, constructs its @Mod classes and registers its FORGE-bus subscribers. */
    private void loadMods() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            for (URL descriptor : Collections.list(loader.getResources("META-INF/mods.toml"))) {
                // Only unpacked class folders are scanned, so a mod inside a jar is skipped,
                // unlike Forge.
                if (!"file".equals(descriptor.getProtocol())) continue;
                Path root = Paths.get(descriptor.toURI()).getParent().getParent();
                List<Class<?>> classes = new ArrayList<>();
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                        String name = root.relativize(file).toString().replace(java.io.File.separatorChar, '.');
                        classes.add(Class.forName(name.substring(0, name.length() - 6), false, loader));
                    }
                }
                for (Class<?> type : classes) {
                    if (type.isAnnotationPresent(Mod.class)) type.getConstructor().newInstance();
                }
                for (Class<?> type : classes) {
                    Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                    // Only FORGE-bus subscribers are registered, while Forge also registers
                    // MOD-bus ones on each mod's own bus and honours the annotation's dist
                    // setting.
                    if (subscriber != null && subscriber.bus() == Mod.EventBusSubscriber.Bus.FORGE) eventBus.register(type);
                }
            }
        } catch (IOException | URISyntaxException | ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not load mods", exception);
        }
    }

    public void post(Event event) {
        eventBus.post(event);
    }

    /** Posts AddReloadListenerEvent and runs every listener, and the loot tables, over the data packs. */
    public void reloadDataPacks() {
        ResourceManager resources = new ResourceManager(dataPacks);
        AddReloadListenerEvent event = new AddReloadListenerEvent();
        post(event);
        for (PreparableReloadListener listener : event.getListeners()) listener.reload(resources);
        // A reload here keeps the same dispatcher and posts no RegisterCommandsEvent, while in
        // Forge every data pack reload builds new commands and posts that event again.
        lootData.setTables(SimpleJsonResourceReloadListener.readJson(resources, new Gson(), "loot_tables"));
    }

    /** One server tick: START, time advances, END, then entities age and the dead leave. */
    public void tick() {
        tickCount++;
        post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        overworld.setGameTime(overworld.m_46467_() + 1);
        post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        // Entities tick after END here, while in Minecraft they tick inside the level's tick,
        // between START and END.
        overworld.getEntities().forEach(Entity::baseTick);
    }

    public ServerPlayer join(String name, double x, double y, double z, boolean operator) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(this, overworld, new GameProfile(id, name), operator ? 4 : 0);
        player.m_6021_(x, y, z);
        overworld.m_7967_(player);
        playerList.m_11314_().add(player);
        post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public CommandSourceStack createCommandSourceStack() {
        // The console source stands at a fixed 0, 64, 0, while Minecraft's stands at the
        // overworld's spawn point.
        return new CommandSourceStack(this, overworld, new Vec3(0.0, 64.0, 0.0), null, 4);
    }

    public CommandSourceStack createCommandSourceStack(ServerPlayer player) {
        return new CommandSourceStack(this, overworld, player.m_20182_(), player, player.getPermissionLevel());
    }

    /** Runs a command line; a syntax error or a crash comes back to the source as a failure. */
    public int runCommand(CommandSourceStack source, String command) {
        try {
            return dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException exception) {
            source.m_81352_(Component.m_237113_(exception.getMessage()));
        } catch (RuntimeException exception) {
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + exception));
        }
        return 0;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Posts ServerStoppingEvent, then saves the saved data, the entities, the game time and the chunk tickets. */
    public void stop() {
        post(new ServerStoppingEvent(this));
        // Nothing is saved before stop, while Minecraft also autosaves at intervals.
        overworld.m_8895_().save();
        CompoundTag root = new CompoundTag();
        root.m_128356_("GameTime", overworld.m_46467_());
        ListTag entities = new ListTag();
        for (Entity entity : overworld.getEntities()) {
            if (entity instanceof ServerPlayer) continue;
            CompoundTag tag = entity.m_20240_(new CompoundTag());
            tag.m_128359_("id", String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_())));
            entities.add(tag);
        }
        root.m_128365_("Entities", entities);
        CompoundTag tickets = new CompoundTag();
        overworld.getAllForcedChunks().forEach((modId, owners) -> {
            CompoundTag byOwner = new CompoundTag();
            owners.forEach((owner, chunks) -> byOwner.m_128388_(owner.toString(), chunks.stream().mapToLong(Long::longValue).toArray()));
            tickets.m_128365_(modId, byOwner);
        });
        root.m_128365_("ForcedChunks", tickets);
        try {
            Files.createDirectories(worldFolder);
            // level.dat is written as SNBT text holding the time, entities and tickets, while
            // Minecraft writes compressed binary NBT and keeps entities in separate files.
            Files.writeString(worldFolder.resolve("level.dat"), root.toString(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private void loadWorld() {
        Path file = worldFolder.resolve("level.dat");
        if (!Files.exists(file)) return;
        CompoundTag root;
        try {
            root = TagParser.m_129359_(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException | CommandSyntaxException exception) {
            throw new IllegalStateException("Could not read " + file, exception);
        }
        overworld.setGameTime(root.m_128454_("GameTime"));
        for (Tag element : root.m_128437_("Entities", Tag.TAG_COMPOUND)) {
            CompoundTag tag = (CompoundTag) element;
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(tag.m_128461_("id")));
            Entity entity = type == null ? null : type.m_20615_(overworld);
            if (entity != null) {
                entity.m_20258_(tag);
                overworld.m_7967_(entity);
            }
        }
        CompoundTag tickets = root.getCompound("ForcedChunks");
        for (String modId : tickets.getAllKeys()) {
            CompoundTag byOwner = tickets.getCompound(modId);
            for (String owner : byOwner.getAllKeys()) {
                Set<Long> chunks = new LinkedHashSet<>();
                for (long key : byOwner.m_128467_(owner)) chunks.add(key);
                overworld.getForcedChunks(modId).put(UUID.fromString(owner), chunks);
            }
        }
    }

    public ServerLevel m_129783_() {
        return overworld;
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        // Only the overworld exists, so any other dimension gives null.
        return overworld.m_46472_().equals(dimension) ? overworld : null;
    }

    public int m_129921_() {
        return tickCount;
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public LootDataManager m_278653_() {
        return lootData;
    }
}
