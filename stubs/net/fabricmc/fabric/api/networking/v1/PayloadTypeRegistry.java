// Stand-in for Fabric API's PayloadTypeRegistry: codec and size limit of each payload type.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PayloadTypeRegistry<B extends RegistryFriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>();
    private final Map<CustomPacketPayload.Type<?>, Entry<?>> entries = new HashMap<>();

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() { return CLIENTBOUND; }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() { return SERVERBOUND; }

    public <T extends CustomPacketPayload> void registerLarge(
            CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec, int maxSize) {
        // A second registration of the same type silently replaces the earlier codec here. Fabric
        // API throws when a payload id is registered twice.
        entries.put(type, new Entry<>(codec, maxSize));
    }

    /** Stand-in: sends a payload across as bytes, through its codec, within its size limit. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> T transfer(T payload) {
        Entry<T> entry = (Entry<T>) entries.get(payload.type());
        if (entry == null) throw new IllegalArgumentException("Unregistered payload type " + payload.type().id());
        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf();
        ((StreamCodec<RegistryFriendlyByteBuf, T>) entry.codec).encode(out, payload);
        if (out.readableBytes() > entry.maxSize) {
            throw new IllegalArgumentException("Payload may not be larger than " + entry.maxSize + " bytes");
        }
        byte[] bytes = out.toByteArray();
        return ((StreamCodec<RegistryFriendlyByteBuf, T>) entry.codec).decode(new RegistryFriendlyByteBuf(bytes, bytes.length));
    }

    private record Entry<T>(StreamCodec<?, T> codec, int maxSize) {}
}
