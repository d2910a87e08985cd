package net.minecraft;

import com.mojang.authlib.GameProfile;

/**
 * Stand-in for Minecraft's PlayerListEntry: one tab-list entry.
 */
public record class_640(GameProfile profile) {
    public GameProfile method_2966() {
        return profile;
    }
}
