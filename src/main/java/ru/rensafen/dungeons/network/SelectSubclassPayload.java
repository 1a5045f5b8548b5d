/*
 * Sends a subclass id string as a custom packet, id grandia_dungeons:select_subclass, framed as a
 * four-byte byte count followed by the UTF-8 bytes. The count is capped at 64 on both sides, so
 * encode shortens long ids and decode never allocates more than 64 bytes.
 */
package ru.rensafen.dungeons.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SelectSubclassPayload(String subclassId)
        implements CustomPacketPayload {

    public static final Type<SelectSubclassPayload> TYPE =
            new Type<>(
                    ResourceLocation.fromNamespaceAndPath(
                            "grandia_dungeons",
                            "select_subclass"
                    )
            );

    public static final StreamCodec<ByteBuf, SelectSubclassPayload>
            STREAM_CODEC = new StreamCodec<>() {

        @Override
        public SelectSubclassPayload decode(
                ByteBuf buffer
        ) {
            // The peer's count is clamped into 0..64: a sent -5 becomes 0 and a sent 1000 becomes
            // 64; readBytes then throws if fewer bytes remain than that.
            int length =
                    Math.max(
                            0,
                            Math.min(
                                    64,
                                    buffer.readInt()
                            )
                    );

            byte[] bytes =
                    new byte[length];

            buffer.readBytes(bytes);

            return new SelectSubclassPayload(
                    new String(
                            bytes,
                            StandardCharsets.UTF_8
                    )
            );
        }

        @Override
        public void encode(
                ByteBuf buffer,
                SelectSubclassPayload payload
        ) {
            // A null id is sent as the empty string, so decode always produces a non-null string.
            byte[] bytes =
                    (
                            payload.subclassId() == null
                                    ? ""
                                    : payload.subclassId()
                    ).getBytes(
                            StandardCharsets.UTF_8
                    );

            // The limit counts UTF-8 bytes, not characters: an 80-byte id writes length 64
            // followed by only its first 64 bytes.
            int length =
                    Math.min(
                            64,
                            bytes.length
                    );

            buffer.writeInt(length);
            buffer.writeBytes(
                    bytes,
                    0,
                    length
            );
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
