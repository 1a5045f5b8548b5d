/*
 * Sends a class index plus a forced flag as a custom packet, id
 * grandia_dungeons:open_subclass_choice, encoded as a four-byte int followed by one boolean byte.
 */
package ru.rensafen.dungeons.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenSubclassChoicePayload(int classIndex, boolean forced)
        implements CustomPacketPayload {
    public static final Type<OpenSubclassChoicePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "open_subclass_choice"));
    /**
     * Field order is the wire contract: decode reads the int and then the boolean in the same
     * order encode writes them, so reordering either side alone would misread every packet.
     */
    public static final StreamCodec<ByteBuf, OpenSubclassChoicePayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public OpenSubclassChoicePayload decode(ByteBuf buf) {
                    return new OpenSubclassChoicePayload(buf.readInt(), buf.readBoolean());
                }
                @Override
                public void encode(ByteBuf buf, OpenSubclassChoicePayload payload) {
                    buf.writeInt(payload.classIndex());
                    buf.writeBoolean(payload.forced());
                }
            };
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
