/*
 * Drives the recipe editor screens through the client. Tests pick items for grid slots by search,
 * empty a slot with a secondary click, set the result count, save into recipes.json and restore
 * the default, which drops the entry again. Other tests cover the downgrade editor and the refusal
 * of empty grids, out-of-range counts and unknown items. Helpers find widgets by exact label and
 * index in the latest render and click their centres. The tests share recipes.json, and each ends
 * with its entries restored or never written.
 */
package net.teldania.avecoins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnWidget;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.server.level.ServerPlayer;
import net.teldania.avecoins.client.gui.DowngradeRecipeScreen;
import net.teldania.avecoins.client.gui.RecipeEditorScreen;
import net.teldania.avecoins.network.ClientNetworking;
import net.teldania.avecoins.network.ServerboundAvecoinsPayload;
import standin.Client;
import standin.Game;

class RecipeEditorTest {
    private static ServerPlayer admin;

    @BeforeAll
    static void start() {
        TestGame.boot();
        admin = Game.join("Admin", 4);
    }

    @Test
    void customRecipeEditorSavesAndRestoresARecipe() throws IOException {
        // Row 0 of the Tickets section is the gold ticket.
        openEditor("Tickets", 0);
        assertTrue(Client.screenText().contains("Gold Ticket"));

        clickSlot(4, Client.PRIMARY);
        Client.type("coin");
        String text = Client.screenText();
        // The search also matches the namespace, which is why "avecoins:diamondticket" is listed
        // for "coin".
        assertTrue(text.endsWith("No matching item\navecoins:coppercoin\navecoins:diamondcoin\navecoins:diamondticket\navecoins:goldcoin"), text);
        DrawnText row = Client.render().texts().stream().filter(t -> t.text().equals("avecoins:goldcoin")).findFirst().orElseThrow();
        Client.clickAt(row.x() + 2, row.y() + 2, Client.PRIMARY);
        assertTrue(Client.screenText().contains("Gold Coin"), Client.screenText());
        TestGame.click("Select");
        clickSlot(8, Client.PRIMARY);
        Client.type("pap");
        Client.key(258);
        assertTrue(Client.screenText().contains("Paper"), Client.screenText());
        TestGame.click("Select");
        // Drawn items come in order: slot 4's gold coin, slot 8's paper, then the result.
        assertEquals(List.of("Gold Coin", "Paper", "Gold Ticket"), drawnItems());
        clickSlot(8, Client.SECONDARY);
        assertEquals(List.of("Gold Coin", "Gold Ticket"), drawnItems());

        TestGame.click("Result count");
        Client.key(259);
        Client.type("12");
        TestGame.click("Save");
        assertTrue(Client.screenText().contains("Restart the server"), Client.screenText());
        String saved = recipesJson().replaceAll("\\s", "");
        // Whitespace is stripped first; the grid keeps the gold coin at index 4 with count 12.
        assertTrue(saved.contains("\"avecoins:goldticket\":{\"count\":12,\"grid\":[\"\",\"\",\"\",\"\",\"avecoins:goldcoin\",\"\",\"\",\"\",\"\"]}"), saved);

        TestGame.click("Restore default");
        assertTrue(Client.screenText().contains("Restart the server"), Client.screenText());
        // Restoring the default removes the gold ticket's entry from the file rather than writing
        // the shipped recipe.
        assertFalse(recipesJson().contains("avecoins:goldticket"), recipesJson());
    }

    @Test
    void downgradeEditorSavesAndRestoresTheCount() throws IOException {
        // Row 2 of the Coins section is the gold coin, whose downgrade yields iron coins with the
        // default count 4.
        openEditor("Coins", 2);
        TestGame.click("Edit downgrade");
        assertInstanceOf(DowngradeRecipeScreen.class, Client.screen());
        String text = Client.screenText();
        assertTrue(text.contains("< Back\n4\n") && text.contains("Gold Coin\n→\nIron Coin"), text);

        TestGame.click("Result count");
        Client.key(259);
        Client.type("3");
        TestGame.click("Save");
        assertTrue(Client.screenText().contains("Restart the server"), Client.screenText());
        // A downgrade count is saved as a bare number under the coin's id.
        assertTrue(recipesJson().contains("\"avecoins:goldcoin\": 3"), recipesJson());

        TestGame.click("Restore default");
        assertTrue(Client.screenText().contains("Restart the server"), Client.screenText());
        assertFalse(recipesJson().contains("avecoins:goldcoin"), recipesJson());
    }

    @Test
    void editorsRefuseEmptyGridsBadCountsAndUnknownIngredients() throws IOException {
        openEditor("Coins", 0);
        // Row 0, the copper coin, offers no downgrade editor.
        assertFalse(Client.screenText().contains("Edit downgrade"));
        TestGame.click("Save");
        assertTrue(Client.screenText().contains("at least one ingredient"), Client.screenText());

        clickSlot(0, Client.PRIMARY);
        Client.type("minecraft:paper");
        TestGame.click("Select");
        TestGame.click("Result count");
        Client.key(259);
        Client.type("65");
        TestGame.click("Save");
        assertTrue(Client.screenText().contains("at least one ingredient"), Client.screenText());
        TestGame.click("Clear grid");
        assertTrue(Client.screenText().contains("Grid cleared."), Client.screenText());

        TestGame.pause(60);
        ClientNetworking.send(new ServerboundAvecoinsPayload("save_custom_recipe",
                "{\"resultId\":\"avecoins:coppercoin\",\"recipe\":{\"count\":1,\"grid\":[\"minecraft:nothing\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\"]}}"));
        // An unknown item sent as a raw payload is refused as an invalid request, and nothing is
        // written for the copper coin.
        assertTrue(Client.screenText().contains("Invalid request."), Client.screenText());
        assertFalse(recipesJson().contains("coppercoin"), recipesJson());

        openEditor("Coins", 4);
        TestGame.click("Edit downgrade");
        TestGame.click("Result count");
        Client.key(259);
        Client.type("65");
        TestGame.click("Save");
        // The downgrade count is limited to 1..64, so 65 is rejected and the file gains no
        // netherite entry.
        assertTrue(Client.screenText().contains("Enter a number from 1 to 64."), Client.screenText());
        assertFalse(recipesJson().contains("netheritecoin"), recipesJson());
    }

    private static void openEditor(String group, int row) {
        TestGame.command(admin, "/avecoins");
        TestGame.click(group);
        // row counts only the "Edit recipe" buttons, in draw order.
        clickWidget("Edit recipe", row, Client.PRIMARY);
        assertInstanceOf(RecipeEditorScreen.class, Client.screen());
    }

    private static void clickSlot(int index, int button) {
        clickWidget("Ingredient slot", index, button);
    }

    private static void clickWidget(String label, int index, int button) {
        // Looks up the index among widgets with exactly this label in the latest render; get
        // throws when there are too few.
        ScreenRectangle r = Client.render().widgets().stream().filter(w -> w.widget().getMessage().getString().equals(label))
                .map(DrawnWidget::rectangle).toList().get(index);
        TestGame.pause(60);
        Client.clickAt(r.x() + r.width() / 2.0, r.y() + r.height() / 2.0, button);
    }

    private static List<String> drawnItems() {
        // Hover names of every item drawn in the latest render, in draw order.
        return Client.render().items().stream().map(i -> i.stack().getHoverName().getString()).toList();
    }

    private static String recipesJson() throws IOException {
        return Files.readString(Game.gameDir().resolve("config/avecoins/recipes.json"));
    }
}
