/*
 * Tells the client that an entity took a given amount of damage. GrandiaNetworking passes it to
 * GrandiaHudOverlay.addDamageIndicator.
 */
package ru.rensafen.dungeons.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DamageIndicatorPayload(int entityId, float amount) implements CustomPacketPayload {
	public static final Type<DamageIndicatorPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "damage_indicator"));
	/**
	 * The wire form is a fixed 8 bytes: a 4-byte int entity id followed by a 4-byte float amount.
	 * decode must read them in that same order.
	 */
	public static final StreamCodec<ByteBuf, DamageIndicatorPayload> STREAM_CODEC = new StreamCodec<>() {
		@Override
		public DamageIndicatorPayload decode(ByteBuf buffer) {
			return new DamageIndicatorPayload(buffer.readInt(), buffer.readFloat());
		}

		@Override
		public void encode(ByteBuf buffer, DamageIndicatorPayload payload) {
			buffer.writeInt(payload.entityId());
			buffer.writeFloat(payload.amount());
		}
	};

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
