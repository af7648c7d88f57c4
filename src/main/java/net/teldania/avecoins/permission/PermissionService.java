/*
 * Decides permissions by asking HybridPermissionAdapter first and using any non-null answer. With
 * no answer it falls back to the owner command level.
 */
package net.teldania.avecoins.permission;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

/// Resolves permission nodes through LuckPerms when available, falling back to owner-level permissions.
public final class PermissionService {
    public static boolean has(ServerPlayer player, String node) {
        Boolean hybridResult = HybridPermissionAdapter.check(player, node);
        if (hybridResult != null) {
            // A denied node is still granted when the player holds ADMIN. The equals test avoids
            // asking for ADMIN a second time.
            return hybridResult
                || !node.equals(PermissionNodes.ADMIN)
                && HybridPermissionAdapter.check(player, PermissionNodes.ADMIN) == Boolean.TRUE;
        }
        // Without the bridge, shop use is open to everyone, while every other node needs owner
        // level.
        if (node.equals(PermissionNodes.SHOP_USE)) {
            return true;
        }
        return Commands.LEVEL_OWNERS.check(player.permissions());
    }

    public static boolean isAdministrator(ServerPlayer player) {
        Boolean admin = HybridPermissionAdapter.check(player, PermissionNodes.ADMIN);
        Boolean manage = HybridPermissionAdapter.check(player, PermissionNodes.SHOP_MANAGE);
        // Owner level is used only when both lookups returned null. One FALSE with one null gives
        // false.
        if (admin == null && manage == null) {
            return Commands.LEVEL_OWNERS.check(player.permissions());
        }
        return admin == Boolean.TRUE || manage == Boolean.TRUE;
    }

    private PermissionService() {
    }
}
