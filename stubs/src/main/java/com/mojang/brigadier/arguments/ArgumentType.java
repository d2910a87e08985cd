package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Stand-in for Brigadier's ArgumentType: reads one typed token into a value.
 */
public interface ArgumentType<T> {
    T parse(String token) throws CommandSyntaxException;
}
