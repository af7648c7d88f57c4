// Stand-in for Minecraft's CommandSourceStack: here always a player.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public record CommandSourceStack(ServerPlayer getPlayer) {
    public void sendFailure(Component message) { getPlayer.sendSystemMessage(message); }
}
