/*
 * At mod start, registers one plain item for each id in CraftingConfig.MANAGED_RESULTS, then loads
 * the configuration files and sets up the shop store, menus, networking, server events and
 * commands, in that order. A failed configuration read does not stop startup: it only logs a
 * warning, and the defaults stay in use.
 */
package net.teldania.avecoins;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.teldania.avecoins.command.ModCommands;
import net.teldania.avecoins.config.CraftingConfig;
import net.teldania.avecoins.config.ModConfigManager;
import net.teldania.avecoins.network.ModNetworking;
import net.teldania.avecoins.server.ModServerEvents;
import net.teldania.avecoins.shop.ModMenus;
import net.teldania.avecoins.shop.ShopStore;

public final class AvecoinsMod implements ModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("avecoins");

    @Override
    public void onInitialize() {
        for (String currencyId : CraftingConfig.MANAGED_RESULTS) {
            Identifier id = Identifier.parse(currencyId);
            // The item's properties get the same resource key the item is registered under, so the
            // item's own id and its registry id always match.
            Registry.register(BuiltInRegistries.ITEM, id, new Item(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))));
        }
        if (!ModConfigManager.reload()) {
            LOGGER.warn("Some AVECOINS configuration files could not be read; their defaults are in use");
        }
        ShopStore.initialize();
        ModMenus.register();
        ModNetworking.register();
        ModServerEvents.register();
        // Commands are added from the registration callback, so they are attached to each
        // dispatcher the event supplies rather than once here.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                ModCommands.register(dispatcher));
    }
}
