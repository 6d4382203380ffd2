// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with what permission; feedback is recorded and printed.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    private static final SimpleCommandExceptionType NOT_PLAYER = new SimpleCommandExceptionType(Component.m_237113_("A player is required to run this command here"));
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Entity entity;
    private final int permissionLevel;
    private final List<Component> successes = new ArrayList<>();
    private final List<Component> failures = new ArrayList<>();

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity, int permissionLevel) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public ServerLevel m_81372_() {
        return level;
    }

    public Vec3 m_81371_() {
        return position;
    }

    public Entity m_81373_() {
        return entity;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw NOT_PLAYER.create();
    }

    /**
     * broadcastToAdmins is ignored here, so nothing reaches operators. In Minecraft a true value
     * also relays the message to them.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        Component component = message.get();
        successes.add(component);
        output(component);
    }

    public void m_81352_(Component message) {
        failures.add(message);
        output(message);
    }

    private void output(Component message) {
        if (entity instanceof ServerPlayer player) player.m_213846_(message);
        else System.out.println("[Server] " + message.getString());
    }

    public List<Component> getSuccesses() {
        return successes;
    }

    public List<Component> getFailures() {
        return failures;
    }
}
