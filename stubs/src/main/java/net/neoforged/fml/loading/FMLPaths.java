// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Game folders, under a run folder: FMLPaths.setGameDir, else the system property fml.gameDir, else "run". */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static volatile Path gameDir;
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Host side: sets the run folder. */
    public static void setGameDir(Path dir) {
        gameDir = dir;
    }

    /** The folder (created if missing). */
    public Path get() {
        Path base = gameDir != null ? gameDir : Paths.get(System.getProperty("fml.gameDir", "run"));
        Path dir = relative.isEmpty() ? base : base.resolve(relative);
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }
}
