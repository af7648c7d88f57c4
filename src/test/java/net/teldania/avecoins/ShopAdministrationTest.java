/*
 * Drives the admin shop screens through the client as a level-4 administrator. It covers
 * validation messages in the category and product editors, reordering, editing, deleting, buying a
 * product, the paged history, and server-side catalogue rules for raw requests. Before the game
 * starts, boot writes a legacy shop.json with 1001 history records, so a later test can check what
 * the migration at start kept. All tests share one admin player and one game folder, so files
 * saved by one test remain for the others. Each test opens the admin screen afresh, and the
 * helpers find widgets by their label or by rendered text.
 */
package net.teldania.avecoins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.StringJoiner;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnWidget;
import net.minecraft.server.level.ServerPlayer;
import net.teldania.avecoins.client.gui.AdminShopScreen;
import net.teldania.avecoins.client.gui.PurchaseHistoryScreen;
import net.teldania.avecoins.client.gui.ShopScreen;
import net.teldania.avecoins.network.ClientboundAvecoinsPayload;
import standin.Client;
import standin.Game;
import standin.LuckPerms;

/** Shop administration as an administrator does it, on a world whose old shop.json holds 1001 records. */
class ShopAdministrationTest {
    /**
     * config/avecoins inside the temporary game folder; tests read the saved JSON files from here.
     */
    private static Path config;
    private static ServerPlayer admin;

    @BeforeAll
    static void bootWithAnOldShopFile() throws IOException {
        Path folder = Files.createTempDirectory("avecoins-game");
        config = folder.resolve("config/avecoins");
        StringJoiner records = new StringJoiner(",");
        // Every fifth record failed with insufficient_funds and every third is a SALE. For
        // example, index 15 is a failed sale and index 1001 a completed purchase. Each record is
        // 2× Bread for 6 gold coins.
        for (int index = 1; index <= 1001; index++) {
            records.add("{\"playerName\":\"Buyer" + index + "\",\"success\":" + (index % 5 != 0)
                    + ",\"reason\":\"" + (index % 5 != 0 ? "completed" : "insufficient_funds") + "\",\"type\":\""
                    + (index % 3 == 0 ? "SALE" : "PURCHASE") + "\",\"lines\":[{\"productName\":\"Bread\",\"quantity\":2,"
                    + "\"lineTotal\":6}],\"totals\":{\"avecoins:goldcoin\":6}}");
        }
        Files.createDirectories(config);
        // Written before Game.boot, so the migration at start finds it.
        Files.writeString(config.resolve("shop.json"), "{\"revision\":4,\"history\":[" + records + "]}");
        Game.boot(folder);
        Game.startServer();
        admin = Game.join("Admin", 4);
    }

    @Test
    void adminButtonOpensTheAdminScreenForAdministratorsOnly() {
        // Level 4 alone reaches the admin screen while LuckPerms is absent.
        openAdmin();
        assertInstanceOf(AdminShopScreen.class, Client.screen());

        // With LuckPerms installed and only avecoins.shop.use granted, level 4 no longer counts.
        // The shop shows a single text-less widget, the wallet's, so no admin button is drawn.
        LuckPerms luckPerms = LuckPerms.install().grant(admin.getUUID(), "avecoins.shop.use");
        try {
            openShop();
            assertEquals(1, Client.render().widgets().stream()
                    .filter(drawn -> drawn.widget().getMessage().getString().isEmpty()).count()); // the wallet's only
            // A direct admin request is still answered with permission_denied, and the shop screen
            // stays open.
            TestGame.send("request_shop_admin", "{}");
            ClientboundAvecoinsPayload answer = (ClientboundAvecoinsPayload) admin.received.getLast();
            assertEquals("operation_result", answer.action());
            assertTrue(answer.data().contains("permission_denied"), answer.data());
            assertInstanceOf(ShopScreen.class, Client.screen());

            luckPerms.grant(admin.getUUID(), "avecoins.shop.manage");
            openAdmin();
            assertInstanceOf(AdminShopScreen.class, Client.screen());
        } finally {
            LuckPerms.uninstall();
        }
    }

    @Test
    void categoriesAreCheckedSavedReorderedEditedAndDeleted() throws IOException {
        openAdmin();
        // The ID is checked first, then the name, then the icon item. Field 0 is the ID, 1 the
        // name and 3 the icon item.
        TestGame.click("+ New category");
        TestGame.click("Save");
        assertTrue(shows("The ID may only use a-z"));
        TestGame.fill(0, "tools");
        TestGame.click("Save");
        assertTrue(shows("Enter a name."));
        TestGame.fill(1, "Tools");
        TestGame.fill(3, "minecraft:nothing");
        TestGame.click("Save");
        assertTrue(shows("Unknown item ID."));
        TestGame.fill(3, "ches");
        // Typing the partial ID "ches" draws suggestions; clicking 2 px inside the drawn text
        // picks minecraft:chest.
        DrawnText suggestion = Client.render().texts().stream()
                .filter(text -> text.text().equals("minecraft:chest")).findFirst().orElseThrow();
        Client.clickAt(suggestion.x() + 2, suggestion.y() + 2, Client.PRIMARY);
        TestGame.click("Save");
        assertTrue(shows("Category saved."));
        // The save reaches categories.json immediately.
        assertTrue(Files.readString(config.resolve("shop/categories.json")).contains("minecraft:chest"));

        hold("bread", "Lunch");
        TestGame.click("+ New category");
        TestGame.fill(0, "food");
        TestGame.fill(1, "Food");
        // Fills the icon from the held bread named Lunch.
        TestGame.click("Use held item");
        assertTrue(shows("minecraft:bread"));
        TestGame.click("Save");
        // Both ↓ and ↑ act on the first row that carries them. After Tools moves down, Food is
        // first, so its ↑ is refused.
        TestGame.click("↓"); // Tools' row
        String moved = Client.screenText();
        assertTrue(moved.contains("Order updated.") && moved.indexOf("Food") < moved.indexOf("Tools"), moved);
        TestGame.click("↑"); // Food's, now the first
        assertTrue(shows("It cannot move any further."));

        TestGame.click("Edit"); // the selected category: Tools
        TestGame.fill(1, "Tools and Gear");
        TestGame.click("Save");
        assertTrue(shows("Tools and Gear"));
        // Deleting asks for confirmation first; after Confirm, categories.json no longer holds the
        // tools ID.
        TestGame.click("Delete");
        assertTrue(shows("Delete the category"));
        TestGame.click("Confirm");
        assertTrue(shows("Category deleted."));
        assertFalse(Files.readString(config.resolve("shop/categories.json")).contains("tools"));
    }

    @Test
    void productsAreCheckedSavedSoldReorderedAndDeleted() throws IOException {
        openAdmin();
        TestGame.click("+ New category");
        TestGame.fill(0, "goods");
        TestGame.fill(1, "Goods");
        TestGame.click("Save");
        TestGame.click("Goods");
        // Product fields: 0 ID, 1 name, 2 item, 3 category, 4 count delivered per purchase, 5
        // stock, 6 currency, 7 price, 8 selling price.
        hold("apple", "Shiny Apple");
        TestGame.click("+ New product");
        TestGame.fill(0, "shiny");
        TestGame.fill(1, "Shiny Apple");
        TestGame.fill(2, "appl");
        assertTrue(shows("minecraft:apple")); // the suggestion
        TestGame.click("Use held item");
        TestGame.fill(6, "minecraft:apple");
        TestGame.click("Save");
        assertTrue(shows("The currency must be an AVECOINS coin or ticket."));
        // Only after key 258 is the partial currency ID accepted, as the later "Product saved."
        // shows.
        TestGame.fill(6, "avecoins:goldc");
        Client.key(258);
        TestGame.fill(4, "2");
        TestGame.fill(5, "10");
        TestGame.fill(7, "10");
        // The first "Disabled" is the discount, set to 5%. After that click, the first remaining
        // "Disabled" is selling, whose price goes in field 8.
        TestGame.click("Disabled"); // discount 5 %
        TestGame.click("5%");
        TestGame.click("Disabled"); // allow selling
        TestGame.fill(8, "4");
        TestGame.click("Save");
        assertTrue(shows("Product saved."));
        String products = Files.readString(config.resolve("shop/products.json"));
        // The held item's name appears inside an escaped string. The discount takes 10 to 9.5, and
        // the file must hold 9.
        assertTrue(products.contains("Shiny Apple\\\"") && products.contains("\"discountPrice\": 9")
                && products.contains("\"sellingPrice\": 4"), products);

        // The same held item as a second sellable product is refused.
        TestGame.send("save_product", "{\"id\":\"second\",\"categoryId\":\"goods\",\"itemId\":\"minecraft:apple\","
                + "\"itemData\":\"held\",\"price\":3,\"sellEnabled\":true}"); // the held Shiny Apple again
        assertTrue(shows("More than one sellable product uses the same item."));

        TestGame.click("+ New product");
        TestGame.fill(0, "bread");
        TestGame.fill(1, "Plain Bread");
        TestGame.fill(2, "minecraft:bread");
        // An unknown category name is refused; the partial "Goo" followed by key 258 is then
        // accepted as Goods.
        TestGame.fill(3, "Nowhere");
        TestGame.fill(4, "1");
        // Stock -1 is accepted here, while the raw request with -2 further down is refused.
        TestGame.fill(5, "-1");
        TestGame.fill(6, "avecoins:goldcoin");
        TestGame.fill(7, "3");
        TestGame.click("Enabled");
        TestGame.click("Save");
        assertTrue(shows("Choose an existing category."));
        TestGame.fill(3, "Goo");
        Client.key(258);
        TestGame.click("Save");
        // The second-to-last ↓ is Shiny Apple's. After the move Plain Bread lists first, and the
        // last Edit belongs to Shiny Apple.
        clickNth("↓", -2); // Shiny Apple's row
        String listed = Client.screenText();
        assertTrue(listed.indexOf("Plain Bread") < listed.indexOf("Shiny Apple") && listed.contains("Disabled"), listed);
        clickNth("Edit", -1); // Shiny Apple's
        assertTrue(shows("EDIT PRODUCT") && shows("10%"));
        TestGame.fill(7, "12");
        TestGame.click("Save");
        assertTrue(Files.readString(config.resolve("shop/products.json")).contains("\"price\": 12"));
        // This Delete is the category's, refused while it still holds products.
        TestGame.click("Delete");
        TestGame.click("Confirm");
        assertTrue(shows("Remove all products from this category first."));

        // Buying one Shiny Apple delivers count 2. The delivered items stack onto the held one,
        // giving 3.
        TestGame.command(admin, "/give avecoins:goldcoin 20");
        TestGame.click("< Back");
        TestGame.click("Shiny Apple");
        TestGame.click("Cart (1)");
        TestGame.click("Confirm purchase");
        assertTrue(shows("Purchase complete."));
        assertEquals(3, admin.getMainHandItem().getCount()); // the two delivered join the held Shiny Apple

        // Each product goes through × and Confirm before the then empty category is deleted.
        openAdmin();
        TestGame.click("Goods");
        clickNth("×", -1);
        TestGame.click("Confirm");
        assertTrue(shows("Product deleted."));
        clickNth("×", -1);
        TestGame.click("Confirm");
        TestGame.click("Delete");
        TestGame.click("Confirm");
        assertTrue(shows("Category deleted."));
    }

    @Test
    void historyShowsPurchasesAndSalesNewestFirstTwentyAPage() {
        openAdmin();
        TestGame.click("History");
        assertInstanceOf(PurchaseHistoryScreen.class, Client.screen());
        String first = Client.screenText();
        // Only the newest 1000 records survive the migration, so 20 a page makes 50 pages, not 51.
        assertTrue(first.contains("Page 1 of 50") && first.contains("2× Bread = 6 Gold Coin"), first);
        assertTrue(first.indexOf("Buyer1001") < first.indexOf("Buyer1000") && first.contains("Sale")
                && first.contains("Purchase") && first.contains("Completed"), first);
        // Each record shows one timestamp line, so 20 such lines means 20 records on the page.
        assertEquals(20, first.lines().filter(line -> line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d")).count());
        assertFalse(Client.isActive("< Previous"));
        // Hovering a shortened failure reason shows it in full.
        DrawnText failed = Client.render().texts().stream()
                .filter(text -> text.text().startsWith("You do not have")).findFirst().orElseThrow();
        Client.hover(failed.x() + 4, failed.y() + 4);
        assertTrue(shows("You do not have enough coins."));

        TestGame.click("Next >");
        String second = Client.screenText();
        assertTrue(second.contains("Page 2 of 50") && !second.contains("Buyer1001"), second);
        TestGame.click("< Previous");
        assertTrue(shows("Buyer1001"));
        TestGame.click("< Back");
        assertInstanceOf(AdminShopScreen.class, Client.screen());
    }

    @Test
    void oldShopFileWasMigratedAtStartKeepingTheNewestThousandRecords() throws IOException {
        // After migration, neither the old file nor a journal remains.
        assertFalse(Files.exists(config.resolve("shop.json")));
        assertFalse(Files.exists(config.resolve("shop/.transaction.json")));
        String history = Files.readString(config.resolve("shop/history.json"));
        // The quotes keep "Buyer1" from matching Buyer10 and the like: the oldest record was
        // dropped and the newest kept.
        assertTrue(history.contains("\"Buyer1001\"") && !history.contains("\"Buyer1\""));
    }

    @Test
    void catalogueRulesRefuseWhatTheEditorsWouldNotSend() throws IOException {
        openAdmin();
        // An ID with capitals and a space only gets the generic save failure.
        TestGame.send("save_category", "{\"id\":\"Bad Id\",\"name\":\"Bad\"}");
        assertTrue(shows("Could not read or save the data."));
        TestGame.send("save_category", "{\"id\":\"rules\",\"name\":\"Rules\"}");
        // Against a price of 5, the refused extras are: a discount equal to the price, a selling
        // price above the price, a selling price above the discounted 4, a non-coin currency, and
        // stock -2.
        for (String wrong : List.of("\"discountPrice\":5", "\"sellEnabled\":true,\"sellingPrice\":6",
                "\"discountPrice\":4,\"sellEnabled\":true,\"sellingPrice\":5",
                "\"currencyId\":\"minecraft:apple\"", "\"stock\":-2")) {
            TestGame.send("save_product", "{\"id\":\"rule\",\"categoryId\":\"rules\",\"name\":\"Rule\","
                    + "\"itemId\":\"minecraft:bread\",\"price\":5," + wrong + "}");
            assertTrue(shows("Could not read or save the data."), wrong);
        }
        // None of the refused attempts reached products.json.
        assertFalse(Files.readString(config.resolve("shop/products.json")).contains("\"rule\""));
        TestGame.send("delete_category", "{\"id\":\"rules\"}");
        assertTrue(shows("Category deleted."));
    }

    private static void openShop() {
        // The shop is reached through the inventory's "Open shop" button.
        Client.openInventory();
        TestGame.click("Open shop");
    }

    private static void openAdmin() {
        openShop();
        TestGame.click(""); // the admin button: an icon without text, left of the wallet's
    }

    /**
     * Matches anywhere in the whole screen text, so a partial message is enough.
     */
    private static boolean shows(String text) {
        return Client.screenText().contains(text);
    }

    /** Gives the player a named item and takes it in hand. */
    private static void hold(String item, String name) {
        TestGame.command(admin, "/give " + item + " 1 " + name);
        // Scans hotbar slots 0 to 8. When several slots match the name, the last one is selected;
        // when none does, the selection stays as it was.
        for (int slot = 0; slot < 9; slot++) {
            if (admin.getInventory().getItem(slot).getHoverName().getString().equals(name)) admin.getInventory().setSelectedSlot(slot);
        }
    }

    /** Clicks the n-th widget showing the label (negative: counted from the last). */
    private static void clickNth(String label, int index) {
        List<DrawnWidget> found = Client.render().widgets().stream()
                .filter(widget -> widget.widget().getMessage().getString().equals(label)).toList();
        // -1 picks the last match and -2 the one before it; an index out of range throws. The
        // click lands 2 px inside the widget's top-left corner.
        DrawnWidget drawn = found.get(index < 0 ? found.size() + index : index);
        TestGame.pause(60);
        Client.clickAt(drawn.rectangle().x() + 2, drawn.rectangle().y() + 2, Client.PRIMARY);
    }
}
