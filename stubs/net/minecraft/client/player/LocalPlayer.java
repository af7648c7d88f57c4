// Stand-in for Minecraft's LocalPlayer: the client's view of its ServerPlayer (same inventory).
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final ServerPlayer serverPlayer;

    public LocalPlayer(ServerPlayer serverPlayer) {
        super(serverPlayer.getUUID(), serverPlayer.getScoreboardName(), serverPlayer.getInventory());
        this.serverPlayer = serverPlayer;
    }

    /** Stand-in link to the integrated server's player (what the connection reaches). */
    public ServerPlayer serverPlayer() { return serverPlayer; }

    public PlayerSkin getSkin() { return new PlayerSkin(getUUID()); }

    /** Closes the open menu on the server, then the screen. */
    public void closeContainer() {
        serverPlayer.doCloseContainer();
        containerMenu = inventoryMenu;
        Minecraft.getInstance().gui.setScreen(null);
    }
}
