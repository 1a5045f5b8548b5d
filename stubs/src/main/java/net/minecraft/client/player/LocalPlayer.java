// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The player on the client side; everything the mod reads on it comes from Player. */
public class LocalPlayer extends Player {
    public LocalPlayer(Level level, GameProfile gameProfile) {
        super(level, gameProfile);
    }
}
