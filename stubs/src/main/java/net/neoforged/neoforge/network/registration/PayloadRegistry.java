// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Host side: the registered payloads per direction, and in-process delivery through their codecs. */
public final class PayloadRegistry {
    private record Entry<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {
    }

    private static final Map<CustomPacketPayload.Type<?>, Entry<?>> TO_SERVER = new ConcurrentHashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, Entry<?>> TO_CLIENT = new ConcurrentHashMap<>();

    private PayloadRegistry() {
    }

    static <T extends CustomPacketPayload> void add(boolean toServer, CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {
        Map<CustomPacketPayload.Type<?>, Entry<?>> map = toServer ? TO_SERVER : TO_CLIENT;
        if (map.putIfAbsent(type, new Entry<>(codec, handler, version)) != null) {
            throw new IllegalStateException("Payload " + type + " is already registered " + (toServer ? "to the server" : "to the client"));
        }
    }

    public static boolean isRegistered(boolean toServer, CustomPacketPayload.Type<?> type) {
        return (toServer ? TO_SERVER : TO_CLIENT).containsKey(type);
    }

    /**
     * Encodes the payload with its registered codec, decodes a fresh copy (all bytes must be read) and,
     * when receiver is not null, runs the receiving side's handler with a context whose player() is receiver.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(boolean toServer, CustomPacketPayload payload, Player receiver) {
        Entry<T> entry = (Entry<T>) (toServer ? TO_SERVER : TO_CLIENT).get(payload.type());
        if (entry == null) {
            throw new IllegalStateException("No " + (toServer ? "serverbound" : "clientbound") + " payload registered for " + payload.type());
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        T copy;
        try {
            entry.codec().encode(buffer, (T) payload);
            copy = entry.codec().decode(buffer);
            if (buffer.readableBytes() != 0) {
                throw new IllegalStateException("Payload " + payload.type() + " left " + buffer.readableBytes() + " unread bytes after decoding");
            }
        } finally {
            buffer.release();
        }
        if (receiver == null) {
            return;
        }
        entry.handler().handle(copy, new IPayloadContext() {
            @Override
            public Player player() {
                return receiver;
            }

            @Override
            public void enqueueWork(Runnable work) {
                work.run();
            }
        });
    }
}
