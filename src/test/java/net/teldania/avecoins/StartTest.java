/*
 * Boots a game, joins a player named Operator and runs /avecoins as that player. It then checks
 * that the client shows a DashboardScreen whose text has the dashboard title and the Coins,
 * Tickets and Shop labels.
 */
package net.teldania.avecoins;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;
import net.teldania.avecoins.client.gui.DashboardScreen;
import standin.Client;
import standin.Game;

class StartTest {
    @Test
    void operatorOpensTheDashboardInEnglish() {
        TestGame.boot();
        ServerPlayer operator = Game.join("Operator", 4);

        Game.command(operator, "/avecoins");

        assertInstanceOf(DashboardScreen.class, Client.screen());
        String text = Client.screenText();
        assertTrue(text.contains("DASHBOARD"), text);
        assertTrue(text.contains("Coins") && text.contains("Tickets") && text.contains("Shop"), text);
        // Any text starting with gui.avecoins would be a translation key drawn raw instead of its
        // English string.
        assertFalse(text.contains("gui.avecoins"), text);
    }
}
