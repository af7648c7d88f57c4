/*
 * Answers permission checks through the Bukkit API found at runtime by reflection. It returns null
 * when that API, the LuckPerms plugin or the online player is missing, so callers can fall back to
 * another rule. check calls resolve, which looks up four Method handles once under a class lock
 * and caches them, or marks the bridge unavailable if they cannot be loaded. A reflection or
 * linkage failure during a check denies the node instead of returning null. FAILURE_LOGGED is
 * shared by both paths, so only the first failure of either kind is logged.
 */
package net.teldania.avecoins.permission;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.level.ServerPlayer;
import net.teldania.avecoins.AvecoinsMod;

/// Bridges to LuckPerms' Bukkit API at runtime through reflection, so no Bukkit classes are linked directly.
final class HybridPermissionAdapter {
    /**
     * Shared by check and resolve, so at most one warning is ever written for this class.
     */
    private static final AtomicBoolean FAILURE_LOGGED = new AtomicBoolean();
    /**
     * Double-checked state: once accessor is set or unavailable is true, resolve never tries
     * again.
     */
    private static volatile Accessor accessor;
    private static volatile boolean unavailable;

    /**
     * Tri-state result: the player's hasPermission answer, or null when there is no bridge, no
     * LuckPerms plugin, or no Bukkit player with this UUID.
     */
    static Boolean check(ServerPlayer player, String node) {
        Accessor bridge = resolve();
        if (bridge == null) {
            return null;
        }
        try {
            // getPluginManager and getPlayer are static, hence the null receiver.
            Object pluginManager = bridge.getPluginManager.invoke(null);
            if (bridge.getPlugin.invoke(pluginManager, "LuckPerms") == null) {
                return null;
            }
            Object bukkitPlayer = bridge.getPlayer.invoke(null, player.getUUID());
            if (bukkitPlayer == null) {
                return null;
            }
            // Method.invoke boxes the primitive boolean, so this cast holds.
            return (Boolean) bridge.hasPermission.invoke(bukkitPlayer, node);
        } catch (ReflectiveOperationException | LinkageError exception) {
            if (FAILURE_LOGGED.compareAndSet(false, true)) {
                AvecoinsMod.LOGGER.warn(
                    "LuckPerms/Bukkit permission lookup failed; denying hybrid permission checks",
                    exception
                );
            }
            // Returning false rather than null keeps the caller from falling back to the
            // owner-level rule after a broken lookup.
            return false;
        }
    }

    private static Accessor resolve() {
        // Lock-free fast path, taken on every call after the first resolution.
        if (accessor == null && !unavailable) {
            synchronized (HybridPermissionAdapter.class) {
                // Checked again under the lock because another thread may have resolved while this
                // one waited.
                if (accessor != null || unavailable) {
                    return accessor;
                }
                try {
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    // Passing false loads the class without running its static initializers.
                    Class<?> bukkit = Class.forName("org.bukkit.Bukkit", false, loader);
                    Class<?> pluginManager = Class.forName("org.bukkit.plugin.PluginManager", false, loader);
                    Class<?> player = Class.forName("org.bukkit.entity.Player", false, loader);
                    accessor = new Accessor(
                        bukkit.getMethod("getPluginManager"),
                        pluginManager.getMethod("getPlugin", String.class),
                        bukkit.getMethod("getPlayer", UUID.class),
                        player.getMethod("hasPermission", String.class)
                    );
                } catch (ClassNotFoundException exception) {
                    // No Bukkit classes simply means no bridge, so nothing is logged.
                    unavailable = true;
                } catch (ReflectiveOperationException | LinkageError exception) {
                    unavailable = true;
                    if (FAILURE_LOGGED.compareAndSet(false, true)) {
                        AvecoinsMod.LOGGER.warn("Could not initialize LuckPerms/Bukkit permission integration", exception);
                    }
                }
                // Null here means the bridge stays disabled for every later call.
                return accessor;
            }
        }
        return accessor;
    }

    private HybridPermissionAdapter() {
    }

    private record Accessor(
        Method getPluginManager,
        Method getPlugin,
        Method getPlayer,
        Method hasPermission
    ) {
    }
}
