package ru.rensafen.dungeons;

import java.nio.file.Path;

import host.HostExample;

/**
 * The mod as the host example loads it, once for all tests of the run. Tests drive it with the
 * console's lines and read what the player is told.
 */
public final class GrandiaTestHost {
    private GrandiaTestHost() {
    }

    public static HostExample host() {
        return HostExample.start(Path.of(System.getProperty("grandia.testRun", "target/test-run")));
    }

    /**
     * Runs the lines in order and returns everything they printed.
     */
    public static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(host().run(line));
        }
        return out.toString();
    }
}
