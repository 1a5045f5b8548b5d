/*
 * Sends a skill id as a custom packet, id grandia_dungeons:upgrade_skill, framed as a four-byte
 * length followed by the UTF-8 bytes. Unlike the subclass payload there is no fixed cap; decode
 * bounds the length by what is left in the buffer instead.
 */
package ru.rensafen.dungeons.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record UpgradeSkillPayload(
        String skillId
) implements CustomPacketPayload {

    public static final Type<UpgradeSkillPayload> TYPE =
            new Type<>(
                    ResourceLocation.fromNamespaceAndPath(
                            "grandia_dungeons",
                            "upgrade_skill"
                    )
            );

    public static final StreamCodec<ByteBuf, UpgradeSkillPayload> STREAM_CODEC =
            new StreamCodec<>() {

                @Override
                public UpgradeSkillPayload decode(
                        ByteBuf buffer
                ) {
                    // the length comes from the peer; never allocate more than the packet holds
                    int len =
                            Math.max(
                                    0,
                                    Math.min(
                                            buffer.readInt(),
                                            buffer.readableBytes()
                                    )
                            );

                    // Example: a declared length of 100 with only 10 bytes left gives a 10-byte
                    // array, and a negative length gives 0, so readBytes below cannot run past the
                    // buffer.
                    byte[] bytes =
                            new byte[len];

                    buffer.readBytes(bytes);

                    return new UpgradeSkillPayload(
                            new String(
                                    bytes,
                                    StandardCharsets.UTF_8
                            )
                    );
                }

                @Override
                public void encode(
                        ByteBuf buffer,
                        UpgradeSkillPayload payload
                ) {
                    byte[] bytes =
                            payload.skillId()
                                    .getBytes(
                                            StandardCharsets.UTF_8
                                    );

                    // The length goes first because decode reads it before the bytes; it is the
                    // UTF-8 byte count, not the character count, so a character encoded as two
                    // bytes counts twice.
                    buffer.writeInt(bytes.length);

                    buffer.writeBytes(bytes);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
