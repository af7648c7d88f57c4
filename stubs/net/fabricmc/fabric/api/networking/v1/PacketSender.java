// Stand-in for Fabric API's PacketSender: the joining player's outgoing connection.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.server.level.ServerPlayer;

public record PacketSender(ServerPlayer player) {
}
