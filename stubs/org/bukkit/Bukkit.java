// Stand-in for Bukkit's entry point, as a hybrid server has it: the plugin manager and players.
// By default no LuckPerms plugin is installed; a test may install one (standin.LuckPerms).
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    private static final PluginManager PLUGIN_MANAGER = new PluginManager();

    public static PluginManager getPluginManager() { return PLUGIN_MANAGER; }

    /** The player's permissions come from whatever permission plugin is installed. */
    public static Player getPlayer(UUID uuid) {
        return node -> PLUGIN_MANAGER.hasPermission(uuid, node);
    }

    private Bukkit() {}
}
