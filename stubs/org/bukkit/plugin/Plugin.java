// Stand-in for Bukkit's Plugin; a permission plugin answers permission checks.
package org.bukkit.plugin;

import java.util.UUID;

public interface Plugin {
    String getName();

    boolean hasPermission(UUID player, String node);
}
