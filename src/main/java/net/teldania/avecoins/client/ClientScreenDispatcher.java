/*
 * Turns each server action and its JSON data into a screen change: opening dashboard,
 * configuration and shop screens, refreshing the open screen with new data, or passing a result
 * code to it. The outcome depends on both the action and which screen is currently open, so the
 * same action can replace, rebuild or leave the screen alone. It is called from
 * ClientPayloadRouter on the client thread, and parse errors or missing fields throw back to that
 * caller, which logs them. Unknown actions do nothing.
 */
package net.teldania.avecoins.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.teldania.avecoins.client.gui.AdminShopScreen;
import net.teldania.avecoins.client.gui.CartScreen;
import net.teldania.avecoins.client.gui.CategoryEditorScreen;
import net.teldania.avecoins.client.gui.CraftingConfigScreen;
import net.teldania.avecoins.client.gui.DashboardScreen;
import net.teldania.avecoins.client.gui.DowngradeRecipeScreen;
import net.teldania.avecoins.client.gui.ProductEditorScreen;
import net.teldania.avecoins.client.gui.PurchaseHistoryScreen;
import net.teldania.avecoins.client.gui.PurchaseResultScreen;
import net.teldania.avecoins.client.gui.RecipeEditorScreen;
import net.teldania.avecoins.client.gui.SaleResultScreen;
import net.teldania.avecoins.client.gui.SellBoxScreen;
import net.teldania.avecoins.client.gui.ShopScreen;
import net.teldania.avecoins.client.gui.ShopSettingsScreen;
import net.teldania.avecoins.client.gui.WalletScreen;
import net.teldania.avecoins.config.AtomicJsonStore;
import net.teldania.avecoins.shop.ShopService;

public final class ClientScreenDispatcher {
    private ClientScreenDispatcher() {
    }

    public static void handle(String action, String data) {
        if (action.equals("open_dashboard")) {
            JsonObject snapshot = JsonParser.parseString(data).getAsJsonObject();
            Minecraft.getInstance().gui.setScreen(new DashboardScreen(snapshot));
        } else if (action.equals("open_configuration")) {
            JsonObject snapshot = JsonParser.parseString(data).getAsJsonObject();
            // Both result and target are required; a missing one throws before any screen opens.
            String result = snapshot.get("result").getAsString();
            String target = snapshot.get("target").getAsString();
            // An unknown target opens nothing and leaves the current screen.
            if (target.equals("coins")) {
                Minecraft.getInstance().gui.setScreen(new CraftingConfigScreen(snapshot, CraftingConfigScreen.Mode.COINS, result));
            } else if (target.equals("tickets")) {
                Minecraft.getInstance().gui.setScreen(new CraftingConfigScreen(snapshot, CraftingConfigScreen.Mode.TICKETS, result));
            } else if (target.equals("shop")) {
                Minecraft.getInstance().gui.setScreen(new ShopSettingsScreen(snapshot, result));
            }
        } else if (action.equals("operation_result")) {
            // The code goes to whichever listed screen is open; only the recipe, downgrade and
            // cart screens also receive success, and with any other screen open the result is
            // dropped.
            JsonObject response = JsonParser.parseString(data).getAsJsonObject();
            String result = response.get("code").getAsString();
            boolean success = response.get("success").getAsBoolean();
            if (Minecraft.getInstance().gui.screen() instanceof DashboardScreen dashboardScreen) {
                dashboardScreen.showResult(result);
            } else if (Minecraft.getInstance().gui.screen() instanceof CraftingConfigScreen craftingScreen) {
                craftingScreen.showResult(result);
            } else if (Minecraft.getInstance().gui.screen() instanceof ShopSettingsScreen settingsScreen) {
                settingsScreen.showResult(result);
            } else if (Minecraft.getInstance().gui.screen() instanceof RecipeEditorScreen recipeEditorScreen) {
                recipeEditorScreen.showResult(result, success);
            } else if (Minecraft.getInstance().gui.screen() instanceof DowngradeRecipeScreen downgradeRecipeScreen) {
                downgradeRecipeScreen.showResult(result, success);
            } else if (Minecraft.getInstance().gui.screen() instanceof CartScreen cartScreen) {
                cartScreen.showResult(result, success);
            }
        } else if (action.equals("open_shop")) {
            // Shop payloads are read with AtomicJsonStore's Gson straight into a ShopSnapshot
            // instead of a raw JsonObject.
            ShopService.ShopSnapshot snapshot = AtomicJsonStore.gson().fromJson(data, ShopService.ShopSnapshot.class);
            Minecraft.getInstance().gui.setScreen(new ShopScreen(snapshot));
        } else if (action.equals("open_shop_admin")) {
            ShopService.ShopSnapshot snapshot = AtomicJsonStore.gson().fromJson(data, ShopService.ShopSnapshot.class);
            // A fresh admin view starts with an empty result message.
            Minecraft.getInstance().gui.setScreen(new AdminShopScreen(snapshot, ""));
        } else if (action.equals("open_shop_history")) {
            ShopService.ShopSnapshot snapshot = AtomicJsonStore.gson().fromJson(data, ShopService.ShopSnapshot.class);
            // An open history screen is swapped for its refreshed copy instead of a new one.
            if (Minecraft.getInstance().gui.screen() instanceof PurchaseHistoryScreen historyScreen) {
                Minecraft.getInstance().gui.setScreen(historyScreen.refreshed(snapshot));
            } else {
                Minecraft.getInstance().gui.setScreen(new PurchaseHistoryScreen(snapshot));
            }
        } else if (action.equals("shop_sync")) {
            JsonObject response = JsonParser.parseString(data).getAsJsonObject();
            // The snapshot is nested under snapshot and deserialized from that JSON element, next
            // to a result code string.
            ShopService.ShopSnapshot snapshot = AtomicJsonStore.gson().fromJson(response.get("snapshot"), ShopService.ShopSnapshot.class);
            String result = response.get("result").getAsString();
            // Each known shop screen supplies its own replacement from the new snapshot and
            // result; the two editors use refreshedParent.
            if (Minecraft.getInstance().gui.screen() instanceof CartScreen cartScreen) {
                Minecraft.getInstance().gui.setScreen(cartScreen.refreshed(snapshot, result));
            } else if (Minecraft.getInstance().gui.screen() instanceof AdminShopScreen adminScreen) {
                // The admin screen is rebuilt with the new snapshot but keeps its selected
                // category and both page numbers.
                Minecraft.getInstance().gui.setScreen(new AdminShopScreen(snapshot, result, adminScreen.selectedCategoryId(), adminScreen.categoryPage(), adminScreen.productPage()));
            } else if (Minecraft.getInstance().gui.screen() instanceof CategoryEditorScreen categoryEditor) {
                Minecraft.getInstance().gui.setScreen(categoryEditor.refreshedParent(snapshot, result));
            } else if (Minecraft.getInstance().gui.screen() instanceof ProductEditorScreen productEditor) {
                Minecraft.getInstance().gui.setScreen(productEditor.refreshedParent(snapshot, result));
            } else if (Minecraft.getInstance().gui.screen() instanceof ShopScreen shopScreen) {
                Minecraft.getInstance().gui.setScreen(shopScreen.refreshed(snapshot));
            } else {
                // With any other screen, or none, open, a sync opens the plain shop.
                Minecraft.getInstance().gui.setScreen(new ShopScreen(snapshot));
            }
        } else if (action.equals("purchase_result")) {
            JsonObject response = JsonParser.parseString(data).getAsJsonObject();
            ShopService.ShopSnapshot snapshot = AtomicJsonStore.gson().fromJson(response.get("snapshot"), ShopService.ShopSnapshot.class);
            boolean success = response.get("success").getAsBoolean();
            String code = response.get("code").getAsString();
            // A purchase made from the cart is answered inside the cart; otherwise a standalone
            // result screen opens.
            if (Minecraft.getInstance().gui.screen() instanceof CartScreen cartScreen) {
                Minecraft.getInstance().gui.setScreen(cartScreen.purchaseResult(success, code, snapshot));
            } else {
                Minecraft.getInstance().gui.setScreen(new PurchaseResultScreen(success, code, snapshot));
            }
        } else if (action.equals("sale_result")) {
            JsonObject response = JsonParser.parseString(data).getAsJsonObject();
            ShopService.ShopSnapshot snapshot = AtomicJsonStore.gson().fromJson(response.get("snapshot"), ShopService.ShopSnapshot.class);
            boolean success = response.get("success").getAsBoolean();
            String code = response.get("code").getAsString();
            if (Minecraft.getInstance().gui.screen() instanceof SellBoxScreen sellBoxScreen) {
                // On success the container is closed first so the sell box menu ends before the
                // result screen replaces it; on failure the sell box stays open and gets the
                // snapshot and code through applyResult.
                if (success) {
                    if (Minecraft.getInstance().player != null) {
                        Minecraft.getInstance().player.closeContainer();
                    }
                    Minecraft.getInstance().gui.setScreen(new SaleResultScreen(code, snapshot));
                } else {
                    sellBoxScreen.applyResult(snapshot, code);
                }
            } else if (success) {
                Minecraft.getInstance().gui.setScreen(new SaleResultScreen(code, snapshot));
            }
        } else if (action.equals("shop_state")) {
            boolean enabled = JsonParser.parseString(data).getAsJsonObject().get("enabled").getAsBoolean();
            // Resizing re-runs the inventory's init, which fires the after-init hook again so the
            // shop tab is added or left out according to the flag ClientPayloadRouter has just
            // stored.
            if (Minecraft.getInstance().gui.screen() instanceof InventoryScreen inventoryScreen) {
                inventoryScreen.resize(inventoryScreen.width, inventoryScreen.height);
            }
            // When the shop is turned off, an open shop, cart, admin, history, wallet, sell box or
            // sale result screen is closed; other screens stay.
            if (!enabled && (Minecraft.getInstance().gui.screen() instanceof ShopScreen
                    || Minecraft.getInstance().gui.screen() instanceof CartScreen
                    || Minecraft.getInstance().gui.screen() instanceof AdminShopScreen
                    || Minecraft.getInstance().gui.screen() instanceof PurchaseHistoryScreen
                    || Minecraft.getInstance().gui.screen() instanceof WalletScreen
                    || Minecraft.getInstance().gui.screen() instanceof SellBoxScreen
                    || Minecraft.getInstance().gui.screen() instanceof SaleResultScreen)) {
                Minecraft.getInstance().gui.setScreen(null);
            }
        }
    }
}
