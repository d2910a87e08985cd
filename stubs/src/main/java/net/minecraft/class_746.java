package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.function.BiConsumer;

/**
 * Stand-in for Minecraft's ClientPlayerEntity: the local player, who hands messages to the game's
 * chat (overlay false) or action bar (overlay true).
 */
public class class_746 extends class_742 {
    private final BiConsumer<class_2561, Boolean> hud;

    public class_746(GameProfile profile, BiConsumer<class_2561, Boolean> hud) {
        super(profile, 0);
        this.hud = hud;
    }

    public void method_7353(class_2561 message, boolean overlay) {
        hud.accept(message, overlay);
    }
}
