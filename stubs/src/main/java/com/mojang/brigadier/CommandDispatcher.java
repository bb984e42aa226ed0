// Stand-in for Brigadier (com.mojang.brigadier.CommandDispatcher): holds the command tree, parses command lines and runs them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.List;

/**
 * Parsing tries each usable child on copies of the reader and context, keeping the first full
 * match or else the one that read furthest. Unlike Brigadier, there are no redirects or forks. A
 * failed command throws the one recorded error or a single 'Unknown or incomplete command',
 * instead of Brigadier's separate unknown-command and incorrect-argument errors.
 */
public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN = new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command"));
    private final RootCommandNode<S> root;

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getReader().getCursor() < parse.getReader().getString().length()) {
            throw parse.error() != null ? parse.error() : UNKNOWN.createWithContext(parse.getReader());
        }
        List<CommandNode<S>> nodes = parse.getContext().getNodes();
        Command<S> command = nodes.isEmpty() ? null : nodes.get(nodes.size() - 1).getCommand();
        if (command == null) {
            throw UNKNOWN.createWithContext(parse.getReader());
        }
        return command.run(parse.getContext().build(parse.getReader().getString()));
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, command, new CommandContextBuilder<>(source));
    }

    /** Tries the usable children of {@code node} (literals first); the first one that reads to the end wins, else the one that read furthest. */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> context) {
        ParseResults<S> best = null;
        List<CommandNode<S>> children = node.getChildren().stream().filter(c -> c.canUse(context.getSource())).sorted().toList();
        for (CommandNode<S> child : children) {
            StringReader reader = new StringReader(original);
            CommandContextBuilder<S> childContext = context.copy();
            ParseResults<S> result;
            try {
                child.parse(reader, childContext);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data")).createWithContext(reader);
                }
                if (reader.canRead(2)) {
                    reader.skip();
                    result = parseNodes(child, reader, childContext);
                } else {
                    result = new ParseResults<>(childContext, reader, null);
                }
            } catch (CommandSyntaxException e) {
                result = new ParseResults<>(context, original, e);
            }
            if (!result.getReader().canRead() && result.error() == null) {
                return result;
            }
            if (best == null || result.getReader().getCursor() > best.getReader().getCursor()) {
                best = result;
            }
        }
        return best != null ? best : new ParseResults<>(context, original, null);
    }
}
