package net.minecraft;

import java.util.Collection;

/**
 * Stand-in for Minecraft's ClientPlayNetworkHandler: the server's tab list.
 */
public record class_634(Collection<class_640> playerList) {
    public Collection<class_640> method_2880() {
        return playerList;
    }
}
