package net.minecraft;

/**
 * Stand-in for Minecraft's CommandRegistryAccess; client commands here need nothing from it.
 */
public interface class_7157 {
}
