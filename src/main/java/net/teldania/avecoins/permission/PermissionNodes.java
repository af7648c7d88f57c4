/*
 * Holds the permission node names passed to PermissionService. When the hybrid lookup answers,
 * holding ADMIN also grants every other node.
 */
package net.teldania.avecoins.permission;

public final class PermissionNodes {
    public static final String ADMIN = "avecoins.admin";
    public static final String GUI = "avecoins.gui";
    public static final String CONFIG_COINS = "avecoins.config.coins";
    public static final String CONFIG_TICKETS = "avecoins.config.tickets";
    public static final String CONFIG_SHOP = "avecoins.config.shop";
    public static final String CONFIG_RELOAD = "avecoins.config.reload";
    public static final String SHOP_MANAGE = "avecoins.shop.manage";
    public static final String SHOP_USE = "avecoins.shop.use";

    private PermissionNodes() {
    }
}
