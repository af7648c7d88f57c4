/*
 * Hooks the shop subsystems into server start, server stop and player connect or disconnect
 * events. On start it loads wallets, then the exchange rates from config, then the startup
 * recipes. On stop it resets those services and clears both session stores, with WalletStore last.
 * A disconnect drops the player's shop and payload sessions, and a join sends that player a
 * "shop_state" message holding the config's shop-enabled flag.
 */
package net.teldania.avecoins.server;

import com.google.gson.JsonObject;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.teldania.avecoins.config.ModConfigManager;
import net.teldania.avecoins.network.ModNetworking;
import net.teldania.avecoins.network.ServerPayloadHandler;
import net.teldania.avecoins.recipe.StartupRecipeService;
import net.teldania.avecoins.shop.CoinExchangeService;
import net.teldania.avecoins.shop.ShopService;
import net.teldania.avecoins.shop.WalletStore;

public final class ModServerEvents {
    /**
     * Each call adds another listener to every event, so calling this more than once would run
     * each handler more than once.
     */
    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            WalletStore.initialize(server);
            CoinExchangeService.initialize();
            StartupRecipeService.initialize(server);
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Teardown roughly reverses the startup order and clears the per-player sessions
            // before the wallet store.
            StartupRecipeService.clear();
            CoinExchangeService.clear();
            ShopService.clearSessions();
            ServerPayloadHandler.clearSessions();
            WalletStore.clear();
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            ShopService.removeSession(handler.player.getUUID());
            ServerPayloadHandler.removeSession(handler.player.getUUID());
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            JsonObject data = new JsonObject();
            // The payload is a JSON string such as {"enabled":true}, so every joining player gets
            // the current flag straight away.
            data.addProperty("enabled", ModConfigManager.general().shopEnabled);
            ModNetworking.send(handler.player, "shop_state", data.toString());
        });
    }

    private ModServerEvents() {}
}
