// Stand-in for Minecraft's UuidArgument: a UUID command argument.
package net.minecraft.commands.arguments;

import java.util.UUID;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

public class UuidArgument implements ArgumentType<UUID> {
    private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(Component.m_237113_("Invalid UUID"));

    public static UuidArgument m_113850_() {
        return new UuidArgument();
    }

    public static UUID m_113853_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, UUID.class);
    }

    @Override
    public UUID parse(StringReader reader) throws CommandSyntaxException {
        // The whole token up to a space must fit the five-group form. Minecraft takes only the
        // leading run of hex digits and dashes.
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        if (text.matches("[0-9a-fA-F]{1,8}-[0-9a-fA-F]{1,4}-[0-9a-fA-F]{1,4}-[0-9a-fA-F]{1,4}-[0-9a-fA-F]{1,12}")) {
            return UUID.fromString(text);
        }
        reader.setCursor(start);
        throw INVALID.createWithContext(reader);
    }
}
