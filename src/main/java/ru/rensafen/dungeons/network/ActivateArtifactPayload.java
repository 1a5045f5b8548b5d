/*
 * Declares a data-less client-to-server packet whose arrival alone asks the server to activate the
 * sender's artifact; GrandiaNetworking registers it and routes it to GrandiaArtifactEffects.
 */
package ru.rensafen.dungeons.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ActivateArtifactPayload() implements CustomPacketPayload {
	public static final Type<ActivateArtifactPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "activate_artifact"));
	/**
	 * The unit codec writes no bytes and decodes to this single shared instance, which works
	 * because every instance of a field-less record is equal.
	 */
	public static final StreamCodec<ByteBuf, ActivateArtifactPayload> STREAM_CODEC = StreamCodec.unit(new ActivateArtifactPayload());

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
