// Stand-in for Minecraft's BlockPosArgument: an x y z block position argument of integers or ~ offsets.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    private static final SimpleCommandExceptionType INCOMPLETE = new SimpleCommandExceptionType(Component.m_237113_("Incomplete (expected 3 coordinates)"));
    private static final SimpleCommandExceptionType OUT_OF_WORLD = new SimpleCommandExceptionType(Component.m_237113_("That position is out of this world!"));

    public static BlockPosArgument m_118239_() {
        return new BlockPosArgument();
    }

    public static BlockPos m_118242_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        BlockPos pos = context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
        if (pos.m_123342_() < Level.MIN_Y || pos.m_123342_() >= Level.MAX_Y) throw OUT_OF_WORLD.create();
        return pos;
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int[] values = new int[3];
        boolean[] relative = new boolean[3];
        for (int axis = 0; axis < 3; axis++) {
            if (axis > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw INCOMPLETE.createWithContext(reader);
                }
                reader.skip();
            }
            // Only ~ and whole numbers are read here: there is no ^ local form, and a ~ offset
            // must be an integer. Minecraft accepts both ^ and decimal ~ offsets.
            if (reader.canRead() && reader.peek() == '~') {
                reader.skip();
                relative[axis] = true;
                values[axis] = reader.canRead() && reader.peek() != ' ' ? reader.readInt() : 0;
            } else {
                values[axis] = reader.readInt();
            }
        }
        return new Coordinates(values, relative);
    }
}
