/*
 * Checks that a journal left in .transaction.json is applied at start. It replaces the three shop
 * files, all at revision 6, with its revision 7 contents and is then deleted, while a legacy
 * shop.json is left unmigrated because newer shop files exist. A save through the admin editor
 * must then move all three files to revision 8 together and leave no other file in the shop
 * folder. The test builds its own temporary game folder instead of using TestGame.boot.
 */
package net.teldania.avecoins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Client;
import standin.Game;

/** The shop's files: a save interrupted before the last start is finished at start, saves are journaled. */
class ShopFilesTest {
    /**
     * The three files that must always carry the same revision; any other name in the folder
     * counts as left over.
     */
    private static final List<String> FILES = List.of("categories.json", "products.json", "history.json");

    @Test
    void leftoverTransactionIsAppliedAtStartAndSavesKeepTheThreeFilesTogether() throws IOException {
        Path folder = Files.createTempDirectory("avecoins-game");
        Path shop = folder.resolve("config/avecoins/shop");
        Files.createDirectories(shop);
        // Each file holds only revision 6, older than the journal's 7.
        for (String file : FILES) Files.writeString(shop.resolve(file), "{\"revision\":6}");
        Files.writeString(shop.resolve(".transaction.json"), """
                {"revision":7,"categories":[{"id":"pantry","name":"Pantry"}],
                 "products":[{"id":"loaf","categoryId":"pantry","name":"Fresh Bread","itemId":"minecraft:bread","price":3}],
                 "history":[]}""");
        Path legacy = folder.resolve("config/avecoins/shop.json");
        Files.writeString(legacy, "{\"categories\":[{\"id\":\"old\",\"name\":\"Old Stock\"}]}");
        Game.boot(folder);
        Game.startServer();
        Game.join("Admin", 4);

        Client.openInventory();
        TestGame.click("Open shop");
        String text = Client.screenText();
        assertTrue(text.contains("Fresh Bread") && text.contains("Pantry") && !text.contains("Old Stock"), text);
        assertFalse(Files.exists(shop.resolve(".transaction.json")));
        // All three reach revision 7, history.json included, although the journal's history is
        // empty.
        for (String file : FILES) assertEquals(7, revision(shop.resolve(file)), file);
        assertTrue(Files.exists(legacy)); // newer shop files exist: the old one is not migrated over them

        TestGame.click(""); // the admin button
        TestGame.click("Edit");
        // Saving the category unchanged still writes all three files, moving each to revision 8.
        TestGame.click("Save"); // the category as it is
        assertTrue(Client.screenText().contains("Category saved."));
        for (String file : FILES) assertEquals(8, revision(shop.resolve(file)), file);
        assertTrue(Files.readString(shop.resolve("categories.json")).contains("Pantry"));
        assertTrue(Files.readString(shop.resolve("products.json")).contains("Fresh Bread"));
        // Files.list holds the directory open, hence try-with-resources.
        try (var left = Files.list(shop)) {
            assertEquals(List.of(), left.map(Path::getFileName).map(Path::toString).filter(file -> !FILES.contains(file)).toList());
        }
    }

    private static long revision(Path file) throws IOException {
        // Reads the top-level revision field; a file without one makes get return null and the
        // call throw.
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("revision").getAsLong();
    }
}
