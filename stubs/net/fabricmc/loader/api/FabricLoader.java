// Stand-in for Fabric Loader: where the game folder and its config folder are.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Path gameDir = Path.of("run");

    public static FabricLoader getInstance() { return INSTANCE; }


    public Path getConfigDir() { return gameDir.resolve("config"); }

    /** Stand-in: set by the game at boot. */
    public void setGameDir(Path gameDir) { this.gameDir = gameDir; }

    private FabricLoader() {}
}
