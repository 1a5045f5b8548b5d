package ru.rensafen.dungeons.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A wand ray from start to end, drawn by GrandiaWandProjectileRenderer. Wire format: the wand
 * type as a 4-byte length and UTF-8 bytes, then six doubles in constructor order.
 */
public record WandEffectPayload(String wandType, double startX, double startY, double startZ,
                                double endX, double endY, double endZ) implements CustomPacketPayload {
	public static final Type<WandEffectPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "wand_effect"));
	public static final StreamCodec<ByteBuf, WandEffectPayload> STREAM_CODEC = new StreamCodec<>() {
		@Override
		public WandEffectPayload decode(ByteBuf buffer) {
			// Decode relies on Java evaluating constructor arguments left to right.
			return new WandEffectPayload(readString(buffer), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
					buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
		}

		@Override
		public void encode(ByteBuf buffer, WandEffectPayload payload) {
			writeString(buffer, payload.wandType());
			buffer.writeDouble(payload.startX());
			buffer.writeDouble(payload.startY());
			buffer.writeDouble(payload.startZ());
			buffer.writeDouble(payload.endX());
			buffer.writeDouble(payload.endY());
			buffer.writeDouble(payload.endZ());
		}
	};

	private static String readString(ByteBuf buffer) {
		// Wand ids are short; the length is clamped to 0..64 like the other capped payload strings.
		int len = Math.max(0, Math.min(buffer.readInt(), 64));
		byte[] bytes = new byte[len];
		buffer.readBytes(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static void writeString(ByteBuf buffer, String value) {
		// Null is sent as an empty string; bytes past 64 are dropped to match the reader's cap.
		byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
		int len = Math.min(bytes.length, 64);
		buffer.writeInt(len);
		buffer.writeBytes(bytes, 0, len);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
