/*
 * Defines an empty custom packet, id grandia_dungeons:open_inventory, whose arrival alone is the
 * signal; it has no fields, so nothing about it travels on the wire but its type.
 */
package ru.rensafen.dungeons.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenGrandiaInventoryPayload()
        implements CustomPacketPayload {

    public static final Type<OpenGrandiaInventoryPayload> TYPE =
            new Type<>(
                    ResourceLocation.fromNamespaceAndPath(
                            "grandia_dungeons",
                            "open_inventory"
                    )
            );

    /**
     * The unit codec writes no bytes, and decoding returns this one shared instance, which works
     * because a record with no components has only one meaningful value.
     */
    public static final StreamCodec<ByteBuf, OpenGrandiaInventoryPayload>
            STREAM_CODEC =
            StreamCodec.unit(
                    new OpenGrandiaInventoryPayload()
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
