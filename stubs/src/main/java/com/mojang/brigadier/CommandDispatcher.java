// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Holds the command tree; parses a command line (without the leading slash) against it and runs it. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    /** Adds the literal's tree; a root literal registered before under the same name gets merged. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        // Returns the node now held by the root under that name, which is the merged node when the
        // name was taken; brigadier itself returns the newly built node.
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    /** Parses the line as the source sees the tree (nodes whose requirement fails are hidden) and runs it. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parsed<S> parsed = parse(root, new HashMap<>(), input, 0, source);
        if (parsed.error != null) {
            throw parsed.error;
        }
        return parsed.node.getCommand().run(new CommandContext<>(source, input, parsed.args));
    }

    private record Parsed<S>(CommandNode<S> node, Map<String, Object> args, CommandSyntaxException error) {
    }

    private Parsed<S> parse(CommandNode<S> node, Map<String, Object> args, String input, int cursor, S source) {
        if (cursor >= input.length()) {
            if (node != root && node.getCommand() != null) {
                return new Parsed<>(node, args, null);
            }
            return new Parsed<>(null, null, new CommandSyntaxException("Unknown or incomplete command", input, cursor));
        }
        int start = cursor;
        if (node != root) {
            if (input.charAt(cursor) != ' ') {
                return new Parsed<>(null, null, new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", input, cursor));
            }
            start++;
        }
        CommandSyntaxException best = null;
        for (CommandNode<S> child : candidates(node, input, start, source)) {
            StringReader reader = new StringReader(input, start);
            try {
                Object value = child.parse(reader);
                Map<String, Object> next = args;
                if (value != null) {
                    next = new HashMap<>(args);
                    next.put(child.getName(), value);
                }
                Parsed<S> result = parse(child, next, input, reader.getCursor(), source);
                if (result.error == null) {
                    // The first child whose branch parses wins; brigadier instead parses every
                    // relevant child and picks the best result after sorting them.
                    return result;
                }
                best = deeper(best, result.error);
            } catch (CommandSyntaxException e) {
                best = deeper(best, e);
            }
        }
        if (best == null) {
            int wordEnd = input.indexOf(' ', start);
            best = new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command", input, wordEnd < 0 ? input.length() : wordEnd);
        }
        return new Parsed<>(null, null, best);
    }

    /** A usable literal matching the next word wins alone; otherwise every usable argument child is tried in order. */
    private List<CommandNode<S>> candidates(CommandNode<S> node, String input, int start, S source) {
        StringReader reader = new StringReader(input, start);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.matches(reader)) {
                    return List.of(child);
                }
            } else {
                arguments.add(child);
            }
        }
        return arguments;
    }

    private static CommandSyntaxException deeper(CommandSyntaxException a, CommandSyntaxException b) {
        return a == null || b.getCursor() > a.getCursor() ? b : a;
    }

    /** Completions for the last (partial) word of the line: literal names and the arguments' suggestion providers. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        // Takes the raw line and completes only its last space-separated word, where brigadier
        // works from parse results.
        int start = input.lastIndexOf(' ') + 1;
        String partial = input.substring(start).toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        List<Parsed<S>> ends = new ArrayList<>();
        collectEnds(root, new HashMap<>(), input, 0, Math.max(0, start - 1), source, ends);
        for (Parsed<S> end : ends) {
            for (CommandNode<S> child : end.node.getChildren()) {
                if (!child.canUse(source)) {
                    continue;
                }
                List<String> offered = new ArrayList<>();
                if (child instanceof LiteralCommandNode<S> literal) {
                    offered.add(literal.getLiteral());
                } else if (child instanceof ArgumentCommandNode<S, ?> argument && argument.getCustomSuggestions() != null) {
                    try {
                        offered.addAll(argument.getCustomSuggestions()
                                .getSuggestions(new CommandContext<>(source, input, end.args), new SuggestionsBuilder(input, start))
                                .join().getList());
                    } catch (CommandSyntaxException ignored) {
                        // no suggestions from this provider
                    }
                }
                for (String text : offered) {
                    // Provider results are filtered by the typed prefix here too, where brigadier
                    // leaves that filtering to each provider.
                    if (text.toLowerCase(Locale.ROOT).startsWith(partial) && !out.contains(text)) {
                        out.add(text);
                    }
                }
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(start, out));
    }

    /** Every node (with its arguments) at which a parse of the input ends exactly at {@code end}. */
    private void collectEnds(CommandNode<S> node, Map<String, Object> args, String input, int cursor, int end, S source, List<Parsed<S>> out) {
        if (cursor == end) {
            out.add(new Parsed<>(node, args, null));
            return;
        }
        if (cursor > end) {
            return;
        }
        int start = cursor;
        if (node != root) {
            if (input.charAt(cursor) != ' ') {
                return;
            }
            start++;
        }
        for (CommandNode<S> child : candidates(node, input, start, source)) {
            StringReader reader = new StringReader(input, start);
            try {
                Object value = child.parse(reader);
                Map<String, Object> next = args;
                if (value != null) {
                    next = new HashMap<>(args);
                    next.put(child.getName(), value);
                }
                collectEnds(child, next, input, reader.getCursor(), end, source, out);
            } catch (CommandSyntaxException ignored) {
                // this branch does not fit the input
            }
        }
    }
}
