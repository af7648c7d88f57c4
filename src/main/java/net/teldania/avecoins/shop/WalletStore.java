/*
 * Holds the single store for wallets.json in the world's data/avecoins folder. initialize creates
 * and loads it, and clear drops it. Every accessor throws IllegalStateException outside that
 * window.
 */
package net.teldania.avecoins.shop;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.teldania.avecoins.config.AtomicJsonStore;

public final class WalletStore {
    private static AtomicJsonStore<WalletData> store;

    /**
     * Calling again replaces the store with a freshly loaded one for the given server's world.
     */
    public static synchronized void initialize(MinecraftServer server) {
        Path path = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("avecoins")
                .resolve("wallets.json");
        store = new AtomicJsonStore<>(path, WalletData.class, WalletData::defaults, WalletData::validate);
        store.load();
    }

    public static synchronized WalletData get() {
        ensureInitialized();
        return store.get();
    }

    public static synchronized boolean save(WalletData candidate) {
        ensureInitialized();
        return store.save(candidate);
    }

    public static synchronized boolean reload() {
        ensureInitialized();
        return store.reload();
    }

    public static synchronized void clear() {
        store = null;
    }

    private static void ensureInitialized() {
        if (store == null) throw new IllegalStateException("Wallet store is not initialized");
    }

    private WalletStore() {}
}
