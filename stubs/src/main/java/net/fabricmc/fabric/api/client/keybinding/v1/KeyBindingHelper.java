package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_304;

/**
 * Stand-in for Fabric API's KeyBindingHelper: keeps each registered binding so the game can press it.
 */
public final class KeyBindingHelper {
    public static final List<class_304> KEY_BINDINGS = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        KEY_BINDINGS.add(keyBinding);
        return keyBinding;
    }
}
