/*
 * Carries a chosen class index as a custom packet, id grandia_dungeons:select_class, written as a
 * single four-byte int with no range check in either direction.
 */
package ru.rensafen.dungeons.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SelectClassPayload(int classIndex)
        implements CustomPacketPayload {
    public static final Type<SelectClassPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "select_class"));
    /**
     * The codec holds no state, so the one static instance serves every packet; decode and encode
     * each touch exactly one int.
     */
    public static final StreamCodec<ByteBuf, SelectClassPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public SelectClassPayload decode(ByteBuf buffer) {
                    return new SelectClassPayload(buffer.readInt());
                }
                @Override
                public void encode(ByteBuf buffer, SelectClassPayload payload) {
                    buffer.writeInt(payload.classIndex());
                }
            };
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
