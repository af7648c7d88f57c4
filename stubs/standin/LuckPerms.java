// Stand-in for the LuckPerms plugin on a hybrid (Bukkit) server: grants given nodes to given players.
package standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class LuckPerms implements Plugin {
    private final Map<UUID, Set<String>> grants = new HashMap<>();

    /** Installs a LuckPerms plugin with no grants yet. */
    public static LuckPerms install() {
        LuckPerms plugin = new LuckPerms();
        Bukkit.getPluginManager().install(plugin);
        return plugin;
    }

    public static void uninstall() { Bukkit.getPluginManager().uninstall("LuckPerms"); }

    public LuckPerms grant(UUID player, String... nodes) {
        grants.computeIfAbsent(player, ignored -> new HashSet<>()).addAll(Set.of(nodes));
        return this;
    }

    @Override public String getName() { return "LuckPerms"; }

    @Override public boolean hasPermission(UUID player, String node) {
        return grants.getOrDefault(player, Set.of()).contains(node);
    }
}
