package net.fabricmc.loader.api;

import java.nio.file.Path;

/**
 * Stand-in for Fabric Loader's FabricLoader: where the game keeps its config files.
 */
public final class FabricLoader {
    /**
     * The game directory: the system property fabric.gameDir, else run/ in the working directory.
     */
    public static final String GAME_DIR_PROPERTY = "fabric.gameDir";
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Path.of(System.getProperty(GAME_DIR_PROPERTY, "run"), "config");
    }
}
