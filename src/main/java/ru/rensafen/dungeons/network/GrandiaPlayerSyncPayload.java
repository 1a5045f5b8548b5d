/*
 * Carries a full snapshot of one player's progress, resources, class and skill levels from server
 * to client. The codec writes a fixed sequence: a UUID, then nine ints, two strings, two booleans,
 * an int, and a final string. decode must read that sequence in the same order. Strings are
 * length-prefixed UTF-8 capped at 2048 bytes.
 */
package ru.rensafen.dungeons.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record GrandiaPlayerSyncPayload(UUID playerId, int level, int exp, int skillPoints, int hunger, int coins,
									   int silverKeys, int goldenKeys, int platinumKeys, int floor,
									   String classId, String subclassId, boolean classSelected, boolean pendingSubclassChoice,
									   int backpackLevel, String skillLevels) implements CustomPacketPayload {
	public static final Type<GrandiaPlayerSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "player_sync"));
	public static final StreamCodec<ByteBuf, GrandiaPlayerSyncPayload> STREAM_CODEC = new StreamCodec<>() {
		@Override
		public GrandiaPlayerSyncPayload decode(ByteBuf buffer) {
			// The UUID is sent as two longs, most significant first, mirroring the two writeLong
			// calls in encode.
			UUID playerId = new UUID(buffer.readLong(), buffer.readLong());
			int level = buffer.readInt();
			int exp = buffer.readInt();
			int skillPoints = buffer.readInt();
			int hunger = buffer.readInt();
			int coins = buffer.readInt();
			int silverKeys = buffer.readInt();
			int goldenKeys = buffer.readInt();
			int platinumKeys = buffer.readInt();
			int floor = buffer.readInt();
			String classId = readString(buffer);
			String subclassId = readString(buffer);
			boolean classSelected = buffer.readBoolean();
			boolean pendingSubclassChoice = buffer.readBoolean();
			int backpackLevel = buffer.readInt();
			// skillLevels is the last field written, so a skill string cut short at 2048 bytes
			// affects no field read after it.
			String skillLevels = readString(buffer);
			return new GrandiaPlayerSyncPayload(playerId, level, exp, skillPoints, hunger, coins, silverKeys, goldenKeys, platinumKeys, floor, classId, subclassId, classSelected, pendingSubclassChoice, backpackLevel, skillLevels);
		}

		@Override
		public void encode(ByteBuf buffer, GrandiaPlayerSyncPayload payload) {
			buffer.writeLong(payload.playerId().getMostSignificantBits());
			buffer.writeLong(payload.playerId().getLeastSignificantBits());
			buffer.writeInt(payload.level());
			buffer.writeInt(payload.exp());
			buffer.writeInt(payload.skillPoints());
			buffer.writeInt(payload.hunger());
			buffer.writeInt(payload.coins());
			buffer.writeInt(payload.silverKeys());
			buffer.writeInt(payload.goldenKeys());
			buffer.writeInt(payload.platinumKeys());
			buffer.writeInt(payload.floor());
			writeString(buffer, payload.classId());
			writeString(buffer, payload.subclassId());
			buffer.writeBoolean(payload.classSelected());
			buffer.writeBoolean(payload.pendingSubclassChoice());
			buffer.writeInt(payload.backpackLevel());
			writeString(buffer, payload.skillLevels());
		}
	};

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private static String readString(ByteBuf buffer) {
		// The length is clamped to 0..2048 before allocating. A negative count yields an empty
		// string, and a count of 5000 reads only 2048 bytes.
		int length = Math.max(0, Math.min(2048, buffer.readInt()));
		byte[] bytes = new byte[length];
		buffer.readBytes(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static void writeString(ByteBuf buffer, String value) {
		byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
		// Capping the written length at the same 2048 the reader uses keeps both sides in step. A
		// 3000-byte string is sent as length 2048 plus its first 2048 bytes.
		int length = Math.min(2048, bytes.length);
		buffer.writeInt(length);
		buffer.writeBytes(bytes, 0, length);
	}
}
