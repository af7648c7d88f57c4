/*
 * Record that carries an action name and a string of data from server to client under the
 * avecoins:client payload id. Its codec writes the action, then the data, as length-limited UTF-8
 * strings.
 */
package net.teldania.avecoins.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ClientboundAvecoinsPayload(String action, String data) implements CustomPacketPayload {
    public static final int MAX_ACTION_LENGTH = 64;

    public static final Type<ClientboundAvecoinsPayload> TYPE = new Type<>(
        Identifier.fromNamespaceAndPath("avecoins", "client"));
    /**
     * 2 * 1024 * 1024 = 2,097,152; ModNetworking.send checks the data's UTF-8 byte count against
     * this value before it builds a payload.
     */
    public static final int MAX_DATA_LENGTH = 2 * 1024 * 1024;
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundAvecoinsPayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.stringUtf8(MAX_ACTION_LENGTH), ClientboundAvecoinsPayload::action,
            ByteBufCodecs.stringUtf8(MAX_DATA_LENGTH), ClientboundAvecoinsPayload::data,
            ClientboundAvecoinsPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
