// Stand-in for Minecraft's ServerPlayer: a connected player with a permission level; chat is recorded and printed.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final int permissionLevel;
    private final List<Component> messages = new ArrayList<>();
    private final Set<ServerBossEvent> bossBars = new LinkedHashSet<>();
    private boolean spectator;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, int permissionLevel) {
        super(level, profile);
        this.permissionLevel = permissionLevel;
    }

    public void m_213846_(Component message) {
        messages.add(message);
        System.out.println("[" + m_36316_().getName() + "] " + message.getString());
    }

    public List<Component> getMessages() {
        return messages;
    }

    public Set<ServerBossEvent> getBossBars() {
        return bossBars;
    }

    /**
     * The level argument is ignored, and only position and rotation change; Minecraft also moves
     * the player into that level when it is a different one.
     */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        m_7678_(x, y, z, yRot, xRot);
    }

    @Override
    public boolean m_20310_(int level) {
        return permissionLevel >= level;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    @Override
    public boolean m_5833_() {
        return spectator;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }
}
