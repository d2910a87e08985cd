package net.minecraft;

/**
 * Stand-in for Minecraft's InputUtil: the kind of input a key binding listens to.
 */
public final class class_3675 {
    private class_3675() {
    }

    public enum class_307 {
        field_1668
    }
}
