// Stand-in for brigadier's CommandDispatcher: holds the command tree, parses, runs and completes command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown command"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType INCOMPLETE_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command"));

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public CommandDispatcher() {
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    // Returns the built node; a literal already under the root gets the new children merged in.
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        CommandContextBuilder<S> context = new CommandContextBuilder<>(this, source, root, command.getCursor());
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        walk(command, context, errors);
        return new ParseResults<>(context, command, errors);
    }

    // Follows single-space-separated words down the tree as far as they match; the reader stops after the last match.
    private CommandNode<S> walk(StringReader reader, CommandContextBuilder<S> context, Map<CommandNode<S>, CommandSyntaxException> errors) {
        CommandNode<S> node = root;
        while (true) {
            int mark = reader.getCursor();
            if (node != root) {
                if (!reader.canRead()) {
                    return node;
                }
                reader.skip();
            }
            int start = reader.getCursor();
            List<CommandNode<S>> children = new ArrayList<>(node.getChildren());
            children.sort((a, b) -> Boolean.compare(!(a instanceof LiteralCommandNode), !(b instanceof LiteralCommandNode)));
            CommandNode<S> next = null;
            // Takes the first child that parses, trying literals first, and never backtracks. Real
            // brigadier parses each relevant child, requires a space or the end of input after
            // each argument, follows redirects and keeps the best result. This stub does none of
            // these.
            for (CommandNode<S> child : children) {
                if (!child.canUse(context.getSource())) {
                    continue;
                }
                reader.setCursor(start);
                try {
                    child.parse(reader, context);
                    next = child;
                    break;
                } catch (CommandSyntaxException e) {
                    if (child instanceof ArgumentCommandNode) {
                        errors.put(child, e);
                    }
                }
            }
            if (next == null) {
                reader.setCursor(mark);
                return node;
            }
            errors.clear();
            context.withNode(next, new StringRange(start, reader.getCursor()));
            context.withCommand(next.getCommand());
            node = next;
        }
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        ImmutableStringReader reader = parse.getReader();
        CommandContextBuilder<S> context = parse.getContext();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            throw (context.getNodes().isEmpty() ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT).createWithContext(reader);
        }
        if (context.getCommand() == null) {
            throw (context.getNodes().isEmpty() ? UNKNOWN_COMMAND : INCOMPLETE_COMMAND).createWithContext(reader);
        }
        // Runs the one matched command. Unlike real brigadier, this stub follows no redirects or
        // forks and reports to no result consumer.
        return context.getCommand().run(context.build(reader.getString()));
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getString().length());
    }

    // Completes the word after the last space before the cursor, from the children of the node the words before it reach.
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        String input = parse.getReader().getString().substring(0, cursor);
        int start = input.lastIndexOf(' ') + 1;
        S source = parse.getContext().getSource();
        CommandContextBuilder<S> context = new CommandContextBuilder<>(this, source, root, 0);
        CommandNode<S> parent = root;
        if (start > 0) {
            StringReader reader = new StringReader(input.substring(0, start - 1));
            parent = walk(reader, context, new LinkedHashMap<>());
            if (reader.canRead()) {
                return Suggestions.empty();
            }
        }
        CommandContext<S> built = context.build(input);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (child.canUse(source)) {
                try {
                    futures.add(child.listSuggestions(built, new SuggestionsBuilder(input, start)));
                } catch (CommandSyntaxException ignored) {
                    // a provider that cannot suggest adds nothing
                }
            }
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenApply(done -> Suggestions.merge(input, futures.stream().map(CompletableFuture::join).toList()));
    }
}
