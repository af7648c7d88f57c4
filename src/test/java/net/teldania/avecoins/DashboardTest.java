/*
 * Tests dashboard access rights, coin crafting switches saved to crafting.json, refusal of ticket
 * changes without the ticket right, and reload of general.json. The tests share one operator and
 * the files under config/avecoins, so each starts from the files the previous tests left.
 * LuckPerms grants are installed only inside try blocks, and finally uninstalls them, so other
 * tests run without them.
 */
package net.teldania.avecoins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import net.teldania.avecoins.client.gui.CraftingConfigScreen;
import net.teldania.avecoins.client.gui.DashboardScreen;
import net.teldania.avecoins.client.gui.ShopSettingsScreen;
import net.teldania.avecoins.network.ClientNetworking;
import net.teldania.avecoins.network.ServerboundAvecoinsPayload;
import standin.Client;
import standin.Game;
import standin.LuckPerms;

/** Issue 2: the dashboard, the coin and ticket crafting configuration and the reload. */
class DashboardTest {
    private static ServerPlayer operator;

    @BeforeAll
    static void start() {
        TestGame.boot();
        operator = Game.join("Operator", 4);
    }

    @Test
    void dashboardOpensOnlyWithItsRights() {
        Client.key(256);
        TestGame.pause(60);
        // The dashboard is asked for directly as a payload; with full rights, all four section
        // buttons are active.
        ClientNetworking.send(new ServerboundAvecoinsPayload("request_dashboard", "{}"));
        assertInstanceOf(DashboardScreen.class, Client.screen());
        for (String label : new String[] {"Coins", "Tickets", "Shop", "Reload"}) assertTrue(Client.isActive(label), label);

        ServerPlayer guest = Game.join("Guest", 0);
        TestGame.command(guest, "/avecoins");
        // The guest's /avecoins adds nothing beyond the single message received on joining.
        assertEquals(1, guest.received.size(), guest.received.toString()); // the shop state sent on joining
        TestGame.pause(60);
        // The payload goes straight to the server for the guest, and the reply it gets is
        // permission_denied.
        ServerPlayNetworking.receive(guest, new ServerboundAvecoinsPayload("request_dashboard", "{}"));
        assertTrue(guest.received.getLast().toString().contains("permission_denied"), guest.received.toString());

        // With only the GUI node and the coin config node granted, Coins is the one active
        // section.
        LuckPerms.install().grant(operator.getUUID(), "avecoins.gui", "avecoins.config.coins");
        try {
            Client.key(256);
            TestGame.command(operator, "/avecoins");
            assertInstanceOf(DashboardScreen.class, Client.screen());
            assertTrue(Client.isActive("Coins"));
            assertFalse(Client.isActive("Tickets") || Client.isActive("Shop") || Client.isActive("Reload"));
        } finally {
            LuckPerms.uninstall();
            // The guest leaves even when an assertion fails, so it is not around for later tests.
            Game.leave(guest);
        }
    }

    @Test
    void coinCraftingTogglesAreSavedForTheNextStart() throws IOException {
        TestGame.command(operator, "/avecoins");
        TestGame.click("Coins");
        assertInstanceOf(CraftingConfigScreen.class, Client.screen());
        TestGame.click("✓ Enabled"); // the master switch goes off
        // While the master switch is off, clicking an item switch only shows the notice and does
        // not toggle it. That is why copper is turned off only after the master is back on, and
        // the file check would fail if it had toggled.
        TestGame.click("✓ Enabled"); // then the copper coin's own switch
        assertTrue(Client.screenText().contains("The master switch is off."), Client.screenText());
        TestGame.click("✕ Disabled"); // master on
        // With the master on, the first "✓ Enabled" is the master itself, so the second is the
        // copper coin.
        clickSecond("✓ Enabled"); // copper coin off
        TestGame.click("✓ Enabled"); // master off
        Object before = Client.screen();
        TestGame.click("Save");

        assertInstanceOf(CraftingConfigScreen.class, Client.screen());
        // Save replaces the screen with a new CraftingConfigScreen carrying the restart notice.
        assertTrue(Client.screen() != before && Client.screenText().contains("Restart the server"), Client.screenText());
        String file = Files.readString(Game.gameDir().resolve("config/avecoins/crafting.json"));
        assertTrue(file.contains("\"coinCraftingEnabled\": false") && file.contains("\"avecoins:coppercoin\": false")
                && file.contains("\"avecoins:ironcoin\": true") && file.contains("\"ticketCraftingEnabled\": true"), file);
    }

    @Test
    void ticketChangesNeedTheTicketRight() throws IOException {
        Path file = Game.gameDir().resolve("config/avecoins/crafting.json");
        // The file is read before and after, to prove the refused save wrote nothing.
        String before = Files.readString(file);
        LuckPerms.install().grant(operator.getUUID(), "avecoins.gui", "avecoins.config.coins");
        try {
            TestGame.command(operator, "/avecoins");
            TestGame.pause(60);
            // Sent as a raw payload, because the dashboard offers no ticket section with these
            // rights.
            ClientNetworking.send(new ServerboundAvecoinsPayload("save_crafting_tickets", "{\"ticketCraftingEnabled\":false}"));
            assertTrue(Client.screenText().contains("You do not have permission"), Client.screenText());
        } finally {
            LuckPerms.uninstall();
        }
        assertEquals(before, Files.readString(file));
    }

    @Test
    void reloadAppliesTheEditedFileAndKeepsItWhenBroken() {
        Game.writeFile("config/avecoins/general.json", "{\"shopEnabled\": false, \"shopName\": \"Market Hall\"}");
        TestGame.command(operator, "/avecoins");
        TestGame.click("Reload");

        assertTrue(Client.screenText().contains("Configuration reloaded."), Client.screenText());
        assertTrue(operator.received.stream().map(Object::toString)
                .anyMatch(text -> text.contains("action=shop_state, data={\"enabled\":false}")));
        TestGame.click("Shop");
        String settings = Client.screenText();
        assertTrue(settings.contains("Market Hall") && settings.contains("✕ Disabled"), settings);

        // Malformed JSON: the reload reports the read error, and the settings screen still shows
        // exactly the text from the last good file.
        Game.writeFile("config/avecoins/general.json", "{\"shopEnabled\": tru");
        TestGame.click("Back");
        TestGame.click("Reload");
        assertTrue(Client.screenText().contains("Could not read or save the data"), Client.screenText());
        TestGame.click("Shop");
        assertInstanceOf(ShopSettingsScreen.class, Client.screen());
        assertEquals(settings, Client.screenText());
    }

    /**
     * Picks the second widget with this label in draw order; it throws if fewer than two are
     * drawn.
     */
    private static void clickSecond(String label) {
        var rectangle = Client.render().widgets().stream()
                .filter(drawn -> drawn.widget().getMessage().getString().equals(label))
                .skip(1).findFirst().orElseThrow().rectangle();
        TestGame.pause(60);
        Client.clickAt(rectangle.x() + rectangle.width() / 2.0, rectangle.y() + rectangle.height() / 2.0, Client.PRIMARY);
    }
}
