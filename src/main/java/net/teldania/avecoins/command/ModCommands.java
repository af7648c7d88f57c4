/*
 * Registers the player commands. /avecoins opens the dashboard, and an optional alias taken from
 * the general config opens the shop. Each command is limited to player sources holding its
 * permission node. The alias actually registered is remembered and can be read back through
 * activeCustomAlias.
 */
package net.teldania.avecoins.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.teldania.avecoins.config.ModConfigManager;
import net.teldania.avecoins.message.ModMessages;
import net.teldania.avecoins.network.ModNetworking;
import net.teldania.avecoins.permission.PermissionNodes;
import net.teldania.avecoins.permission.PermissionService;

public final class ModCommands {
    /**
     * This is empty until register runs. Afterwards it holds the alias used at registration, not
     * the current config value.
     */
    private static String activeCustomAlias = "";

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("avecoins")
                .requires(source -> allowed(source, PermissionNodes.GUI))
                .executes(context -> {
                    ModNetworking.openDashboard(context.getSource().getPlayer(), "");
                    return Command.SINGLE_SUCCESS;
                }));
        // The alias is read only once, here. Changing the config later adds or removes nothing
        // until register runs again.
        String alias = ModConfigManager.general().customShopCommand;
        activeCustomAlias = alias == null ? "" : alias;
        // A null or blank alias registers no second command.
        if (!activeCustomAlias.isBlank()) {
            dispatcher.register(Commands.literal(activeCustomAlias)
                    .requires(source -> allowed(source, PermissionNodes.SHOP_USE))
                    .executes(context -> openShop(context.getSource().getPlayer())));
        }
    }

    public static String activeCustomAlias() {
        return activeCustomAlias;
    }

    private static boolean allowed(CommandSourceStack source, String node) {
        // Console and other non-player sources fail this check, and requires hides the command
        // from any source that fails it.
        return source.getPlayer() != null && PermissionService.has(source.getPlayer(), node);
    }

    private static int openShop(ServerPlayer player) {
        // This is checked each time the command runs, so toggling the shop takes effect without
        // registering the alias again. A return of 0 reports failure to the dispatcher.
        if (!ModConfigManager.general().shopEnabled) {
            ModMessages.send(player, "message.avecoins.shop_disabled");
            return 0;
        }
        ModNetworking.openShop(player, false, 0);
        return Command.SINGLE_SUCCESS;
    }

    private ModCommands() {}
}
