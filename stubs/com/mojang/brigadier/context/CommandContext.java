// Stand-in for brigadier's CommandContext: the source, input and parsed arguments a command runs with.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.lang.invoke.MethodType;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final Command<S> command;

    public CommandContext(S source, String input, Map<String, ParsedArgument<S, ?>> arguments, Command<S> command) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.command = command;
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    public Command<S> getCommand() {
        return command;
    }

    // A primitive class such as int.class matches its boxed value.
    public <V> V getArgument(String name, Class<V> clazz) {
        ParsedArgument<S, ?> argument = arguments.get(name);
        Class<?> boxed = MethodType.methodType(clazz).wrap().returnType();
        // A missing argument and a wrongly typed one throw the same message here, where brigadier
        // words the two cases differently.
        if (argument == null || !boxed.isInstance(argument.getResult())) {
            throw new IllegalArgumentException("No such argument '" + name + "' of type " + clazz.getSimpleName());
        }
        @SuppressWarnings("unchecked")
        V value = (V) argument.getResult();
        return value;
    }
}
