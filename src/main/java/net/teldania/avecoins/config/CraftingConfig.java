/*
 * Holds the crafting switches for the mod's coins and tickets: a master switch per group plus one
 * entry per item. validate rebuilds a fresh copy and rejects unknown ids or null values. isEnabled
 * combines both levels for a recipe result id.
 */
package net.teldania.avecoins.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class CraftingConfig {
    /** The coins in rank order, smallest first. */
    public static final List<String> COINS = List.of(
        "avecoins:coppercoin", "avecoins:ironcoin", "avecoins:goldcoin",
        "avecoins:diamondcoin", "avecoins:netheritecoin"
    );
    public static final List<String> TICKETS = List.of(
        "avecoins:goldticket", "avecoins:diamondticket", "avecoins:netheriteticket"
    );
    /**
     * Every result id this config controls: the five coins, then the three tickets.
     */
    public static final List<String> MANAGED_RESULTS = Stream.concat(COINS.stream(), TICKETS.stream()).toList();

    public boolean coinCraftingEnabled = true;
    public boolean ticketCraftingEnabled = true;
    /**
     * The defaults list every id of the group as enabled.
     */
    public Map<String, Boolean> coins = enabledMap(COINS);
    public Map<String, Boolean> tickets = enabledMap(TICKETS);

    /** Crafting is enabled when the group's master switch and the item's own entry allow it. */
    public boolean isEnabled(String resultId) {
        // An id missing from the map counts as enabled. For example, coinCraftingEnabled true with
        // coins {"avecoins:goldcoin": false} disables only gold coins, while a false master switch
        // disables all five.
        if (COINS.contains(resultId)) return coinCraftingEnabled && coins.getOrDefault(resultId, true);
        if (TICKETS.contains(resultId)) return ticketCraftingEnabled && tickets.getOrDefault(resultId, true);
        // Ids outside both groups are never blocked by this config.
        return true;
    }

    public static CraftingConfig validate(CraftingConfig input) {
        CraftingConfig output = new CraftingConfig();
        output.coinCraftingEnabled = input.coinCraftingEnabled;
        output.ticketCraftingEnabled = input.ticketCraftingEnabled;
        output.coins = validGroup(input.coins, COINS);
        output.tickets = validGroup(input.tickets, TICKETS);
        return output;
    }

    private static Map<String, Boolean> validGroup(Map<String, Boolean> input, List<String> group) {
        // A missing map, which is null after parsing, becomes all enabled. An empty map is kept as
        // it is, which also means all enabled through getOrDefault.
        if (input == null) return enabledMap(group);
        Map<String, Boolean> output = new LinkedHashMap<>();
        input.forEach((id, enabled) -> {
            // One bad entry rejects the whole config, and AtomicJsonStore then keeps its previous
            // value.
            if (!group.contains(id) || enabled == null) {
                throw new IllegalArgumentException("Unsupported crafting entry: " + id);
            }
            output.put(id, enabled);
        });
        return output;
    }

    private static Map<String, Boolean> enabledMap(List<String> ids) {
        Map<String, Boolean> map = new LinkedHashMap<>();
        ids.forEach(id -> map.put(id, true));
        return map;
    }
}
