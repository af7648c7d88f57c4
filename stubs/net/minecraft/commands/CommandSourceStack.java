// Stand-in for Minecraft's CommandSourceStack: here always a player.
package net.minecraft.commands;

import net.minecraft.server.level.ServerPlayer;

public record CommandSourceStack(ServerPlayer getPlayer) {
}
