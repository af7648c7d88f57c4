// Stand-in for Minecraft's ServerPlayer: a connected player with an operator level, chat and menus.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private final int operatorLevel;
    /** What the chat showed this player, oldest first. */
    public final List<Component> messages = new ArrayList<>();
    /** Every payload the server sent this player, oldest first. */
    public final List<CustomPacketPayload> received = new ArrayList<>();
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, UUID uuid, String name, int operatorLevel) {
        super(uuid, name, null);
        this.server = server;
        this.operatorLevel = operatorLevel;
    }

    public PermissionSet permissions() { return new PermissionSet(operatorLevel); }

    public HolderLookup.Provider registryAccess() { return HolderLookup.Provider.BUILT_IN; }

    /**
     * Records the message in messages; the game sends it to the client in a packet.
     */
    public void sendSystemMessage(Component message) { messages.add(message); }

    /** Whether the one client of this process plays as this player. */
    public boolean isLocalClient() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && minecraft.player.serverPlayer() == this;
    }

    /**
     * Returns nothing, unlike the game's openMenu, which returns an OptionalInt; here the client
     * menu and its screen are built in this same call instead of after a packet reaches the
     * client.
     */
    public <D> void openMenu(ExtendedMenuProvider<D> provider) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        D data = provider.getScreenOpeningData(this);
        containerMenu = menu;
        if (isLocalClient()) {
            @SuppressWarnings("unchecked")
            ExtendedMenuType<?, D> type = (ExtendedMenuType<?, D>) menu.getType();
            AbstractContainerMenu clientMenu = type.createClientMenu(containerCounter, inventory, data);
            menu.clientMenu = clientMenu;
            Minecraft.getInstance().player.containerMenu = clientMenu;
            menu.broadcastChanges();
            Minecraft.getInstance().gui.setScreen(
                    MenuScreens.create(type, clientMenu, inventory, provider.getDisplayName()));
        }
    }

    /** The server side of closing a menu: the menu's removed(), then back to the inventory menu. */
    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    public void closeContainer() {
        doCloseContainer();
        if (isLocalClient()) {
            Minecraft.getInstance().player.containerMenu = Minecraft.getInstance().player.inventoryMenu;
            Minecraft.getInstance().gui.setScreen(null);
        }
    }
}
