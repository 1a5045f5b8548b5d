package ru.rensafen.dungeons;

import java.nio.file.Path;

import host.HostExample;
import net.minecraft.client.Minecraft;
import ru.rensafen.dungeons.data.GrandiaClassSelectionHandler;
import ru.rensafen.dungeons.data.GrandiaPlayerData;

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
     * The player alive, with a class, command mode on and no screen open, whatever an earlier
     * test left behind.
     */
    public static HostExample ready() {
        HostExample host = host();
        if (host.player().getHealth() <= 0.0F) {
            host.run("respawn");
        }
        if (!GrandiaPlayerData.isClassSelected(host.player().getUUID())) {
            GrandiaClassSelectionHandler.selectClass(host.player(), 0);
        }
        if (Minecraft.getInstance().screen != null) {
            host.run("key esc");
        }
        // A forced picker ignores Escape; the class is chosen by now, so it is simply closed.
        Minecraft.getInstance().setScreen(null);
        host.run("/grandia commands true");
        return host;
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
