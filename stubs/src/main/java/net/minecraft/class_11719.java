package net.minecraft;

/**
 * Stand-in for Minecraft's glyph source of a style, with its font variant made from an Identifier.
 */
public interface class_11719 {
    record class_11721(class_2960 id) implements class_11719 {
    }
}
