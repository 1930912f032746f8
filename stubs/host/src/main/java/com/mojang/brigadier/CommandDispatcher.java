package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Brigadier's dispatcher: parses a line against the registered tree (a literal
 * that matches is taken before any argument, nodes the source may not use are invisible), runs
 * the command reached, and lists suggestions for the word being typed.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        Command<S> command = parse(root, reader, source, arguments);
        return command.run(new CommandContext<>(source, arguments));
    }

    /**
     * Returns the first child, in registration order, whose branch parses to a command; Brigadier
     * instead collects every child's parse and keeps the best one.
     */
    private Command<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() == null) {
                throw new CommandSyntaxException("Unknown or incomplete command, see below for error");
            }
            return node.getCommand();
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
            }
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        for (CommandNode<S> child : relevant(node, reader, source)) {
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
                Command<S> command = parse(child, reader, source, childArguments);
                arguments.putAll(childArguments);
                return command;
            } catch (CommandSyntaxException e) {
                if (error == null) {
                    error = e;
                }
            }
        }
        throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command, see below for error");
    }

    private List<CommandNode<S>> relevant(CommandNode<S> node, StringReader reader, S source) {
        List<CommandNode<S>> usable = node.getChildren().stream().filter(child -> child.canUse(source)).toList();
        List<CommandNode<S>> literals = usable.stream().filter(child -> child.isLiteralAt(reader)).toList();
        return literals.isEmpty() ? usable : literals;
    }

    /**
     * Suggestions for the last word of a partly typed line.
     */
    public List<String> getCompletionSuggestions(String input, S source) {
        // Takes the raw line and returns plain strings, while Brigadier's getCompletionSuggestions
        // takes parse results and returns a future of Suggestions.
        Set<String> result = new LinkedHashSet<>();
        collect(root, new StringReader(input), source, new LinkedHashMap<>(), result);
        return List.copyOf(result);
    }

    private void collect(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments, Set<String> result) {
        if (node != root) {
            if (!reader.canRead() || reader.peek() != ' ') {
                return;
            }
            reader.skip();
        }
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getChildren().stream().filter(child -> child.canUse(source)).toList()) {
            try {
                SuggestionsBuilder builder = new SuggestionsBuilder(reader.getString(), start);
                result.addAll(child.listSuggestions(new CommandContext<>(source, arguments), builder).join().getList());
            } catch (Exception ignored) {
                // A provider that cannot answer yet offers nothing.
            }
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
                collect(child, reader, source, childArguments, result);
            } catch (CommandSyntaxException ignored) {
                // This branch does not match the typed words.
            }
        }
    }
}
