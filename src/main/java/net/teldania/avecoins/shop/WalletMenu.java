/*
 * A storage menu whose slots accept only stacks that WalletService.isCurrency approves. When a
 * server player closes it, the container goes to WalletService.saveContainer, and a failed save is
 * logged and reported to that player.
 */
package net.teldania.avecoins.shop;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.teldania.avecoins.AvecoinsMod;
import net.teldania.avecoins.message.ModMessages;

/** Only currency goes in; the server saves the wallet when it closes. */
public final class WalletMenu extends StorageMenu {
    public WalletMenu(int syncId, Inventory inventory, String data) {
        this(syncId, inventory, new SimpleContainer(STORAGE_SLOTS), parseSnapshot(data));
    }

    public WalletMenu(int id, Inventory inventory, SimpleContainer container, ShopService.ShopSnapshot snapshot) {
        super(ModMenus.WALLET, id, inventory, container, snapshot, WalletService::isCurrency);
    }

    public SimpleContainer walletContainer() {
        return storage;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Unlike the sell box, nothing is handed back here. The contents are left in the container
        // passed to saveContainer.
        if (player instanceof ServerPlayer serverPlayer && !WalletService.saveContainer(serverPlayer, storage)) {
            AvecoinsMod.LOGGER.error("Could not save the AVECOINS wallet of {}", serverPlayer.getScoreboardName());
            ModMessages.send(serverPlayer, "message.avecoins.persistence_error");
        }
    }
}
