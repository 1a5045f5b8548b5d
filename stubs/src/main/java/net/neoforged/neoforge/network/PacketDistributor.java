// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.neoforged.neoforge.network;

import java.util.function.Supplier;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistry;

/**
 * Sends payloads inside one process: encoded and decoded through the registered codec, then handled by the
 * other side. The host sets the connected client's player and that connection's server player.
 */
public final class PacketDistributor {
    private static volatile Supplier<? extends Player> clientPlayer = () -> null;
    private static volatile Supplier<? extends ServerPlayer> serverPlayer = () -> null;

    private PacketDistributor() {
    }

    /** Host side: the player of the connected client (receiver of clientbound payloads; null for none). */
    public static void setClientPlayer(Supplier<? extends Player> player) {
        clientPlayer = player;
    }

    /** Host side: the server's player for the connected client (receiver of serverbound payloads). */
    public static void setServerPlayer(Supplier<? extends ServerPlayer> player) {
        serverPlayer = player;
    }

    /** Clientbound; reaches the client only when the player is the connected client's server player. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayer connected = serverPlayer.get();
        Player receiver = connected == null || connected == player ? clientPlayer.get() : null;
        PayloadRegistry.deliver(false, payload, receiver);
    }

    /** Serverbound, from the connected client. */
    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer sender = serverPlayer.get();
        if (sender == null) {
            throw new IllegalStateException("sendToServer without a connection: no server player set");
        }
        PayloadRegistry.deliver(true, payload, sender);
    }
}
