// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;

/** The server the host example builds: its world folder, command dispatcher, the players online and the levels. */
public class MinecraftServer {
    private final Path worldDirectory;
    private final Commands commands = new Commands();
    private final PlayerList playerList = new PlayerList();
    private final List<ServerLevel> levels = new ArrayList<>();

    public MinecraftServer(Path worldDirectory) {
        this.worldDirectory = worldDirectory;
    }

    /** A world folder "world" in the game folder. */
    public MinecraftServer() {
        this(FMLPaths.GAMEDIR.get().resolve("world"));
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDirectory.resolve(resource.id()).normalize();
    }

    public Commands getCommands() { return commands; }
    public PlayerList getPlayerList() { return playerList; }

    public void addLevel(ServerLevel level) {
        levels.add(level);
    }

    /** The first level added. */
    public ServerLevel overworld() {
        return levels.isEmpty() ? null : levels.get(0);
    }
}
