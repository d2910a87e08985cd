package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;

/**
 * Stand-in for Brigadier's RequiredArgumentBuilder: a named argument read by its type.
 */
public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;

    private RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    /**
     * Brigadier's builder has no parse; here any token matches, stored under the name.
     */
    @Override
    public boolean parse(String token, Map<String, Object> values) throws CommandSyntaxException {
        values.put(name, type.parse(token));
        return true;
    }
}
