/*
 * Connects the mod to Forge server events. It registers the definition reload listener and the
 * commands, and forwards server start, end-of-tick, player login and shutdown to the
 * AssaultManager looked up for that server.
 */
package cn.fendetra.tawassault;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "taw_assault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AssaultEvents {
    private AssaultEvents() {}

    @SubscribeEvent
    public static void addReloadListener(AddReloadListenerEvent event) {
        event.addListener(AssaultDefinitionManager.INSTANCE);
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        AssaultCommands.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void serverStarted(ServerStartedEvent event) {
        AssaultManager.get(event.getServer()).initialize();
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Server tick events fire in both the START and END phases, so filtering to END calls tick
        // once per server tick.
        if (event.phase == TickEvent.Phase.END) AssaultManager.get(event.getServer()).tick();
    }

    @SubscribeEvent
    public static void playerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // The server returned by m_20194_ keys the manager lookup, so the login announcement is
        // skipped while it is null.
        if (event.getEntity() instanceof ServerPlayer player && player.m_20194_() != null) {
            AssaultManager.get(player.m_20194_()).announceExistingSquadsTo(player);
        }
    }

    @SubscribeEvent
    public static void serverStopping(ServerStoppingEvent event) {
        AssaultManager.remove(event.getServer());
    }
}
