/*
 * Tests the shop settings screen reached from the dashboard and the configurable shop command.
 * After each save it checks general.json and the shop_state payloads sent to online players. A
 * single level-4 operator is shared across the tests. customShopCommandOpensTheShop restarts the
 * server and reassigns that operator after rejoining.
 */
package net.teldania.avecoins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;
import net.teldania.avecoins.client.gui.DashboardScreen;
import net.teldania.avecoins.client.gui.ShopScreen;
import net.teldania.avecoins.client.gui.ShopSettingsScreen;
import standin.Client;
import standin.Game;

/** Issue 2: the shop settings on the dashboard and the custom shop command. */
class ShopSettingsTest {
    private static ServerPlayer operator;

    @BeforeAll
    static void start() {
        TestGame.boot();
        operator = Game.join("Operator", 4);
    }

    @Test
    void shopSettingsAreSavedAndSentToEveryone() throws IOException {
        ServerPlayer other = Game.join("Other", 0);
        openSettings();
        // Both toggles start enabled. After the first click turns the shop off, its label changes,
        // so the second click finds the automatic change toggle.
        TestGame.click("✓ Enabled"); // the shop
        TestGame.click("✓ Enabled"); // automatic change
        // The leading slash is dropped: the file stores "bazaar".
        TestGame.fill(0, "/bazaar");
        TestGame.fill(1, "Bazaar of Coins");
        TestGame.click("Save");

        assertInstanceOf(ShopSettingsScreen.class, Client.screen());
        assertTrue(Client.screenText().contains("Settings saved."), Client.screenText());
        String file = general();
        assertTrue(file.contains("\"shopEnabled\": false") && file.contains("\"automaticCoinConversion\": false")
                && file.contains("\"customShopCommand\": \"bazaar\"") && file.contains("\"shopName\": \"Bazaar of Coins\""), file);
        // Turning the shop off sends shop_state with enabled false to each online player, the
        // other player included.
        String state = "action=shop_state, data={\"enabled\":false}";
        assertTrue(other.received.getLast().toString().contains(state), other.received.toString());
        assertTrue(operator.received.stream().anyMatch(payload -> payload.toString().contains(state)));
        Game.leave(other);

        TestGame.fill(0, "store");
        // An empty name falls back to AVESHOP.
        TestGame.fill(1, "");
        TestGame.click("Save");
        file = general();
        assertTrue(file.contains("\"customShopCommand\": \"store\"") && file.contains("\"shopName\": \"AVESHOP\""), file);
        TestGame.click("Back");
        TestGame.click("Shop");
        // A changed command is only announced, since it takes effect after a restart.
        assertTrue(Client.screenText().contains("works after a server restart"), Client.screenText());
    }

    @Test
    void invalidCommandNameChangesNothing() throws IOException {
        String before = general();
        openSettings();
        // A space makes the command invalid, and general.json stays the same down to the byte.
        TestGame.fill(0, "/my shop");
        TestGame.click("Save");

        assertTrue(Client.screenText().contains("Invalid request."), Client.screenText());
        assertEquals(before, general());
    }

    @Test
    void customShopCommandOpensTheShop() {
        // Reload reads the new file, but the command only exists after a restart. Restarting ends
        // the old player object, so the operator rejoins.
        Game.writeFile("config/avecoins/general.json", "{\"customShopCommand\": \"market\"}");
        TestGame.command(operator, "/avecoins");
        TestGame.click("Reload");
        Game.stopServer();
        Game.startServer();
        operator = Game.join("Operator", 4);

        TestGame.command(operator, "/market");
        assertInstanceOf(ShopScreen.class, Client.screen());

        // With the shop disabled, /market shows the dashboard and a chat message instead of the
        // shop.
        Game.writeFile("config/avecoins/general.json", "{\"customShopCommand\": \"market\", \"shopEnabled\": false}");
        TestGame.command(operator, "/avecoins");
        TestGame.click("Reload");
        TestGame.command(operator, "/market");
        assertInstanceOf(DashboardScreen.class, Client.screen());
        assertTrue(operator.messages.getLast().getString().contains("The shop is disabled."), operator.messages.toString());
    }

    private static void openSettings() {
        TestGame.command(operator, "/avecoins");
        TestGame.click("Shop");
        assertInstanceOf(ShopSettingsScreen.class, Client.screen());
    }

    /** Clicks into the screen's n-th text field, clears it and types the text. */

    private static String general() throws IOException {
        // Reads the current general.json from the game folder.
        return Files.readString(Game.gameDir().resolve("config/avecoins/general.json"));
    }
}
