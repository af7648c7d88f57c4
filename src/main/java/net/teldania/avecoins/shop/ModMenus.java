/*
 * Defines the sell box and wallet menu types and registers them in the built-in menu registry
 * under the "avecoins" namespace. Each type carries a UTF-8 string with its open request and
 * passes it to the menu's constructor.
 */
package net.teldania.avecoins.shop;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.MenuType;

public final class ModMenus {
    /**
     * The codec caps the string length at 2 * 1024 * 1024 = 2,097,152. The factory receives the
     * decoded string as data.
     */
    public static final MenuType<SellBoxMenu> SELL_BOX = new ExtendedMenuType<>(
            (syncId, inventory, data) -> new SellBoxMenu(syncId, inventory, data),
            ByteBufCodecs.stringUtf8(2 * 1024 * 1024));

    public static final MenuType<WalletMenu> WALLET = new ExtendedMenuType<>(
            (syncId, inventory, data) -> new WalletMenu(syncId, inventory, data),
            ByteBufCodecs.stringUtf8(2 * 1024 * 1024));

    public static void register() {
        // The ids used here are the names the menu types are looked up by in the registry.
        Registry.register(BuiltInRegistries.MENU,
                Identifier.fromNamespaceAndPath("avecoins", "sell_box"), SELL_BOX);
        Registry.register(BuiltInRegistries.MENU,
                Identifier.fromNamespaceAndPath("avecoins", "wallet"), WALLET);
    }

    private ModMenus() {}
}
