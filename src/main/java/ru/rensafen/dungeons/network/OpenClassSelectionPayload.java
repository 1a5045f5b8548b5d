/*
 * Tells the client to open the class selection screen, passing a bitmask of unlocked classes, the
 * highest floor reached, and whether the choice is forced. GrandiaNetworking routes it to
 * GrandiaClientClassSelectionHooks.open.
 */
package ru.rensafen.dungeons.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenClassSelectionPayload(int unlockedMask, int maxFloorReached, boolean forced) implements CustomPacketPayload {
	public static final Type<OpenClassSelectionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "open_class_selection"));
	/**
	 * The wire form is a fixed 9 bytes: two 4-byte ints (mask, then floor) and a 1-byte boolean,
	 * read back in the same order.
	 */
	public static final StreamCodec<ByteBuf, OpenClassSelectionPayload> STREAM_CODEC = new StreamCodec<>() {
		@Override
		public OpenClassSelectionPayload decode(ByteBuf buffer) {
			return new OpenClassSelectionPayload(buffer.readInt(), buffer.readInt(), buffer.readBoolean());
		}

		@Override
		public void encode(ByteBuf buffer, OpenClassSelectionPayload payload) {
			buffer.writeInt(payload.unlockedMask());
			buffer.writeInt(payload.maxFloorReached());
			buffer.writeBoolean(payload.forced());
		}
	};

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
