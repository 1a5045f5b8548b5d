// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** One player: a name, @s (the source) or @p (the source, else the first player online); resolved when the command runs. */
public class EntityArgument implements ArgumentType<String> {
    private EntityArgument() {
    }

    public static EntityArgument player() {
        return new EntityArgument();
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String token = reader.readUnquotedString();
        if (token.isEmpty()) {
            throw reader.error("Expected a player name or selector");
        }
        // Only names, @s and @p are accepted; the game's parser also takes @a, @r, @e, selector
        // arguments and UUIDs.
        if (token.startsWith("@") && !token.equals("@s") && !token.equals("@p")) {
            reader.setCursor(start);
            throw reader.error("Unknown or unsupported selector '" + token + "'");
        }
        return token;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        String token = context.getArgument(name, String.class);
        if (token.equals("@s")) {
            return source.getPlayerOrException();
        }
        if (token.equals("@p")) {
            ServerPlayer self = source.getPlayer();
            if (self != null) {
                return self;
            }
            // @p gives the first player online here; the game picks the player nearest the
            // source's position.
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                return player;
            }
        } else {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(token);
            if (player != null) {
                return player;
            }
        }
        throw new CommandSyntaxException("No player was found");
    }
}
