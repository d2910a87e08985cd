package net.minecraft;

/**
 * Stand-in for Minecraft's Text: a chat component that renders to plain text.
 */
public interface class_2561 {
    static class_5250 method_43470(String literal) {
        return new class_5250(literal, null);
    }

    static class_5250 method_43471(String key) {
        return new class_5250(null, key);
    }

    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(null, key, args);
    }

    class_5250 method_27661();

    /**
     * The text as a player reads it, translation keys resolved through the loaded lang files.
     */
    String getString();
}
