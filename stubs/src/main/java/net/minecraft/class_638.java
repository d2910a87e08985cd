package net.minecraft;

import java.util.List;

/**
 * Stand-in for Minecraft's ClientWorld: the players in it.
 */
public record class_638(List<class_742> players) {
    public List<class_742> method_18456() {
        return players;
    }
}
