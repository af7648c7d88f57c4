// Stand-in for Fabric API's PacketSender: sends payloads to one player.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public record PacketSender(ServerPlayer player) {
    public void sendPacket(CustomPacketPayload payload) { ServerPlayNetworking.send(player, payload); }
}
