// Stand-in for Minecraft's InventoryScreen: the player's own inventory menu, 176 x 166.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * Unlike Minecraft's, this screen shows no player model or recipe book button.
 */
public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    static {
        Language.define("container.crafting", "Crafting");
    }

    public InventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.translatable("container.crafting"), 176, 166);
    }
}
