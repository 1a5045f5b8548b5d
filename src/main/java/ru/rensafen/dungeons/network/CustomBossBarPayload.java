/*
 * Carries the state of a custom boss bar from server to client, where GrandiaNetworking hands it
 * to GrandiaBossBarOverlay.update. The hand-written codec writes the fields in a fixed order, and
 * decode reads them back in that same order. Strings travel as an int byte count followed by UTF-8
 * bytes, capped at 512.
 */
package ru.rensafen.dungeons.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CustomBossBarPayload(boolean visible, int entityId, int floor, float health, float maxHealth, String bossKey, String name, int bossPhase) implements CustomPacketPayload {
	public static final Type<CustomBossBarPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "custom_boss_bar"));
	public static final StreamCodec<ByteBuf, CustomBossBarPayload> STREAM_CODEC = new StreamCodec<>() {
		@Override
		public CustomBossBarPayload decode(ByteBuf buffer) {
			// Java evaluates constructor arguments left to right, so the two readString calls take
			// bossKey and then name, matching the write order in encode.
			return new CustomBossBarPayload(buffer.readBoolean(), buffer.readInt(), buffer.readInt(), buffer.readFloat(), buffer.readFloat(), readString(buffer), readString(buffer), buffer.readInt());
		}

		@Override
		public void encode(ByteBuf buffer, CustomBossBarPayload payload) {
			buffer.writeBoolean(payload.visible());
			buffer.writeInt(payload.entityId());
			buffer.writeInt(payload.floor());
			buffer.writeFloat(payload.health());
			buffer.writeFloat(payload.maxHealth());
			writeString(buffer, payload.bossKey());
			writeString(buffer, payload.name());
			buffer.writeInt(payload.bossPhase());
		}
	};

	/**
	 * Builds a payload with visible false and empty strings. maxHealth is 1.0F rather than zero,
	 * so any health/maxHealth ratio the client computes stays finite.
	 */
	public static CustomBossBarPayload hide() {
		return new CustomBossBarPayload(false, -1, 0, 0.0F, 1.0F, "", "", 0);
	}

	private static String readString(ByteBuf buffer) {
		// The read length is clamped to 0..512. A corrupt negative count becomes an empty string
		// instead of a failed array allocation, and a count of 9000 reads only 512 bytes.
		int len = Math.max(0, Math.min(buffer.readInt(), 512));
		byte[] bytes = new byte[len];
		buffer.readBytes(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static void writeString(ByteBuf buffer, String value) {
		byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
		// A 600-byte name is written as length 512 followed by its first 512 bytes, so the
		// reader's 512 cap never leaves unread bytes behind.
		int len = Math.min(bytes.length, 512);
		buffer.writeInt(len);
		buffer.writeBytes(bytes, 0, len);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
