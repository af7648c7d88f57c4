// Stand-in for Minecraft's ByteBufCodecs: length-prefixed UTF-8 strings with a maximum length.
package net.minecraft.network.codec;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.RegistryFriendlyByteBuf;

public final class ByteBufCodecs {
    public static StreamCodec<RegistryFriendlyByteBuf, String> stringUtf8(int maxLength) {
        return new StreamCodec<>() {
            @Override public String decode(RegistryFriendlyByteBuf buffer) {
                int length = buffer.readVarInt();
                // Too long input throws IllegalArgumentException here; the real codec throws
                // Netty's DecoderException, or EncoderException when encoding.
                if (length > maxLength * 3) throw new IllegalArgumentException("String too long: " + length + " bytes");
                String value = new String(buffer.readBytes(length), StandardCharsets.UTF_8);
                if (value.length() > maxLength) throw new IllegalArgumentException("String too long: " + value.length());
                return value;
            }

            @Override public void encode(RegistryFriendlyByteBuf buffer, String value) {
                if (value.length() > maxLength) {
                    throw new IllegalArgumentException("String too big (was " + value.length() + ", max " + maxLength + ")");
                }
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                buffer.writeVarInt(bytes.length);
                buffer.writeBytes(bytes);
            }
        };
    }

    private ByteBufCodecs() {}
}
