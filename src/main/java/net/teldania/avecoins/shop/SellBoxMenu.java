/*
 * A storage menu whose 27 slots accept any stack. One constructor builds an empty container and
 * parses the snapshot from strict JSON text; the other takes both ready-made. When a server player
 * closes it, whatever is still in the box goes back to that player.
 */
package net.teldania.avecoins.shop;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/** Any item may go in; what is left when the box closes goes back to the player. */
public final class SellBoxMenu extends StorageMenu {
    public SellBoxMenu(int syncId, Inventory inventory, String data) {
        this(syncId, inventory, new SimpleContainer(STORAGE_SLOTS), parseSnapshot(data));
    }

    public SellBoxMenu(int id, Inventory inventory, SimpleContainer container, ShopService.ShopSnapshot snapshot) {
        super(ModMenus.SELL_BOX, id, inventory, container, snapshot, stack -> true);
    }

    public Container sellContainer() {
        return storage;
    }

    /**
     * This replaces only the snapshot the menu reports. The container's contents are untouched.
     */
    public void updateSnapshot(ShopService.ShopSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (player instanceof ServerPlayer) {
            // This runs only for a server player. clearContainer returns each leftover stack to
            // the player, dropping what doesn't fit, and empties the box.
            clearContainer(player, storage);
        }
    }
}
