// Stand-in for Minecraft's InventoryMenu: the player's own 36 slots, open when no other menu is.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        // Builds only the 27 main and 9 hotbar slots, so index 0 is the first main slot; the
        // game's inventory menu has 46 slots, with crafting and armour slots first and the offhand
        // last.
        super(null, 0);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, 9 + row * 9 + column, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, 8 + column * 18, 142));
    }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        ItemStack stack = slots.get(index).getItem();
        if (index < 27) moveItemStackTo(stack, 27, 36, false);
        else moveItemStackTo(stack, 0, 27, false);
        return ItemStack.EMPTY;
    }

    @Override public boolean stillValid(Player player) { return true; }
}
