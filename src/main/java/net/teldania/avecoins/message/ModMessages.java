/*
 * Builds chat components that put a gray and bold-white AVECOINS tag in front of a white
 * translated message, and sends them to a player as system messages.
 */
package net.teldania.avecoins.message;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public final class ModMessages {
    private static MutableComponent prefix() {
        // A fresh prefix is built on each call because append mutates the component it is called
        // on.
        return Component.literal("[").withStyle(ChatFormatting.GRAY)
            .append(Component.literal("AVECOINS").withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD))
            .append(Component.literal("] - ").withStyle(ChatFormatting.GRAY));
    }

    public static Component translated(String key, Object... args) {
        return prefix().append(Component.translatable(key, args).withStyle(ChatFormatting.WHITE));
    }

    public static void send(ServerPlayer player, String key, Object... args) {
        player.sendSystemMessage(translated(key, args));
    }

    private ModMessages() {}
}
