package com.mojang.brigadier.builder;

import java.util.Map;

/**
 * Stand-in for Brigadier's LiteralArgumentBuilder: a fixed word.
 */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    public String getLiteral() {
        return literal;
    }

    /**
     * Not in Brigadier's builder: matches only an exactly equal token.
     */
    @Override
    public boolean parse(String token, Map<String, Object> values) {
        return literal.equals(token);
    }
}
