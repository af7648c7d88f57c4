/*
 * End-to-end tests of the crafting configuration. Each test writes crafting.json and recipes.json,
 * reloads through the dashboard, restarts the server and reads back every recipe as a sorted map
 * from recipe id to text. describe writes shaped recipes as "WxH [cells] -> item xN", with "-" for
 * an empty cell, and shapeless ones as "[ingredients] -> item xN". The checks cover the master and
 * per-item switches, custom recipes cropped to their filled cells, downgrade counts, and fallback
 * to shipped recipes when a custom one names an unknown item.
 */
package net.teldania.avecoins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import standin.Client;
import standin.Game;

class CraftingPolicyTest {
    /**
     * Both master switches are on, with no per-item overrides.
     */
    private static final String ALL_ON = "{\"coinCraftingEnabled\":true,\"ticketCraftingEnabled\":true}";
    /**
     * Reassigned after every restart, because the player object from before the stop no longer
     * belongs to the running server.
     */
    private static ServerPlayer admin;

    @BeforeAll
    static void start() {
        TestGame.boot();
        admin = Game.join("Admin", 4);
    }

    @Test
    void restartAppliesTogglesCustomRecipesAndDowngradeCountsToCraftingAndChange() {
        Map<String, String> active = restartWith(
                "{\"coinCraftingEnabled\":true,\"ticketCraftingEnabled\":true,\"tickets\":{\"avecoins:goldticket\":false}}",
                "{\"customRecipes\":{\"avecoins:ironcoin\":{\"count\":2,\"grid\":[\"\",\"\",\"\",\"\",\"minecraft:iron_ingot\",\"\",\"\",\"\",\"\"]}},"
                        + "\"downgradeCounts\":{\"avecoins:goldcoin\":3}}");
        // The gold ticket is absent because it is switched off. The iron coin's default is
        // replaced by custom/ironcoin, cropped from the centre cell to 1x1 with count 2. gc_to_ic
        // yields 3 from downgradeCounts, while the other downgrades keep 4.
        assertEquals(Map.ofEntries(
                Map.entry("avecoins:coppercoin", "[copper_ingot] -> coppercoin x1"),
                Map.entry("avecoins:custom/ironcoin", "1x1 [iron_ingot] -> ironcoin x2"),
                Map.entry("avecoins:goldcoin", "2x2 [ironcoin, ironcoin, ironcoin, ironcoin] -> goldcoin x1"),
                Map.entry("avecoins:diamondcoin", "2x2 [goldcoin, goldcoin, goldcoin, goldcoin] -> diamondcoin x1"),
                Map.entry("avecoins:netheritecoin", "2x2 [diamondcoin, diamondcoin, diamondcoin, diamondcoin] -> netheritecoin x1"),
                Map.entry("avecoins:diamondticket", "[paper, diamondcoin] -> diamondticket x1"),
                Map.entry("avecoins:netheriteticket", "[paper, netheritecoin] -> netheriteticket x1"),
                Map.entry("avecoins:ic_to_cc", "[ironcoin] -> coppercoin x4"),
                Map.entry("avecoins:gc_to_ic", "[goldcoin] -> ironcoin x3"),
                Map.entry("avecoins:dc_to_gc", "[diamondcoin] -> goldcoin x4"),
                Map.entry("avecoins:nc_to_dc", "[netheritecoin] -> diamondcoin x4")), active);

        // An apple costs 1 iron coin and the admin holds only one gold coin. Paying breaks the
        // gold into 3 iron coins under the custom downgrade count and spends 1, which leaves 2
        // iron and 0 gold.
        TestGame.send("save_category", "{\"id\":\"food\",\"name\":\"Food\"}");
        TestGame.send("save_product", "{\"id\":\"apple\",\"categoryId\":\"food\",\"name\":\"Apple\",\"itemId\":\"minecraft:apple\",\"currencyId\":\"avecoins:ironcoin\",\"price\":1}");
        TestGame.command(admin, "/give avecoins:goldcoin 1");
        TestGame.send("cart_quantity", "{\"productId\":\"apple\",\"quantity\":1}");
        TestGame.send("checkout", "{}");
        assertTrue(Client.screenText().contains("Purchase complete."), Client.screenText());
        assertEquals(2, count("ironcoin"));
        assertEquals(0, count("goldcoin"));
    }

    @Test
    void coinMasterSwitchOffLeavesOutEveryCoinRecipeCustomOnesIncluded() {
        // With the coin master switch off, every coin recipe goes, the downgrades and the custom
        // copper recipe included, and only the three ticket recipes remain.
        Map<String, String> active = restartWith("{\"coinCraftingEnabled\":false,\"ticketCraftingEnabled\":true}",
                "{\"customRecipes\":{\"avecoins:coppercoin\":{\"count\":1,\"grid\":[\"minecraft:coal\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\"]}}}");
        assertEquals(Set.of("avecoins:goldticket", "avecoins:diamondticket", "avecoins:netheriteticket"), active.keySet());
    }

    @Test
    void customRecipesReplaceDefaultsCroppedToTheirFilledCellsUnlessTheItemIsOff() {
        // Gold ticket cells 1 and 5 span columns 1 to 2 and rows 0 to 1, giving 2x2 [paper, -, -,
        // goldcoin]. Netherite ticket cells 6 and 8 sit in row 2, giving 3x1. The diamond ticket
        // is switched off, so neither its custom recipe nor its default appears.
        Map<String, String> active = restartWith("{\"coinCraftingEnabled\":true,\"ticketCraftingEnabled\":true,\"tickets\":{\"avecoins:diamondticket\":false}}",
                "{\"customRecipes\":{"
                        + "\"avecoins:goldticket\":{\"count\":5,\"grid\":[\"\",\"minecraft:paper\",\"\",\"\",\"\",\"avecoins:goldcoin\",\"\",\"\",\"\"]},"
                        + "\"avecoins:netheriteticket\":{\"count\":1,\"grid\":[\"\",\"\",\"\",\"\",\"\",\"\",\"minecraft:paper\",\"\",\"avecoins:netheritecoin\"]},"
                        + "\"avecoins:diamondticket\":{\"count\":1,\"grid\":[\"\",\"\",\"\",\"\",\"minecraft:paper\",\"\",\"\",\"\",\"\"]}}}");
        // Removing through keySet removes the entries from the map itself, which leaves only
        // ticket recipes.
        active.keySet().removeIf(id -> !id.contains("ticket"));
        assertEquals(Map.of(
                "avecoins:custom/goldticket", "2x2 [paper, -, -, goldcoin] -> goldticket x5",
                "avecoins:custom/netheriteticket", "3x1 [paper, -, netheritecoin] -> netheriteticket x1"), active);
    }

    @Test
    void aCustomRecipeWithAnUnknownItemKeepsTheShippedRecipes() {
        Map<String, String> active = restartWith(ALL_ON,
                "{\"customRecipes\":{\"avecoins:goldcoin\":{\"count\":1,\"grid\":[\"minecraft:nothing\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\"]}}}");
        // 12 is the full shipped set: five coins, three tickets and four downgrades, with the
        // unusable custom gold coin recipe ignored.
        assertEquals(12, active.size());
        assertEquals("2x2 [ironcoin, ironcoin, ironcoin, ironcoin] -> goldcoin x1", active.get("avecoins:goldcoin"));
    }

    /**
     * Order matters: files first, then a reload that must report success, then stop, start and
     * rejoin. Duplicate recipe ids are joined with " | " instead of making toMap throw.
     */
    private static Map<String, String> restartWith(String crafting, String recipes) {
        Game.writeFile("config/avecoins/crafting.json", crafting);
        Game.writeFile("config/avecoins/recipes.json", recipes);
        TestGame.command(admin, "/avecoins");
        TestGame.click("Reload configuration");
        assertTrue(Client.screenText().contains("Configuration reloaded."), Client.screenText());
        Game.stopServer();
        Game.startServer();
        admin = Game.join("Admin", 4);
        return Game.server().getRecipeManager().getRecipes().stream().collect(Collectors.toMap(
                holder -> holder.id().identifier().toString(), CraftingPolicyTest::describe, (a, b) -> a + " | " + b, TreeMap::new));
    }

    private static String describe(RecipeHolder<?> holder) {
        ItemStackTemplate result;
        String inputs;
        // Every recipe is assumed to be shaped or shapeless; for any other type the cast in the
        // else branch throws.
        if (holder.value() instanceof ShapedRecipe shaped) {
            result = shaped.result();
            inputs = shaped.pattern().width() + "x" + shaped.pattern().height() + " "
                    + shaped.pattern().ingredients().stream().map(cell -> cell.map(CraftingPolicyTest::name).orElse("-")).toList();
        } else {
            ShapelessRecipe shapeless = (ShapelessRecipe) holder.value();
            result = shapeless.result();
            inputs = shapeless.ingredients().stream().map(CraftingPolicyTest::name).toList().toString();
        }
        return inputs + " -> " + BuiltInRegistries.ITEM.getKey(result.item()).getPath() + " x" + result.count();
    }

    private static String name(Ingredient ingredient) {
        // Alternatives of one ingredient are joined with "/", so a multi-item ingredient shows as
        // "a/b".
        return ingredient.items().stream().map(item -> BuiltInRegistries.ITEM.getKey(item).getPath()).collect(Collectors.joining("/"));
    }

    private static int count(String coin) {
        // Sums the counts in non-equipment slots whose item path matches, whatever the namespace.
        return admin.getInventory().getNonEquipmentItems().stream()
                .filter(stack -> !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().equals(coin))
                .mapToInt(stack -> stack.getCount()).sum();
    }

}
