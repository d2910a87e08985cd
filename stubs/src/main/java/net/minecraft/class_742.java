package net.minecraft;

import com.mojang.authlib.GameProfile;

/**
 * Stand-in for Minecraft's AbstractClientPlayerEntity: a player in the client's world.
 */
public class class_742 extends class_1297 {
    private final GameProfile profile;

    public class_742(GameProfile profile, double x) {
        super(x);
        this.profile = profile;
    }

    public GameProfile method_7334() {
        return profile;
    }
}
