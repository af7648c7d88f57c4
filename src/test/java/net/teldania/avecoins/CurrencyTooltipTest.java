/*
 * Checks the tooltip lines that coins and tickets show in the shop, cart and wallet screens, with
 * key 340 held and not held, and checks that an ordinary item shows only its name. tooltip renders
 * once with the mouse away to count the screen's own text, then hovers over the item, renders
 * again and returns only the text drawn after that count.
 */
package net.teldania.avecoins;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import standin.Client;
import standin.Game;

class CurrencyTooltipTest {
    @Test
    void coinsAndTicketsExplainThemselvesInTheShopTheCartAndTheWallet() {
        TestGame.boot();
        ServerPlayer owner = Game.join("Owner", 4);
        TestGame.send("save_category", "{\"id\":\"money\"}");
        TestGame.send("save_product", "{\"id\":\"gold\",\"categoryId\":\"money\",\"itemId\":\"avecoins:goldcoin\"}");
        TestGame.send("save_product", "{\"id\":\"apple\",\"categoryId\":\"money\",\"itemId\":\"minecraft:apple\"}");
        TestGame.send("request_shop", "{}");
        // Without the key held, the gold coin shows its value and a prompt; with it held, the
        // crafting tip and the upgrade path.
        assertEquals(List.of("Gold Coin", "", "The Gold Coin is worth 4 iron", "coins by default.", "",
                "Hold SHIFT for more information"), tooltip("avecoins:goldcoin", false));
        assertEquals(List.of("Gold Coin", "", "Tip: Craft 4 coins in a 2x2", "square to get one coin of the",
                "next tier.", "", "Upgrade: © Gold → © Diamond"), tooltip("avecoins:goldcoin", true));

        TestGame.send("cart_quantity", "{\"productId\":\"apple\",\"quantity\":1}");
        TestGame.click("Cart");
        // The apple, now in the cart, gets no extra lines either way.
        assertEquals(List.of("Apple"), tooltip("minecraft:apple", false));
        assertEquals(List.of("Apple"), tooltip("minecraft:apple", true));

        TestGame.command(owner, "/give avecoins:netheritecoin 1");
        TestGame.command(owner, "/give avecoins:diamondticket 1");
        TestGame.send("request_wallet", "{}");
        assertEquals(List.of("Netherite Coin", "", "Tip: This is the highest tier.",
                "Craft it on its own to break it", "into diamond coins."), tooltip("avecoins:netheritecoin", true));
        assertEquals(List.of("Diamond Ticket", "", "Tip: Craft paper with a diamond",
                "coin to make this ticket. Shops", "can set prices in tickets."), tooltip("avecoins:diamondticket", true));
    }


    /** The lines the screen draws over itself while the mouse rests on the first drawn item of that id. */
    private static List<String> tooltip(String itemId, boolean shift) {
        // The mouse is placed off-screen so that the baseline render has no tooltip in it.
        Client.hover(-1, -1);
        int screenLines = Client.render().texts().size();
        GuiGraphicsExtractor.DrawnItem item = Client.render().items().stream()
                .filter(drawn -> BuiltInRegistries.ITEM.getKey(drawn.stack().getItem()).toString().equals(itemId))
                .findFirst().orElseThrow();
        // Aims at the centre of the 16-pixel item icon drawn at x, y.
        Client.hover(item.x() + 8, item.y() + 8);
        Client.hold(340, shift);
        List<DrawnText> texts = Client.render().texts();
        // The key is released again so that the next call starts from the unheld state.
        Client.hold(340, false);
        // Relies on tooltip lines being drawn after all of the screen's own text.
        return texts.subList(screenLines, texts.size()).stream().map(DrawnText::text).toList();
    }
}
