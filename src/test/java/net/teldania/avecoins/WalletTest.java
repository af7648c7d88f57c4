/*
 * Tests the wallet in one booted game where the shop sells bread for iron coins; both tests share
 * that game folder and Steve, set up once in @BeforeAll, so items given in one test can still be
 * around in the other. The first test puts currency into the wallet, checks what it shows and
 * saves, pays for bread from it, checks the change and takes coins out again; the second checks
 * that an apple is turned away. Each step drives the client as a player would, then checks Steve's
 * server-side inventory and the saved wallets.json.
 */
package net.teldania.avecoins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnItem;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnWidget;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.teldania.avecoins.client.gui.PurchaseResultScreen;
import net.teldania.avecoins.client.gui.WalletScreen;
import standin.Client;
import standin.Game;

class WalletTest {
    /**
     * The folder TestGame.boot made; read() finds the saved wallets under it.
     */
    private static Path game;
    private static ServerPlayer steve;

    /** The shop sells bread for 5 iron coins (a gold coin is worth 4). */
    @BeforeAll
    static void shopSellingBread() {
        game = TestGame.boot();
        steve = Game.join("Steve", 4);
        // TestGame.send waits 60 ms first, so these two requests are not dropped by the server's
        // 50 ms limit.
        TestGame.send("save_category", "{\"id\":\"food\",\"name\":\"Food\",\"iconItem\":\"minecraft:bread\"}");
        TestGame.send("save_product", "{\"id\":\"bread\",\"categoryId\":\"food\",\"name\":\"Bread\",\"itemId\":\"minecraft:bread\","
                + "\"itemCount\":1,\"currencyId\":\"avecoins:ironcoin\",\"price\":5,\"stock\":-1,\"enabled\":true}");
    }

    @Test
    void walletKeepsCurrencyShowsItAndPaysPurchases() throws IOException {
        TestGame.command(steve, "/give avecoins:goldcoin 3");
        TestGame.command(steve, "/give avecoins:diamondticket 1");
        openWalletFromShop();
        // Picks up the gold coins and puts them down in menu slot 0; the ticket below goes in by
        // Shift-click instead (340 is left Shift).
        Client.clickSlot(menuSlot(currency("goldcoin")), Client.PRIMARY);
        Client.clickSlot(0, Client.PRIMARY);
        Client.hold(340, true);
        Client.clickSlot(menuSlot(currency("diamondticket")), Client.PRIMARY);
        Client.hold(340, false);
        String summary = Client.screenText();
        // The wallet lists each currency's name with "× count" on the next line.
        assertTrue(summary.contains("Gold Coin\n× 3") && summary.contains("Diamond Ticket\n× 1"), summary);
        Client.key(256);
        String saved = read();
        // The saved file maps each currency's item id to the count held.
        assertTrue(saved.contains("\"avecoins:goldcoin\": 3") && saved.contains("\"avecoins:diamondticket\": 1"), saved);

        Client.openInventory();
        TestGame.click("Open shop");
        assertTrue(footerShows(currency("goldcoin"), "3"), Client.screenText());
        TestGame.click("Bread");
        TestGame.click("Cart");
        TestGame.click("Confirm purchase");
        assertInstanceOf(PurchaseResultScreen.class, Client.screen());
        assertEquals(1, count(Items.BREAD));
        TestGame.click("Back to cart");
        clickIcon("Open wallet");
        summary = Client.screenText();
        // Three gold coins are worth 12 iron; paying 5 leaves 7, held as 1 gold (4) and 3 iron.
        assertTrue(summary.contains("Iron Coin\n× 3") && summary.contains("Gold Coin\n× 1"), summary);

        // Shift-clicking wallet slot 0 takes the 3 iron coins back into the inventory, after which
        // the file has no ironcoin entry at all.
        Client.hold(340, true);
        Client.clickSlot(0, Client.PRIMARY);
        Client.hold(340, false);
        Client.key(256);
        assertEquals(3, count(currency("ironcoin")));
        assertFalse(read().contains("ironcoin"), read());
    }

    @Test
    void walletRefusesWhatIsNotCurrency() throws IOException {
        TestGame.command(steve, "/give apple 1");
        openWalletFromShop();
        // menuSlot finds where the given apple sits in the open menu.
        int apple = menuSlot(Items.APPLE);
        Client.hold(340, true);
        Client.clickSlot(apple, Client.PRIMARY);
        Client.hold(340, false);
        // The Shift-click left the apple where it was.
        assertTrue(steve.containerMenu.getSlot(apple).getItem().is(Items.APPLE));
        Client.clickSlot(apple, Client.PRIMARY);
        // The player's inventory starts at menu slot 27, so slot 26 is the last slot before it;
        // the apple is still on the cursor afterwards.
        Client.clickSlot(26, Client.PRIMARY);
        assertTrue(steve.containerMenu.getCarried().is(Items.APPLE));

        Client.key(256);
        // After closing, exactly one apple is counted, so it was neither lost nor doubled.
        assertEquals(1, count(Items.APPLE));
        assertFalse(read().contains("apple"), read());
    }

    private static void openWalletFromShop() {
        Client.openInventory();
        TestGame.click("Open shop");
        clickIcon("Open wallet");
        assertInstanceOf(WalletScreen.class, Client.screen());
    }

    /** The wallet buttons show only an icon: the player finds the one whose tooltip says so. */
    private static void clickIcon(String tooltip) {
        for (DrawnWidget drawn : Client.render().widgets()) {
            ScreenRectangle box = drawn.rectangle();
            // Hovers 2 px inside each widget's corner and checks whether the screen's text now
            // includes the tooltip.
            Client.hover(box.x() + 2, box.y() + 2);
            if (Client.screenText().contains(tooltip)) {
                // Waits past the 50 ms limit before the click, since it may send a request.
                TestGame.pause(60);
                Client.clickAt(box.x() + 2, box.y() + 2, Client.PRIMARY);
                return;
            }
        }
        // Reached only when no widget's tooltip matched.
        fail("No button shows " + tooltip);
    }

    /** The shop footer draws each balance as the currency's icon followed by the amount. */
    private static boolean footerShows(Item currency, String amount) {
        GuiGraphicsExtractor graphics = Client.render();
        for (DrawnItem item : graphics.items()) {
            // A balance counts only if its text equals the amount and sits exactly 20 px right of
            // and 4 px below the currency's icon.
            if (item.stack().is(currency) && graphics.texts().stream().anyMatch(text ->
                    text.text().equals(amount) && text.x() == item.x() + 20 && text.y() == item.y() + 4)) return true;
        }
        return false;
    }

    private static int menuSlot(Item item) {
        for (int index = 0; index < 36; index++) {
            // Inventory index 0–8 is the hotbar, shown at menu slots 54–62; index 9–35 maps to
            // 27–53 (for example, index 9 gives 27).
            if (steve.getInventory().getItem(index).is(item)) return index < 9 ? 54 + index : 18 + index;
        }
        throw new AssertionError("No " + item);
    }

    private static Item currency(String name) {
        // Looks up the item registered as avecoins:<name>.
        return BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("avecoins", name));
    }


    private static int count(Item item) {
        // Sums the counts of all matching stacks outside the equipment slots, so coins split over
        // several slots are added up.
        return steve.getInventory().getNonEquipmentItems().stream().filter(stack -> stack.is(item))
                .mapToInt(ItemStack::getCount).sum();
    }

    private static String read() throws IOException {
        return Files.readString(game.resolve("world/data/avecoins/wallets.json"));
    }
}
