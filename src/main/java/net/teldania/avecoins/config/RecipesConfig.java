/*
 * Holds two kinds of recipe settings: custom crafting recipes keyed by their result item id, and
 * click counts for coin downgrades keyed by the coin being broken down. validate builds a new
 * instance from arbitrary input and rejects the whole input with IllegalArgumentException at the
 * first bad entry instead of skipping it. copy gives an instance whose maps can be edited without
 * touching the source's maps.
 */
package net.teldania.avecoins.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class RecipesConfig {
    /**
     * A namespace of lowercase letters, digits, underscore, dot or dash, then a colon, then a path
     * that may also contain slashes; "avecoins:goldcoin" matches, while "Avecoins:Gold" fails on
     * the capitals.
     */
    private static final Pattern RESOURCE_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");
    public static final int SCHEMA_VERSION = 2;
    public static final int DEFAULT_DOWNGRADE_COUNT = 4;
    /**
     * Each coin maps to the coin one tier below it; copper coin is not a key here, so it cannot
     * take a downgrade override.
     */
    public static final Map<String,String> DOWNGRADE_RESULTS = Map.of(
        "avecoins:ironcoin", "avecoins:coppercoin",
        "avecoins:goldcoin", "avecoins:ironcoin",
        "avecoins:diamondcoin", "avecoins:goldcoin",
        "avecoins:netheritecoin", "avecoins:diamondcoin"
    );

    public int schemaVersion = SCHEMA_VERSION;
    public Map<String, RecipeDefinition> customRecipes = new LinkedHashMap<>();
    public Map<String, Integer> downgradeCounts = new LinkedHashMap<>();

    public static RecipesConfig defaults() { return new RecipesConfig(); }

    public RecipesConfig copy() {
        RecipesConfig copy = new RecipesConfig();
        copy.schemaVersion = schemaVersion;
        customRecipes.forEach((id, recipe) -> copy.customRecipes.put(id, new RecipeDefinition(recipe.count, recipe.grid)));
        copy.downgradeCounts.putAll(downgradeCounts);
        return copy;
    }

    public static RecipesConfig validate(RecipesConfig input) {
        // The result starts from defaults, so the input's schemaVersion is not carried over, and a
        // null map on input yields an empty map on output.
        RecipesConfig output = new RecipesConfig();
        if (input.customRecipes != null) {
            for (var entry : input.customRecipes.entrySet()) {
                String result = safeId(entry.getKey());
                if (!CraftingConfig.MANAGED_RESULTS.contains(result)) {
                    throw new IllegalArgumentException("Unsupported custom recipe result: " + result);
                }
                RecipeDefinition recipe = entry.getValue();
                if (recipe == null || recipe.grid == null || recipe.grid.size() != 9) {
                    throw new IllegalArgumentException("Custom recipes require exactly nine grid entries");
                }
                if (recipe.count < 1 || recipe.count > 64) {
                    throw new IllegalArgumentException("Recipe result count must be between 1 and 64");
                }
                // Null or blank cells become empty strings and other cells are trimmed before the
                // id check, so " avecoins:ironcoin " is stored as "avecoins:ironcoin"; the map key
                // above is checked untrimmed.
                List<String> grid = recipe.grid.stream().map(value -> {
                    String normalized = value == null ? "" : value.trim();
                    return normalized.isEmpty() ? "" : safeId(normalized);
                }).toList();
                if (grid.stream().allMatch(String::isEmpty)) {
                    throw new IllegalArgumentException("A custom recipe cannot be empty");
                }
                output.customRecipes.put(result, new RecipeDefinition(recipe.count, grid));
            }
        }
        if (input.downgradeCounts != null) {
            for (var entry : input.downgradeCounts.entrySet()) {
                String source = safeId(entry.getKey());
                Integer clicks = entry.getValue();
                if (!DOWNGRADE_RESULTS.containsKey(source) || clicks == null || clicks < 1 || clicks > 64) {
                    throw new IllegalArgumentException("Invalid downgrade recipe override: " + source);
                }
                output.downgradeCounts.put(source, clicks);
            }
        }
        return output;
    }

    private static String safeId(String value) {
        if (value == null || value.length() > 128 || !RESOURCE_ID.matcher(value).matches()) {
            throw new IllegalArgumentException("Invalid item identifier: " + value);
        }
        return value;
    }
}
