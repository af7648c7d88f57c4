package net.teldania.avecoins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.teldania.avecoins.client.gui.SaleResultScreen;
import net.teldania.avecoins.client.gui.SellBoxScreen;
import net.teldania.avecoins.network.ServerboundAvecoinsPayload;
import standin.Client;
import standin.Game;

/**
 * Steve joins once for the class; the shop files and the wallet carry over between tests, only the
 * inventory is emptied.
 */
class SellBoxTest {
    private static final String NOTHING_SELLS = "Nothing in the box sells here yet.";
    private static Path game;
    private static ServerPlayer steve;

    @BeforeAll
    static void shopWithCategory() {
        game = TestGame.boot();
        steve = Game.join("Steve", 4);
        TestGame.send("save_category", "{\"id\":\"food\",\"name\":\"Food\",\"iconItem\":\"minecraft:apple\"}");
    }

    /** The shop buys apples in packs of 2 for 3 copper coins, 10 in stock; the player carries nothing. */
    @BeforeEach
    void applesSellable() {
        TestGame.pause(800); // a second sale within 0.75 s is refused
        // Saving again restores the stock to 10 and makes apples sellable, whatever the previous
        // test left.
        TestGame.send("save_product", apples(true));
        steve.getInventory().getNonEquipmentItems().replaceAll(stack -> ItemStack.EMPTY);
    }

    @Test
    void sellBoxSellsPacksIntoTheWallet() throws IOException {
        TestGame.command(steve, "/give apple 5");
        TestGame.command(steve, "/give bread 1");
        openSellBox();
        assertTrue(Client.screenText().contains(NOTHING_SELLS), Client.screenText());
        // Slot 55 holds the bread and 54 the apples; 0 and 1 are box slots. Bread alone sells
        // nothing.
        Client.clickSlot(55, Client.PRIMARY);
        Client.clickSlot(1, Client.PRIMARY);
        assertTrue(Client.screenText().contains(NOTHING_SELLS), Client.screenText());
        Client.clickSlot(54, Client.PRIMARY);
        Client.clickSlot(0, Client.PRIMARY);
        String summary = Client.screenText();
        // 5 apples make 2 packs of 2, paid 2 × 3 = 6 copper coins; the fifth apple and the bread
        // stay unsold.
        assertTrue(summary.contains("Copper Coin\n6x") && summary.contains("2 items will not be sold.")
                && !summary.contains(NOTHING_SELLS), summary);

        TestGame.click("Wallet");
        TestGame.click("Sell");

        assertInstanceOf(SaleResultScreen.class, Client.screen(), Client.screenText());
        assertTrue(Client.screenText().contains("The coins are in your wallet."), Client.screenText());
        assertEquals(1, count(Items.APPLE));
        assertEquals(1, count(Items.BREAD));
        assertTrue(read("world/data/avecoins/wallets.json").contains("\"avecoins:coppercoin\": 6"));
        // 10 in stock plus the 4 apples bought back.
        assertTrue(read("config/avecoins/shop/products.json").contains("\"stock\": 12"));
        assertTrue(read("config/avecoins/shop/history.json").contains("\"type\": \"SALE\""));
    }

    @Test
    void failedSalesShowInTheBoxAndLeftoversComeBack() {
        TestGame.command(steve, "/give apple 2");
        // 2240 stone is 35 full stacks; with the apples they take all 36 slots.
        TestGame.command(steve, "/give stone 2240");
        openSellBox();
        Client.clickSlot(54, Client.PRIMARY);
        Client.clickSlot(0, Client.PRIMARY);
        // A secondary click picks up half a stone stack and drops it where the apples were, so the
        // inventory stays full.
        Client.clickSlot(55, Client.SECONDARY);
        Client.clickSlot(54, Client.PRIMARY);

        TestGame.click("Sell");
        assertTrue(Client.screenText().contains("No room in your inventory. Choose the wallet."), Client.screenText());
        // A refused sale leaves the apples in the box.
        assertEquals(2, steve.containerMenu.getSlot(0).getItem().getCount());

        // Another administrator turns selling off while the box is open; the pause keeps the next
        // sale from being refused as too soon.
        ServerPlayNetworking.receive(Game.join("Alex", 4), new ServerboundAvecoinsPayload("save_product", apples(false)));
        TestGame.pause(800);
        TestGame.click("Wallet");
        TestGame.click("Sell");
        // Apples no longer sellable, the box counts as empty.
        assertTrue(Client.screenText().contains("There is nothing to sell in the box."), Client.screenText());

        Client.clickSlot(54, Client.PRIMARY);
        // The half stack goes into the box as well, so closing must hand back both stacks.
        Client.clickSlot(1, Client.PRIMARY);
        // 256 is the Escape key.
        Client.key(256);
        assertNull(Client.screen());
        assertEquals(2, count(Items.APPLE));
        assertEquals(2240, count(Items.STONE));
    }

    private static void openSellBox() {
        Client.openInventory();
        TestGame.click("Open shop");
        assertTrue(Client.isActive("Sell items"));
        TestGame.click("Sell items");
        assertInstanceOf(SellBoxScreen.class, Client.screen());
    }

    /**
     * Packs of 2 bought back at 3 each; the price of 5 applies to buying.
     */
    private static String apples(boolean sellable) {
        return "{\"id\":\"apples\",\"categoryId\":\"food\",\"name\":\"Apples\",\"itemId\":\"minecraft:apple\","
                + "\"itemCount\":2,\"currencyId\":\"avecoins:coppercoin\",\"price\":5,\"stock\":10,"
                + "\"enabled\":true,\"sellEnabled\":" + sellable + ",\"sellingPrice\":3}";
    }


    private static int count(Item item) {
        return steve.getInventory().getNonEquipmentItems().stream().filter(stack -> stack.is(item))
                .mapToInt(ItemStack::getCount).sum();
    }

    private static String read(String file) throws IOException {
        return Files.readString(game.resolve(file));
    }
}
