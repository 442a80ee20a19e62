// Stand-in for Forge 47's net.minecraftforge.fml.loading.FMLPaths: the game directory.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    /**
     * Forge also defines CONFIGDIR, MODSDIR and more.
     */
    GAMEDIR;

    private volatile Path path = Path.of(".").toAbsolutePath().normalize();

    public Path get() {
        return path;
    }

    public static void loadAbsolutePaths(Path gameDirectory) {
        GAMEDIR.path = gameDirectory.toAbsolutePath().normalize();
    }
}
