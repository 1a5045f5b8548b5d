// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/** What a payload handler is given: the receiving side's player, and a way to run work on its main thread. */
public interface IPayloadContext {
    Player player();

    void enqueueWork(Runnable work);
}
