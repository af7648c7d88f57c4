/*
 * Server-side hub for the mod's custom packets: it registers both payload types and the
 * serverbound receiver. Its helpers build JSON from the config, shop and permission services and
 * push it to a player as an action plus a data string. Most helpers end in send, which refuses
 * data over the clientbound limit and tells the player instead. The wallet and sell box instead
 * open a vanilla menu whose opening data is a shop snapshot serialized to JSON.
 */
package net.teldania.avecoins.network;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.teldania.avecoins.AvecoinsMod;
import net.teldania.avecoins.command.ModCommands;
import net.teldania.avecoins.config.AtomicJsonStore;
import net.teldania.avecoins.config.ModConfigManager;
import net.teldania.avecoins.message.ModMessages;
import net.teldania.avecoins.permission.PermissionNodes;
import net.teldania.avecoins.permission.PermissionService;
import net.teldania.avecoins.shop.SellBoxMenu;
import net.teldania.avecoins.shop.ShopService;
import net.teldania.avecoins.shop.WalletMenu;
import net.teldania.avecoins.shop.WalletService;

public final class ModNetworking {
    public static final String PROTOCOL_VERSION = "2.1";
    /**
     * Room for two string length prefixes, each a VarInt of at most five bytes; the clientbound
     * limit is thus 2,097,152 + 64 + 10 = 2,097,226 bytes.
     */
    private static final int STRING_LENGTH_PREFIX_HEADROOM = 10;

    public static void register() {
        // Size limits cover the data, the action string and the string length prefixes
        PayloadTypeRegistry.clientboundPlay().registerLarge(ClientboundAvecoinsPayload.TYPE,
            ClientboundAvecoinsPayload.STREAM_CODEC,
            ClientboundAvecoinsPayload.MAX_DATA_LENGTH + ClientboundAvecoinsPayload.MAX_ACTION_LENGTH + STRING_LENGTH_PREFIX_HEADROOM);
        PayloadTypeRegistry.serverboundPlay().registerLarge(ServerboundAvecoinsPayload.TYPE,
            ServerboundAvecoinsPayload.STREAM_CODEC,
            ServerboundAvecoinsPayload.MAX_DATA_LENGTH + ServerboundAvecoinsPayload.MAX_ACTION_LENGTH + STRING_LENGTH_PREFIX_HEADROOM);
        // Registered after the serverbound type, which Fabric needs to know before a receiver for
        // it can be added.
        ServerPlayNetworking.registerGlobalReceiver(ServerboundAvecoinsPayload.TYPE, ServerPayloadHandler::handle);
    }

    public static void openDashboard(ServerPlayer player, String result) {
        send(player, "open_dashboard", AtomicJsonStore.gson().toJson(dashboardData(player, result)));
    }

    public static void openConfiguration(ServerPlayer player, String target, String result) {
        // Same data as the dashboard, with a target field added and sent under a different action.
        JsonObject data = dashboardData(player, result);
        data.addProperty("target", target);
        send(player, "open_configuration", AtomicJsonStore.gson().toJson(data));
    }

    private static JsonObject dashboardData(ServerPlayer player, String result) {
        JsonObject data = new JsonObject();
        data.add("general", AtomicJsonStore.gson().toJsonTree(ModConfigManager.general()));
        data.add("crafting", AtomicJsonStore.gson().toJsonTree(ModConfigManager.crafting()));
        data.add("recipes", AtomicJsonStore.gson().toJsonTree(ModConfigManager.recipes()));
        data.addProperty("result", result);
        data.addProperty("activeCustomAlias", ModCommands.activeCustomAlias());
        // True when the alias in use differs from the configured customShopCommand.
        data.addProperty("aliasRestartRequired",
            !ModCommands.activeCustomAlias().equals(ModConfigManager.general().customShopCommand));
        // Each permission flag is evaluated for this player when the data is built, and is sent as
        // a boolean.
        data.addProperty("canConfigureCoins", PermissionService.has(player, PermissionNodes.CONFIG_COINS));
        data.addProperty("canConfigureTickets", PermissionService.has(player, PermissionNodes.CONFIG_TICKETS));
        data.addProperty("canConfigureShop", PermissionService.has(player, PermissionNodes.CONFIG_SHOP));
        data.addProperty("canReloadConfig", PermissionService.has(player, PermissionNodes.CONFIG_RELOAD));
        return data;
    }

    public static void openShop(ServerPlayer player, boolean admin, int page) {
        // The admin request only counts if the player is an administrator, and this same result
        // decides the snapshot below.
        boolean administrator = admin && PermissionService.isAdministrator(player);
        // Non-admins get open_shop whatever the page; for an admin, page 3 gives open_shop_history
        // and page -1 gives open_shop_admin.
        String action = !administrator ? "open_shop" :
            page >= 0 ? "open_shop_history" : "open_shop_admin";
        send(player, action, ShopService.snapshotJson(player, administrator, page));
    }

    public static void openWallet(ServerPlayer player) {
        // The snapshot is taken and serialized once, before the menu opens, so the client screen
        // data and the server-side menu both see the same state.
        ShopService.ShopSnapshot snapshot = ShopService.snapshot(player, false, 0);
        String payload = AtomicJsonStore.gson().toJson(snapshot);
        player.openMenu(new ExtendedMenuProvider<String>() {
            @Override public String getScreenOpeningData(ServerPlayer ignored) { return payload; }
            @Override public Component getDisplayName() { return Component.translatable("gui.avecoins.wallet.title"); }
            @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player ignoredPlayer) {
                // Uses the captured player, not the Player argument, to build the wallet
                // container.
                return new WalletMenu(id, inventory, WalletService.createContainer(player), snapshot);
            }
        });
    }

    public static void openSellBox(ServerPlayer player) {
        ShopService.ShopSnapshot snapshot = ShopService.snapshot(player, false, 0);
        String payload = AtomicJsonStore.gson().toJson(snapshot);
        player.openMenu(new ExtendedMenuProvider<String>() {
            @Override public String getScreenOpeningData(ServerPlayer ignored) { return payload; }
            @Override public Component getDisplayName() { return Component.translatable("gui.avecoins.sell_box.title"); }
            @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player ignoredPlayer) {
                // Each opening gets a new, empty 27-slot container.
                return new SellBoxMenu(id, inventory, new SimpleContainer(27), snapshot);
            }
        });
    }

    public static void syncSale(ServerPlayer player, ShopService.OperationResult result) {
        JsonObject data = new JsonObject();
        data.addProperty("success", result.success());
        data.addProperty("code", result.code());
        // Always a non-admin snapshot of page 0, whatever view the player had open.
        data.add("snapshot", AtomicJsonStore.gson().toJsonTree(ShopService.snapshot(player, false, 0)));
        send(player, "sale_result", AtomicJsonStore.gson().toJson(data));
    }

    public static void syncShop(ServerPlayer player, boolean admin, int page, String result) {
        JsonObject data = new JsonObject();
        data.addProperty("result", result);
        // Admin rights are checked again here, just as in openShop.
        data.add("snapshot", AtomicJsonStore.gson().toJsonTree(ShopService.snapshot(player, admin && PermissionService.isAdministrator(player), page)));
        send(player, "shop_sync", AtomicJsonStore.gson().toJson(data));
    }

    public static void send(ServerPlayer player, String action, String data) {
        // Only the data is measured, in UTF-8 bytes; the codec bounds the size of the action.
        int payloadSize = data.getBytes(StandardCharsets.UTF_8).length;
        if (payloadSize > ClientboundAvecoinsPayload.MAX_DATA_LENGTH) {
            AvecoinsMod.LOGGER.error("Refused oversized AVECOINS payload '{}' ({} bytes)", action, payloadSize);
            // Nothing is sent on refusal; the player gets a chat notice instead, and the caller is
            // not told.
            ModMessages.send(player, "message.avecoins.payload_too_large");
            return;
        }
        ServerPlayNetworking.send(player, new ClientboundAvecoinsPayload(action, data));
    }

    public static void broadcastShopState(MinecraftServer server) {
        // The state object is built once and serialized for each player, so every online player
        // gets the same enabled flag.
        JsonObject state = new JsonObject();
        state.addProperty("enabled", ModConfigManager.general().shopEnabled);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            send(player, "shop_state", state.toString());
        }
    }

    private ModNetworking() {}
}
