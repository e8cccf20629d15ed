// Stand-in: a plain replacement for Brigadier's CommandDispatcher: a command tree that parses a command string word by word and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the whole input from the root and runs the command of the node it ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        // Brigadier's own dispatcher does not drop a leading slash, but here one is skipped before
        // parsing.
        if (reader.canRead() && reader.peek() == '/') reader.skip();
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> last = walk(root, reader, source, arguments);
        if (last == root || last.getCommand() == null) throw reader.error("Unknown or incomplete command", reader.getCursor());
        return last.getCommand().run(new CommandContext<>(source, arguments));
    }

    private CommandNode<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) return node;
        CommandSyntaxException failure = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            StringReader attempt = new StringReader(reader);
            Map<String, Object> taken = new LinkedHashMap<>(arguments);
            try {
                if (child.isLiteral()) {
                    if (!attempt.readUnquotedString().equals(child.getName())) continue;
                } else {
                    taken.put(child.getName(), child.getType().parse(attempt));
                    if (attempt.canRead() && !Character.isWhitespace(attempt.peek())) {
                        throw attempt.error("Expected whitespace to end one argument, but found trailing data", attempt.getCursor());
                    }
                }
                // The first child whose whole remaining walk succeeds wins here, while Brigadier
                // parses every usable child and chooses among the results.
                CommandNode<S> last = walk(child, attempt, source, taken);
                reader.setCursor(attempt.getCursor());
                arguments.putAll(taken);
                return last;
            } catch (CommandSyntaxException wrong) {
                failure = wrong;
            }
        }
        if (failure != null) throw failure;
        throw reader.error(node == root ? "Unknown or incomplete command" : "Incorrect argument for command", reader.getCursor());
    }
}
