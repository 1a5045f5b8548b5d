package ru.rensafen.dungeons.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ThrowPotionPayload()
        implements CustomPacketPayload {

    public static final Type<ThrowPotionPayload> TYPE =
            new Type<>(
                    ResourceLocation.fromNamespaceAndPath(
                            "grandia_dungeons",
                            "throw_potion"
                    )
            );

    public static final StreamCodec<ByteBuf, ThrowPotionPayload>
            STREAM_CODEC =
            StreamCodec.unit(
                    new ThrowPotionPayload()
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
