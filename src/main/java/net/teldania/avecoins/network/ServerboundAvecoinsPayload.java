/*
 * Carries one client request to the server as an action name plus a data string, under the
 * avecoins:server type, and is the payload that ServerPayloadHandler.handle receives.
 */
package net.teldania.avecoins.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ServerboundAvecoinsPayload(String action, String data) implements CustomPacketPayload {
	public static final int MAX_ACTION_LENGTH = 64;
	public static final int MAX_DATA_LENGTH = 64 * 1024;
	public static final Type<ServerboundAvecoinsPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("avecoins", "server"));

	/**
	 * Encodes action and then data as UTF-8 strings, and decoding fails when action is longer than
	 * 64 or data longer than 64 * 1024.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundAvecoinsPayload> STREAM_CODEC =
			StreamCodec.composite(
					ByteBufCodecs.stringUtf8(MAX_ACTION_LENGTH), ServerboundAvecoinsPayload::action,
					ByteBufCodecs.stringUtf8(MAX_DATA_LENGTH), ServerboundAvecoinsPayload::data,
					ServerboundAvecoinsPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
