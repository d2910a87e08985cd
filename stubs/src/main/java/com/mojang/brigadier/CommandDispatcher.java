package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Brigadier's CommandDispatcher: walks a typed line through the registered tree and
 * runs the command of the node it ends on.
 */
public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Returns nothing, while Brigadier's register builds the command node and returns it.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public List<String> commandNames() {
        return roots.stream().map(root -> ((LiteralArgumentBuilder<?>) root).getLiteral()).sorted().toList();
    }

    /**
     * One space between tokens; at each node its literals are tried before its arguments.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        for (String token : input.split(" ", -1)) {
            node = find(children, token, arguments);
            if (node == null) {
                break;
            }
            children = node.getArguments();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input + "<--[HERE]");
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private ArgumentBuilder<S, ?> find(List<ArgumentBuilder<S, ?>> children, String token, Map<String, Object> arguments)
            throws CommandSyntaxException {
        for (boolean literals : new boolean[] {true, false}) {
            for (ArgumentBuilder<S, ?> child : children) {
                // A token that an argument type rejects throws at once here, so later children are
                // never tried; Brigadier records the error and still tries them.
                if ((child instanceof LiteralArgumentBuilder) == literals && child.parse(token, arguments)) {
                    return child;
                }
            }
        }
        return null;
    }
}
