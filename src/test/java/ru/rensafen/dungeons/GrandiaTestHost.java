package ru.rensafen.dungeons;

import java.nio.file.Path;
import java.util.UUID;

import host.HostExample;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import ru.rensafen.dungeons.data.GrandiaExtraSlotsData;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.data.GrandiaSurvivalHandler;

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
     * The player in one known state at the start of a test, whatever an earlier test left behind:
     * alive, nothing open, a fresh run (level 1, floor 1, no keys, coins or boss kills, hunger
     * full) as the mod starts one, the Warrior chosen with no subclass, nothing carried, worn or
     * stored, full health, no effects or item cooldowns, no sound playing, command mode on, and
     * out of the dungeon at the world spawn with the first hotbar slot selected.
     */
    public static HostExample ready() {
        HostExample host = host();
        ServerPlayer player = host.player();
        UUID id = player.getUUID();
        if (player.getHealth() <= 0.0F) {
            host.run("respawn");
        }
        if (Minecraft.getInstance().screen != null) {
            host.run("key esc");
        }
        // A forced picker ignores Escape; it is simply closed, like any menu still open on the server.
        Minecraft.getInstance().setScreen(null);
        player.closeContainer();
        host.run("/grandia commands true");
        GrandiaPlayerData.startNewRunAfterVictory(player);
        host.run("/grandia class set warrior");
        GrandiaPlayerData.setPendingSubclassChoice(id, false);
        player.getInventory().clearContent();
        GrandiaExtraSlotsData.getAccessories(id).clearContent();
        GrandiaExtraSlotsData.getStorage(id).clearContent();
        player.removeAllEffects();
        GrandiaSurvivalHandler.resetRunSurvivalState(player);
        BlockPos spawn = host.level().getSharedSpawnPos();
        player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        // The item cooldowns run out as the player's ticks count them down.
        for (int i = 0; i < 12000; i++) {
            player.getCooldowns().tick();
        }
        Minecraft.getInstance().getSoundManager().stop(null, null);
        host.run("select 1");
        player.setHealth(player.getMaxHealth());
        return host;
    }

    /** Drops every runtime cache as a world change does, then binds the player again (login). */
    public static void reload(HostExample host) {
        GrandiaPlayerData.clearAllRuntimeData();
        GrandiaExtraSlotsData.clearAllRuntimeData();
        // The NBT mirror would stand in for a missing disk copy; the disk must carry it alone.
        host.player().getPersistentData().remove("GrandiaDungeonsPlayerData");
        GrandiaPlayerData.bindPlayer(host.player());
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
