// Stand-in for Minecraft's ServerBossEvent: a boss bar and the players it is shown to.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/**
 * Changes here only store state; Minecraft's class also sends packets to the bar's players on each
 * change and whenever a player is added or removed.
 */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name, color, overlay);
    }

    public void m_6456_(Component name) {
        this.name = name;
    }

    public void m_142711_(float progress) {
        this.progress = progress;
    }

    public void m_8321_(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void m_6543_(ServerPlayer player) {
        if (players.add(player)) player.getBossBars().add(this);
    }

    public void m_6539_(ServerPlayer player) {
        if (players.remove(player)) player.getBossBars().remove(this);
    }

    public void m_7706_() {
        players.forEach(player -> player.getBossBars().remove(this));
        players.clear();
    }

    public Collection<ServerPlayer> m_8324_() {
        return Collections.unmodifiableSet(players);
    }

    @Override
    public String toString() {
        return "bossbar \"" + name.getString() + "\" progress=" + String.format("%.3f", progress) + " visible=" + visible
                + " players=" + players.stream().map(player -> player.m_36316_().getName()).toList();
    }
}
