/*
 * Ships one floor's tile bytes as a custom packet, id grandia_dungeons:reveal_dungeon_map: a
 * four-byte floor number, a four-byte length, then that many raw bytes. Both encode and decode cap
 * the length at MAX_TILE_BYTES.
 */
package ru.rensafen.dungeons.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RevealDungeonMapPayload(
        int floor,
        byte[] tiles
) implements CustomPacketPayload {

    /**
     * 127 × 127 = 16129 bytes, the most either side will write or allocate for tiles.
     */
    private static final int MAX_TILE_BYTES = 127 * 127;

    public static final Type<RevealDungeonMapPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "reveal_dungeon_map"));

    public static final StreamCodec<ByteBuf, RevealDungeonMapPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public RevealDungeonMapPayload decode(ByteBuf buffer) {
            int floor = buffer.readInt();
            // A negative length becomes 0 and one above 16129 becomes 16129; readBytes then throws
            // if fewer bytes remain than requested.
            int len = Math.max(0, Math.min(buffer.readInt(), MAX_TILE_BYTES));
            byte[] tiles = new byte[len];
            buffer.readBytes(tiles);
            return new RevealDungeonMapPayload(floor, tiles);
        }

        @Override
        public void encode(ByteBuf buffer, RevealDungeonMapPayload payload) {
            // A null array is sent as length 0, and an array of, say, 20000 bytes sends only its
            // first 16129.
            byte[] tiles = payload.tiles() == null ? new byte[0] : payload.tiles();
            int len = Math.min(tiles.length, MAX_TILE_BYTES);
            buffer.writeInt(payload.floor());
            buffer.writeInt(len);
            buffer.writeBytes(tiles, 0, len);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
