/*
 * Registers the /assault command tree and turns each of its five subcommands into one call on the
 * AssaultManager that AssaultManager.get returns for the source's m_81377_, reporting the outcome
 * back to the source. Each handler returns the integer Brigadier hands back as the command result.
 * For start, stop and teleport that is 1 or 0. For stopall and list it is the number of assaults
 * affected or listed. The manager reports failure either as a false return, which goes through
 * unknown, or as an IllegalArgumentException from start, whose message becomes the failure text.
 */
package cn.fendetra.tawassault;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The /assault command, usable from permission level 2. Each branch calls one public job of the
 * per-server AssaultManager.
 */
public final class AssaultCommands {
    private AssaultCommands() {
    }

    /**
     * The requires predicate sits on the root literal, so it gates every subcommand at once: a
     * source failing m_6761_(2) gets "Unknown command" for all of /assault. Under start, the
     * definition argument alone runs at blockAt of the source's m_81371_. An added pos argument
     * uses the parsed block position instead. Suggestions call
     * AssaultDefinitionManager.INSTANCE.ids() on each request, so they list whatever ids are
     * loaded at that moment.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("assault")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("start")
                        .then(Commands.m_82129_("definition", ResourceLocationArgument.m_106984_())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82957_(
                                        AssaultDefinitionManager.INSTANCE.ids(), builder))
                                .executes(context -> start(context, blockAt(context.getSource().m_81371_())))
                                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                        .executes(context -> start(context, BlockPosArgument.m_118242_(context, "pos"))))))
                .then(Commands.m_82127_("stop")
                        .then(Commands.m_82129_("id", UuidArgument.m_113850_())
                                .executes(AssaultCommands::stop)))
                .then(Commands.m_82127_("stopall")
                        .executes(AssaultCommands::stopAll))
                .then(Commands.m_82127_("list")
                        .executes(AssaultCommands::list))
                .then(Commands.m_82127_("teleport")
                        .then(Commands.m_82129_("id", UuidArgument.m_113850_())
                                .executes(AssaultCommands::teleport))));
    }

    private static int start(CommandContext<CommandSourceStack> context, BlockPos center) {
        CommandSourceStack source = context.getSource();
        ResourceLocation definitionId = ResourceLocationArgument.m_107011_(context, "definition");
        // The running player, if the source is one, is the first participant.
        Collection<ServerPlayer> participants = source.m_81373_() instanceof ServerPlayer player
                ? List.of(player)
                : List.of();
        // The manager signals a definition it cannot start, such as an unknown id, with
        // IllegalArgumentException. Its message becomes the failure text and the command yields 0
        // instead of throwing further.
        try {
            UUID id = AssaultManager.get(source.m_81377_()).start(definitionId, source.m_81372_(), center, participants);
            // The id is the third space-separated word of this message, which callers such as
            // CommandJobsTest.id parse back out.
            source.m_288197_(() -> Component.m_237113_("Started assault " + id + " (" + definitionId + ")"), true);
            return 1;
        } catch (IllegalArgumentException exception) {
            source.m_81352_(Component.m_237113_(exception.getMessage()));
            return 0;
        }
    }

    private static int stop(CommandContext<CommandSourceStack> context) {
        UUID id = UuidArgument.m_113853_(context, "id");
        // stop answers false when no running assault has this id; unknown then gives the same
        // reply that teleport uses.
        if (!AssaultManager.get(context.getSource().m_81377_()).stop(id)) {
            return unknown(context.getSource(), id);
        }
        context.getSource().m_288197_(() -> Component.m_237113_("Stopped assault " + id), true);
        return 1;
    }

    private static int stopAll(CommandContext<CommandSourceStack> context) {
        // The count is both reported and returned, so stopall with nothing running still succeeds,
        // with result 0.
        int count = AssaultManager.get(context.getSource().m_81377_()).stopAll();
        context.getSource().m_288197_(() -> Component.m_237113_("Stopped " + count + " assault(s)"), true);
        return count;
    }

    private static int list(CommandContext<CommandSourceStack> context) {
        List<String> summaries = AssaultManager.get(context.getSource().m_81377_()).summaries();
        // With nothing running the loop below adds no lines, so this one line is the whole reply
        // and the result is 0.
        if (summaries.isEmpty()) {
            context.getSource().m_288197_(() -> Component.m_237113_("No assaults are running"), false);
        }
        for (String summary : summaries) {
            context.getSource().m_288197_(() -> Component.m_237113_(summary), false);
        }
        return summaries.size();
    }

    private static int teleport(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // The console has no player to move and is refused by m_81375_.
        ServerPlayer player = context.getSource().m_81375_();
        UUID id = UuidArgument.m_113853_(context, "id");
        if (!AssaultManager.get(context.getSource().m_81377_()).teleportToSquad(player, id)) {
            return unknown(context.getSource(), id);
        }
        context.getSource().m_288197_(() -> Component.m_237113_("Teleported to assault " + id), false);
        return 1;
    }

    private static int unknown(CommandSourceStack source, UUID id) {
        source.m_81352_(Component.m_237113_("No running assault with id " + id));
        return 0;
    }

    /**
     * Turns each component of the vector into an int with Mth.m_14107_, giving the centre used
     * when start has no pos argument.
     */
    private static BlockPos blockAt(Vec3 position) {
        return new BlockPos(Mth.m_14107_(position.f_82479_), Mth.m_14107_(position.f_82480_),
                Mth.m_14107_(position.f_82481_));
    }
}
