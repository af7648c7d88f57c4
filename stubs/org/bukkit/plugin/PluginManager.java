// Stand-in for Bukkit's PluginManager: the installed plugins by name.
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public Plugin getPlugin(String name) { return plugins.get(name); }

    public void install(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    public void uninstall(String name) { plugins.remove(name); }

    /**
     * With no plugin installed every check fails; Bukkit would apply permission defaults.
     */
    public boolean hasPermission(UUID player, String node) {
        return plugins.values().stream().anyMatch(plugin -> plugin.hasPermission(player, node));
    }
}
