// Stand-in for Bukkit's Player: permission checks.
package org.bukkit.entity;

public interface Player {
    boolean hasPermission(String node);
}
