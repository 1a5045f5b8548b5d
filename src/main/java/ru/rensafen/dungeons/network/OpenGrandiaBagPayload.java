/*
 * Carries a single bag index as a custom packet under the id grandia_dungeons:open_bag, pairing a
 * registry type with a codec that writes the index as one four-byte int.
 */
package ru.rensafen.dungeons.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenGrandiaBagPayload(int bagIndex) implements CustomPacketPayload {
    public static final Type<OpenGrandiaBagPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "open_bag"));

    /**
     * Decode and encode stay symmetric, with one int out and one int in. There is no range check,
     * so any value, negatives included, reaches the receiver unchanged.
     */
    public static final StreamCodec<ByteBuf, OpenGrandiaBagPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public OpenGrandiaBagPayload decode(ByteBuf buffer) {
            return new OpenGrandiaBagPayload(buffer.readInt());
        }

        @Override
        public void encode(ByteBuf buffer, OpenGrandiaBagPayload payload) {
            buffer.writeInt(payload.bagIndex());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
