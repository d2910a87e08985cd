package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Brigadier's ArgumentBuilder; here it is also the node of the command tree.
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> arguments = new ArrayList<>();
    private Command<S> command;

    public T then(ArgumentBuilder<S, ?> argument) {
        arguments.add(argument);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public List<ArgumentBuilder<S, ?>> getArguments() {
        return arguments;
    }

    public Command<S> getCommand() {
        return command;
    }

    /**
     * Puts what the token holds into the arguments; false when it doesn't match this node.
     */
    public abstract boolean parse(String token, Map<String, Object> values) throws CommandSyntaxException;

    @SuppressWarnings("unchecked")
    protected T getThis() {
        return (T) this;
    }
}
