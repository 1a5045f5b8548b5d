/*
 * Declares a field-less custom packet, id grandia_dungeons:reset_dungeon_map, that serves purely
 * as a signal with no data attached.
 */
package ru.rensafen.dungeons.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ResetDungeonMapPayload()
        implements CustomPacketPayload {

    public static final Type<ResetDungeonMapPayload> TYPE =
            new Type<>(
                    ResourceLocation.fromNamespaceAndPath(
                            "grandia_dungeons",
                            "reset_dungeon_map"
                    )
            );

    /**
     * No bytes are written to the buffer, and every decode yields this same instance whatever the
     * buffer holds.
     */
    public static final StreamCodec<ByteBuf, ResetDungeonMapPayload>
            STREAM_CODEC =
            StreamCodec.unit(
                    new ResetDungeonMapPayload()
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
