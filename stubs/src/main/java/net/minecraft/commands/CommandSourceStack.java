// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Who runs a command: the server, the entity (null for the console), the permission level, and where replies go. */
public class CommandSourceStack {
    /** Receives every reply; failure is true for sendFailure. */
    @FunctionalInterface
    public interface Output {
        void send(Component message, boolean failure);
    }

    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;
    private final Output output;

    public CommandSourceStack(MinecraftServer server, Entity entity, int permissionLevel, Output output) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public MinecraftServer getServer() { return server; }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** The flag (tell other operators too) has no one to tell here. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        output.send(message.get(), false);
    }

    public void sendFailure(Component message) {
        output.send(message, true);
    }
}
