/*
 * Exercises the player-facing shop. It covers the inventory shop tab following the shop state,
 * browsing categories with paging and search, cart edits from cards and from the cart screen, and
 * checkout paying from the inventory, then the wallet, with change. It also covers cart and
 * checkout refusals and CoinPaymentPlanner called directly with default rates. openShop builds the
 * catalogue once through save_category and save_product requests, then its player leaves. Each
 * test joins its own player into the static field, and leave removes it after the test. Stock
 * bought in one test stays bought for the tests after it.
 */
package net.teldania.avecoins;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.teldania.avecoins.client.gui.CartScreen;
import net.teldania.avecoins.client.gui.PurchaseResultScreen;
import net.teldania.avecoins.client.gui.ShopScreen;
import net.teldania.avecoins.network.ClientboundAvecoinsPayload;
import net.teldania.avecoins.network.ServerboundAvecoinsPayload;
import net.teldania.avecoins.shop.CoinExchangeRates;
import net.teldania.avecoins.shop.CoinPaymentPlanner;
import net.teldania.avecoins.shop.WalletService;
import standin.Client;
import standin.Game;

class ShopTest {
    /**
     * The current player, replaced by each test and used by count and the refusal checks.
     */
    static ServerPlayer player;

    @BeforeAll
    static void openShop() {
        TestGame.boot();
        player = Game.join("Owner", 4);
        // 11 categories in all: food, bulk and aisle1 to aisle9; Aisle 9 spills onto a second
        // category page.
        category("food", "Food");
        category("bulk", "Bulk");
        for (int index = 1; index <= 9; index++) category("aisle" + index, "Aisle " + index);
        // Red Apple costs 3 with unlimited stock; Fresh Bread gives 4 for 10, discounted to 8,
        // with 5 in stock. Old Stone has no stock, Hidden Paper is disabled, and Gem costs 2 in
        // gold coins with 3 in stock.
        product("apple", "food", "Red Apple", "minecraft:apple", ",\"price\":3");
        product("bread", "food", "Fresh Bread", "minecraft:bread", ",\"itemCount\":4,\"price\":10,\"discountPrice\":8,\"stock\":5");
        product("rock", "food", "Old Stone", "minecraft:stone", ",\"stock\":0");
        product("paper", "food", "Hidden Paper", "minecraft:paper", ",\"enabled\":false");
        product("gem", "food", "Gem", "minecraft:diamond", ",\"price\":2,\"currencyId\":\"avecoins:goldcoin\",\"stock\":3");
        product("loaf", "aisle1", "Loaf", "minecraft:bread", ",\"itemCount\":4,\"price\":8,\"stock\":5");
        product("carrots", "aisle2", "Carrots", "minecraft:carrot", ",\"price\":3,\"stock\":2");
        // 65 bulk products at 12 a page make 6 pages: five full pages and one of 5.
        for (int index = 1; index <= 65; index++) product("bulk" + index, "bulk", "Bulk " + index, "minecraft:dirt", "");
        Game.leave(player);
    }

    @AfterEach
    void leave() {
        // Without this, players from earlier tests would stay online and receive payloads.
        Game.leave(player);
    }


    /**
     * Values are spliced into the JSON as they are, so IDs and names must hold no quotes or
     * backslashes.
     */
    static void category(String id, String name) {
        TestGame.send("save_category", "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"iconItem\":\"minecraft:apple\"}");
    }

    /**
     * rest must begin with a comma when not empty; an empty rest leaves all other fields at their
     * defaults.
     */
    static void product(String id, String category, String name, String item, String rest) {
        TestGame.send("save_product", "{\"id\":\"" + id + "\",\"categoryId\":\"" + category + "\",\"name\":\"" + name
                + "\",\"itemId\":\"" + item + "\"" + rest + "}");
    }

    /** Clicks the last drawn widget with that label at a point of it (a product card is 152 x 88). */
    static void clickAt(String label, int x, int y) {
        // reduce keeps the last matching widget, and orElseThrow fails when none is drawn. x and y
        // are offsets from its top-left corner, so on a 152 × 88 card (142, 10) is near the top
        // right and (50, 75) and (100, 75) lie along the bottom.
        ScreenRectangle widget = Client.render().widgets().stream()
                .filter(drawn -> drawn.widget().getMessage().getString().equals(label))
                .reduce((first, second) -> second).orElseThrow().rectangle();
        TestGame.pause(60);
        Client.clickAt(widget.x() + x, widget.y() + y, Client.PRIMARY);
    }

    static long cards() {
        // Every drawn widget 88 pixels high counts as a product card.
        return Client.render().widgets().stream().filter(drawn -> drawn.rectangle().height() == 88).count();
    }

    static long count(String item) {
        // Sums stack counts over the non-equipment inventory, matching items by their registry ID
        // text.
        return player.getInventory().getNonEquipmentItems().stream()
                .filter(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(item))
                .mapToLong(stack -> stack.getCount()).sum();
    }

    static void openShopAs(String name, int operatorLevel) {
        player = Game.join(name, operatorLevel);
        TestGame.send("request_shop", "{}");
        // request_shop must answer by opening the shop at once.
        assertInstanceOf(ShopScreen.class, Client.screen());
    }

    @Test
    void shopTabFollowsTheShopStateAndOpensTheShop() {
        player = Game.join("Tabby", 0);
        ServerPlayer admin = Game.join("Admin", 4);
        // The first payload a player receives on joining is the shop state.
        ClientboundAvecoinsPayload state = (ClientboundAvecoinsPayload) player.received.getFirst();
        assertEquals("shop_state {\"enabled\":true}", state.action() + " " + state.data());
        Client.openInventory();
        assertTrue(TestGame.click("Open shop"));
        assertInstanceOf(ShopScreen.class, Client.screen());

        // Disabling the shop closes the open shop screen and makes the tab unclickable; after "{}"
        // the shop opens again.
        admin(admin, "save_general", "{\"shopEnabled\":false}");
        assertNull(Client.screen());
        Client.openInventory();
        assertFalse(TestGame.click("Open shop"));
        admin(admin, "save_general", "{}");
        assertTrue(TestGame.click("Open shop"));
        assertInstanceOf(ShopScreen.class, Client.screen());
        Game.leave(admin);
    }

    /** Another administrator, who has no client here, sends what the admin screens send. */
    static void admin(ServerPlayer admin, String action, String json) {
        TestGame.pause(60);
        // Hands the payload straight to the server as if the admin had sent it, after the same 60
        // ms gap as other requests.
        ServerPlayNetworking.receive(admin, new ServerboundAvecoinsPayload(action, json));
    }

    @Test
    void browsingListsCategoriesSearchesAndPagesProducts() {
        openShopAs("Browser", 4);
        String text = Client.screenText();
        // The first category page holds All, Food, Bulk and Aisle 1 to 8; Aisle 9 is alone on page
        // 2.
        assertTrue(text.contains("   All\n   Food\n   Bulk\n   Aisle 1") && text.contains("Aisle 8"), text);
        assertFalse(text.contains("Aisle 9"), text);
        assertTrue(TestGame.click("›"));
        assertTrue(Client.screenText().contains("   Aisle 9\n") && Client.screenText().contains("Page 2 / 2"));
        assertTrue(TestGame.click("‹") && TestGame.click("Food"));
        text = Client.screenText();
        // Sold-out and disabled products still get cards, so Food shows 5. Bread's 20% is (10 − 8)
        // / 10.
        assertEquals(5, cards(), text);
        assertTrue(text.contains("Red Apple\n3\nUnlimited stock\nFresh Bread\n10  →  8\nIn stock: 5x\n4x\n20%\n"
                + "Old Stone\nSold out\nHidden Paper\nUnavailable\nGem\n2\nIn stock: 3x"), text);
        assertTrue(Client.render().items().stream().anyMatch(item -> item.stack().getItem() == Items.APPLE));

        assertTrue(TestGame.click("Bulk"));
        assertEquals(12, cards());
        assertTrue(Client.screenText().contains("Bulk 12\n") && Client.screenText().contains("Page 1 / 6"));
        // The last "›" drawn is the product pager's, as the category pager draws its own first;
        // page 2 starts at Bulk 13.
        clickAt("›", 18, 9);
        assertEquals(12, cards());
        assertTrue(Client.screenText().contains("Bulk 13\n") && Client.screenText().contains("Page 2 / 6"));

        assertTrue(TestGame.click("All") && TestGame.click("Search..."));
        // "fre" matches only Fresh Bread's name. After key 259 three times, "minecraft:pap"
        // matches by item ID, and the disabled Hidden Paper is still found.
        Client.type("fre");
        assertEquals(1, cards());
        assertTrue(Client.screenText().contains("Fresh Bread"));
        for (int index = 0; index < 3; index++) Client.key(259);
        Client.type("minecraft:pap");
        assertEquals(1, cards());
        assertTrue(Client.screenText().contains("Hidden Paper"));
    }

    @Test
    void cartChangesLinesFromCardsAndTheCartScreen() {
        openShopAs("Carter", 0);
        TestGame.command(player, "/give avecoins:ironcoin 1");
        assertTrue(TestGame.click("Red Apple"));
        assertTrue(Client.isActive("Cart (1)"));
        // A plain click adds 1, and a click with key 340 held adds 64, giving 65.
        Client.hold(340, true);
        assertTrue(TestGame.click("Red Apple"));
        Client.hold(340, false);
        assertTrue(Client.isActive("Cart (65)"));
        // Clicks near the bottom at 50 and 100 change the quantity by one each way; the top-right
        // corner at 142 clears the line to 0.
        clickAt("Red Apple", 50, 75);
        assertTrue(Client.isActive("Cart (64)"));
        clickAt("Red Apple", 100, 75);
        assertTrue(Client.isActive("Cart (65)"));
        clickAt("Red Apple", 142, 10);
        assertTrue(Client.isActive("Cart (0)"));

        assertTrue(TestGame.click("Red Apple") && TestGame.click("Gem") && TestGame.click("Cart (2)"));
        String text = Client.screenText();
        // Apple costs 3 copper and Gem 2 gold, and a single iron coin cannot pay both, so Confirm
        // stays inactive.
        assertTrue(text.contains("Total\n2\n3\nYou do not have enough coins."), text);
        assertFalse(Client.isActive("Confirm purchase"));
        assertTrue(TestGame.click("+"));
        assertTrue(Client.screenText().contains("Red Apple\nQuantity: 2\n6\nGem"));
        assertTrue(TestGame.click("−"));
        // The last × drawn is Gem's line. One iron coin is worth 4 copper, so paying 3 leaves
        // change 1.
        clickAt("×", 12, 10);
        text = Client.screenText();
        assertTrue(text.contains("Red Apple\nQuantity: 1\n3\nTotal\n3\nChange\n1\n"), text);
        assertFalse(text.contains("Gem"), text);
        assertTrue(Client.isActive("Confirm purchase"));
    }

    @Test
    void checkoutPaysFromInventoryThenWalletAndDelivers() throws Exception {
        openShopAs("Buyer", 0);
        TestGame.command(player, "/give avecoins:coppercoin 13");
        TestGame.command(player, "/give avecoins:ironcoin 1");
        TestGame.send("request_wallet", "{}");
        Client.hold(340, true);
        // Clicking slot 55 with key 340 held moves the iron coin into the wallet, as the balance
        // check confirms.
        assertTrue(Client.clickSlot(55, Client.PRIMARY));
        Client.hold(340, false);
        Client.key(256);
        assertEquals(Map.of("avecoins:ironcoin", 1L), WalletService.walletBalances(player));

        TestGame.send("request_shop", "{}");
        // Two Loaves at 8 cost 16. The 13 inventory coppers pay first, and the wallet's iron,
        // worth 4, covers the last 3 with change 1.
        assertTrue(TestGame.click("Loaf") && TestGame.click("Loaf") && TestGame.click("Cart (2)"));
        String text = Client.screenText();
        assertTrue(text.contains("Total\n16\nChange\n1\n"), text);
        assertTrue(TestGame.click("Confirm purchase"));
        assertInstanceOf(PurchaseResultScreen.class, Client.screen());
        assertTrue(Client.screenText().contains("PURCHASE COMPLETE\n✓\nPurchase complete. Thank you!"));
        // Each Loaf delivers 4 bread, so two make 8; Loaf stock drops from 5 to 3.
        assertEquals(8, count("minecraft:bread"));
        assertEquals(0, count("avecoins:coppercoin") + count("avecoins:ironcoin"));
        assertEquals(Map.of("avecoins:coppercoin", 1L), WalletService.walletBalances(player));
        // The newest history record is the last one in the array.
        JsonObject record = JsonParser.parseString(Files.readString(Game.gameDir().resolve(
                "config/avecoins/shop/history.json"))).getAsJsonObject().getAsJsonArray("history").asList().getLast().getAsJsonObject();
        assertEquals("Buyer completed {\"avecoins:coppercoin\":13} {\"avecoins:ironcoin\":1} {\"avecoins:coppercoin\":1}",
                record.get("playerName").getAsString() + " " + record.get("reason").getAsString() + " " + record.get("inventoryDebits")
                + " " + record.get("walletDebits") + " " + record.get("walletChange"));

        assertTrue(TestGame.click("Back to shop") && TestGame.click("Aisle 1"));
        assertTrue(Client.screenText().contains("Loaf\n8\nIn stock: 3x\n4x"), Client.screenText());
    }

    @Test
    void cartRefusesPastTheStockAndTheLimitsAndUnavailableProducts() {
        openShopAs("Hoarder", 0);
        assertTrue(TestGame.click("Cart (0)"));
        // Bread has 5 in stock, so 6 is refused; the disabled paper is refused too.
        TestGame.send("cart_quantity", "{\"productId\":\"bread\",\"quantity\":6}");
        assertTrue(Client.screenText().contains("There is not enough stock for a product in your cart."));
        TestGame.send("cart_quantity", "{\"productId\":\"paper\",\"quantity\":1}");
        assertTrue(Client.screenText().contains("A product in your cart is no longer available."));
        // A line takes at most 1024: 1025 is refused and the earlier 1024 is kept.
        TestGame.send("cart_quantity", "{\"productId\":\"apple\",\"quantity\":1024}");
        TestGame.send("cart_quantity", "{\"productId\":\"apple\",\"quantity\":1025}");
        assertTrue(Client.screenText().contains("Quantity: 1024"));
        assertTrue(Client.screenText().contains("Invalid request."));
        // Apple plus 63 bulk lines make 64 lines, and the next is refused; at 5 lines a page, 64
        // lines make 13 pages.
        for (int index = 1; index <= 64; index++) TestGame.send("cart_quantity", "{\"productId\":\"bulk" + index + "\",\"quantity\":1}");
        String text = Client.screenText();
        assertTrue(text.contains("Your cart cannot hold more products.") && text.contains("Page 1 / 13"), text);
    }

    @Test
    void checkoutRefusalsShowTheirMessage() {
        openShopAs("Refused", 0);
        // A second admin without a client, who changes settings during the checkout.
        ServerPlayer clerk = Game.join("Clerk", 4);
        TestGame.send("checkout", "{}");
        assertTrue(Client.screenText().contains("PURCHASE FAILED\n✕\nYour cart is empty."));
        assertTrue(TestGame.click("Close"));
        assertNull(Client.screen());

        // Two iron coins are worth 8 copper against 6 for two carrots. Without automatic
        // conversion they cannot be broken, so checkout fails.
        TestGame.command(player, "/give avecoins:ironcoin 2");
        TestGame.send("request_shop", "{}");
        assertTrue(TestGame.click("Aisle 2") && TestGame.click("Carrots") && TestGame.click("Carrots") && TestGame.click("Cart (2)"));
        admin(clerk, "save_general", "{\"automaticCoinConversion\":false}");
        confirm("You do not have enough coins.");
        admin(clerk, "save_general", "{}");
        assertTrue(TestGame.click("Back to shop") && TestGame.click("Cart (2)"));
        String carrots = "{\"id\":\"carrots\",\"categoryId\":\"aisle2\",\"name\":\"Carrots\",\"itemId\":\"minecraft:carrot\",\"price\":3,\"stock\":";
        // Lowering the stock to 1 below the cart's 2 makes checkout fail; it is set back to 2
        // afterwards.
        admin(clerk, "save_product", carrots + "1}");
        confirm("There is not enough stock");
        admin(clerk, "save_product", carrots + "2}");
        assertTrue(TestGame.click("Back to shop") && TestGame.click("Cart (2)"));
        // 2304 stone is 36 full stacks of 64, enough to leave no room for the carrots.
        TestGame.command(player, "/give stone 2304");
        confirm("There is not enough free space");
        assertTrue(TestGame.click("Back to cart"));
        assertInstanceOf(CartScreen.class, Client.screen());
        // Checking out again right away is refused as too fast. In the end, after all the
        // refusals, nothing was paid or delivered.
        TestGame.send("checkout", "{}");
        assertTrue(Client.screenText().contains("Too fast. Please wait a moment and try again."));
        assertEquals(2, count("avecoins:ironcoin"));
        assertEquals(0, count("minecraft:carrot"));
        Game.leave(clerk);
    }

    static void confirm(String message) {
        TestGame.pause(800);
        assertTrue(TestGame.click("Confirm purchase"));
        assertTrue(Client.screenText().contains("PURCHASE FAILED\n✕\n" + message), Client.screenText());
    }

    @Test
    void paymentTakesTheInventoryBeforeTheWalletAndBreaksLargerCoinsOnlyWhenAllowed() {
        // Default rates are 4 per step: iron is 4 copper, gold 16 and diamond 64. The four maps
        // are inventory debits, wallet debits, inventory change and wallet change.
        String copper = "avecoins:coppercoin", iron = "avecoins:ironcoin", gold = "avecoins:goldcoin", diamond = "avecoins:diamondcoin";
        // For 5 copper, the inventory's 3 copper go first and the wallet's copper covers 2; the
        // iron is left whole.
        var plan = plan(Map.of(copper, 5L), Map.of(copper, 3L, iron, 1L), Map.of(copper, 9L), true);
        assertEquals(List.of(Map.of(copper, 3L), Map.of(copper, 2L), Map.of(), Map.of()), amounts(plan));
        // For 1 copper, the inventory's iron is broken rather than its gold, and the change of 3
        // copper goes back to the inventory.
        plan = plan(Map.of(copper, 1L), Map.of(iron, 1L, gold, 1L), Map.of(iron, 1L), true);
        assertEquals(List.of(Map.of(iron, 1L), Map.of(), Map.of(copper, 3L), Map.of()), amounts(plan));
        // 5 copper paid with a diamond leaves 59 in change, given back as 3 gold, 2 iron and 3
        // copper.
        plan = plan(Map.of(copper, 1L, iron, 1L), Map.of(diamond, 1L), Map.of(), true);
        assertEquals(List.of(Map.of(diamond, 1L), Map.of(), Map.of(gold, 3L, iron, 2L, copper, 3L), Map.of()), amounts(plan));
        // 1 copper comes from the inventory; the wallet's gold, worth 16, pays the other 5, and
        // the change of 11 returns to the wallet as 2 iron and 3 copper.
        plan = plan(Map.of(copper, 6L), Map.of(copper, 1L), Map.of(gold, 1L), true);
        assertEquals(List.of(Map.of(copper, 1L), Map.of(gold, 1L), Map.of(), Map.of(iron, 2L, copper, 3L)), amounts(plan));

        // Without conversion an iron coin cannot pay 1 copper; in the second case 4 + 4 copper
        // falls short of 9.
        assertEquals("insufficient_funds", plan(Map.of(copper, 1L), Map.of(iron, 1L), Map.of(), false).failureReason);
        assertEquals("insufficient_funds", plan(Map.of(copper, 9L), Map.of(iron, 1L), Map.of(iron, 1L), true).failureReason);
        assertEquals("insufficient_funds", plan(Map.of("avecoins:goldticket", 1L), Map.of("avecoins:diamondticket", 1L), Map.of(), true).failureReason);
    }

    static CoinPaymentPlanner.PaymentPlan plan(Map<String, Long> totals, Map<String, Long> inventory, Map<String, Long> wallet, boolean convert) {
        // Always uses the default exchange rates.
        return CoinPaymentPlanner.plan(totals, inventory, wallet, CoinExchangeRates.defaults(), convert);
    }

    static List<Map<String, Long>> amounts(CoinPaymentPlanner.PaymentPlan plan) {
        // Fails with the planner's reason as message before returning the four maps in a fixed
        // order.
        assertTrue(plan.payable, plan.failureReason);
        return List.of(plan.inventoryDebits, plan.walletDebits, plan.inventoryChange, plan.walletChange);
    }
}
