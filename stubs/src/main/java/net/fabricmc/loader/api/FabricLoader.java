// Stand-in of the mod loader's API (not the real loader): the server's config folder.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() { return INSTANCE; }

    /**
     * This path is relative to the working directory; Fabric gives the game directory's config
     * folder.
     */
    public Path getConfigDir() { return Path.of("config"); }
}
