// Stand-in for brigadier's CommandSyntaxException: a command or argument that cannot be parsed or run.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        // Never records a stack trace, unlike brigadier, which does by default.
        super(message.getString(), null, false, false);
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public CommandExceptionType getType() {
        return type;
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }

    @Override
    public String getMessage() {
        // Appends the whole input, where brigadier shows at most ten characters before the cursor
        // followed by a "<--[HERE]" marker.
        return input == null || cursor < 0 ? message.getString() : message.getString() + " at position " + cursor + ": " + input;
    }
}
