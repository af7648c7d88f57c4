// Stand-in for Fabric API's ExtendedMenuProvider: makes a server menu and the data its client copy opens with.
package net.fabricmc.fabric.api.menu.v1;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface ExtendedMenuProvider<D> {
    D getScreenOpeningData(ServerPlayer player);

    Component getDisplayName();

    AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player);
}
