/*
 * Rebuilds the server's recipe set to match the crafting configuration when initialize is called.
 * initialize stores the server, snapshots the managed recipes into defaults, then calls
 * applyAtStartup. That method keeps every unmanaged recipe, re-adds each enabled default, and
 * rebuilds the downgrade recipes from the current exchange rates. It drops any primary recipe that
 * a custom definition overrides and appends the enabled custom shaped recipes. The result goes
 * into a new frozen registry, installed through a mixin accessor, and a failure after installing
 * puts the previous map back. clear resets the shared static state.
 */
package net.teldania.avecoins.recipe;

import com.mojang.serialization.Lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.teldania.avecoins.AvecoinsMod;
import net.teldania.avecoins.config.CraftingConfig;
import net.teldania.avecoins.config.ModConfigManager;
import net.teldania.avecoins.config.RecipeDefinition;
import net.teldania.avecoins.config.RecipesConfig;
import net.teldania.avecoins.mixin.RecipeManagerAccessor;
import net.teldania.avecoins.shop.CoinExchangeService;

public final class StartupRecipeService {
    /**
     * Recipe ids that the server supplies under this namespace and that this class controls.
     * captureDefaults keeps only these.
     */
    private static final Set<Identifier> MANAGED_DEFAULT_RECIPE_IDS = Set.of(
        managedId("coppercoin"),
        managedId("ironcoin"),
        managedId("goldcoin"),
        managedId("diamondcoin"),
        managedId("netheritecoin"),
        managedId("goldticket"),
        managedId("diamondticket"),
        managedId("netheriteticket"),
        managedId("ic_to_cc"),
        managedId("gc_to_ic"),
        managedId("dc_to_gc"),
        managedId("nc_to_dc")
    );

    /**
     * Slots used by generated custom recipes, for example avecoins:custom/goldcoin. They are
     * filtered out of the live set so a rebuild never keeps an older copy.
     */
    private static final Set<Identifier> MANAGED_CUSTOM_RECIPE_IDS = Set.of(
        customId("coppercoin"),
        customId("ironcoin"),
        customId("goldcoin"),
        customId("diamondcoin"),
        customId("netheritecoin"),
        customId("goldticket"),
        customId("diamondticket"),
        customId("netheriteticket")
    );

    /**
     * Maps each downgrade recipe id to the coin it consumes.
     */
    private static final Map<Identifier, String> DOWNGRADE_SOURCES = downgradeSources();

    private static MinecraftServer server;
    /**
     * Stays empty until initialize runs, so applyAtStartup would then re-add no defaults.
     */
    private static List<RecipeHolder<?>> defaults = List.of();

    public static void initialize(MinecraftServer minecraftServer) {
        server = minecraftServer;
        captureDefaults();
        applyAtStartup();
    }

    public static void clear() {
        server = null;
        defaults = List.of();
    }

    private static void captureDefaults() {
        // Taken before applyAtStartup swaps anything, so it holds the recipes as loaded, not the
        // generated ones.
        defaults = server.getRecipeManager().getRecipes().stream()
            .filter(holder -> MANAGED_DEFAULT_RECIPE_IDS.contains(holder.id().identifier()))
            .toList();
        AvecoinsMod.LOGGER.info("Loaded {} AVECOINS recipe definitions for this server start", defaults.size());
    }

    private static boolean applyAtStartup() {
        if (server == null) {
            return false;
        }
        CraftingConfig config = ModConfigManager.crafting();
        RecipesConfig recipes = ModConfigManager.recipes();
        // Snapshot of the live set, which is replaced further down.
        List<RecipeHolder<?>> current = List.copyOf(server.getRecipeManager().getRecipes());
        List<RecipeHolder<?>> active = new ArrayList<>(current.size() + defaults.size() + recipes.customRecipes.size());
        // Managed and custom slots are removed here and rebuilt below from the current
        // configuration.
        active.addAll(preserveUnmanaged(current, holder -> holder.id().identifier()));

        RecipeManagerAccessor accessor = (RecipeManagerAccessor) server.getRecipeManager();
        // Kept so the catch block can reinstall it.
        RecipeMap previous = accessor.avecoins$getRecipes();
        boolean replacementInstalled = false;
        try {
            for (RecipeHolder<?> holder : defaults) {
                String resultId = resultId(holder);
                // Recipes whose result item is disabled in the crafting config are left out
                // altogether.
                if (resultId == null || !config.isEnabled(resultId)) {
                    continue;
                }
                String downgradeSource = DOWNGRADE_SOURCES.get(holder.id().identifier());
                if (downgradeSource != null) {
                    // Rebuilt under the original key with a count from the active rates. For
                    // example, nc_to_dc consumes avecoins:netheritecoin and yields
                    // downgradeCount("avecoins:netheritecoin") of its mapped result.
                    active.add(createDowngradeRecipe(
                        holder.id(),
                        downgradeSource,
                        resultId,
                        CoinExchangeService.activeRates().downgradeCount(downgradeSource)
                    ));
                } else if (!isPrimaryRecipe(holder, resultId)
                    || !recipes.customRecipes.containsKey(resultId)) {
                    active.add(holder);
                }
            }
            for (var definition : recipes.customRecipes.entrySet()) {
                // An unknown item in any definition throws IllegalArgumentException, which aborts
                // the whole apply.
                if (config.isEnabled(definition.getKey())) {
                    active.add(createCustomRecipe(definition.getKey(), definition.getValue()));
                }
            }

            MappedRegistry<Recipe<?>> recipeRegistry = new MappedRegistry<>(
                Registries.RECIPE,
                Lifecycle.stable()
            );
            for (RecipeHolder<?> holder : active) {
                recipeRegistry.register(holder.id(), holder.value(), RegistrationInfo.BUILT_IN);
            }

            // The registry is frozen before RecipeMap.create reads it.
            RecipeMap replacement = RecipeMap.create(recipeRegistry.freeze());
            accessor.avecoins$setRecipes(replacement);
            // Set right after the swap so the catch block knows whether the live map was changed.
            replacementInstalled = true;
            // Run again after the swap so the manager finishes loading against the new map and the
            // world's enabled features.
            server.getRecipeManager().finalizeRecipeLoading(server.getWorldData().enabledFeatures());
            AvecoinsMod.LOGGER.info("Applied AVECOINS crafting policy during server startup");
            return true;
        } catch (RuntimeException exception) {
            // A failure before the swap leaves the live map untouched, so rollback runs only after
            // it. A rollback error is attached to the original as suppressed.
            if (replacementInstalled) {
                try {
                    accessor.avecoins$setRecipes(previous);
                    server.getRecipeManager().finalizeRecipeLoading(server.getWorldData().enabledFeatures());
                } catch (RuntimeException rollbackException) {
                    exception.addSuppressed(rollbackException);
                }
            }
            AvecoinsMod.LOGGER.error("Could not apply the AVECOINS recipe configuration; restored the startup recipe set", exception);
            return false;
        }
    }

    private static String resultId(RecipeHolder<?> holder) {
        // Downgrade recipes take their result from DOWNGRADE_RESULTS by source coin. Other managed
        // ids map to their own id, for example avecoins:diamondticket gives
        // "avecoins:diamondticket". Anything else gives null.
        Identifier recipeId = holder.id().identifier();
        String downgradeSource = DOWNGRADE_SOURCES.get(recipeId);
        if (downgradeSource != null) {
            return RecipesConfig.DOWNGRADE_RESULTS.get(downgradeSource);
        }
        return MANAGED_DEFAULT_RECIPE_IDS.contains(recipeId)
            ? Identifier.fromNamespaceAndPath("avecoins", recipeId.getPath()).toString()
            : null;
    }

    static boolean occupiesManagedSlot(Identifier recipeId) {
        return MANAGED_DEFAULT_RECIPE_IDS.contains(recipeId)
            || MANAGED_CUSTOM_RECIPE_IDS.contains(recipeId);
    }

    /**
     * Generic over the element type, so any list can be filtered given a way to read each
     * element's id.
     */
    static <T> List<T> preserveUnmanaged(
        List<T> recipes,
        Function<T, Identifier> idResolver
    ) {
        return recipes.stream()
            .filter(recipe -> !occupiesManagedSlot(idResolver.apply(recipe)))
            .toList();
    }

    private static RecipeHolder<?> createCustomRecipe(String resultId, RecipeDefinition definition) {
        Identifier resultLocation = requireItem(resultId);
        Item resultItem = BuiltInRegistries.ITEM.getValue(resultLocation);
        // The editor grid is normalized into a width, a height and one ingredient id per cell. A
        // blank id becomes an empty slot.
        RecipeGridPattern normalized = RecipeGridPattern.fromEditorGrid(definition.grid);
        List<Optional<Ingredient>> ingredients = new ArrayList<>(normalized.width() * normalized.height());
        for (int index = 0; index < normalized.ingredients().size(); index += 1) {
            String ingredientId = normalized.ingredients().get(index);
            if (ingredientId.isEmpty()) {
                ingredients.add(Optional.empty());
            } else {
                // requireItem throws for an id that cannot be parsed or is not registered.
                Item ingredient = BuiltInRegistries.ITEM.getValue(requireItem(ingredientId));
                ingredients.add(Optional.of(Ingredient.of(ingredient)));
            }
        }
        ShapedRecipePattern pattern = new ShapedRecipePattern(
            normalized.width(),
            normalized.height(),
            ingredients,
            Optional.empty()
        );
        ShapedRecipe recipe = new ShapedRecipe(
            new Recipe.CommonInfo(true),
            new CraftingRecipe.CraftingBookInfo(CraftingBookCategory.MISC, "avecoins_custom"),
            pattern,
            new ItemStackTemplate(resultItem, definition.count)
        );
        // Built from the result's path only. avecoins:goldcoin gives avecoins:custom/goldcoin,
        // which is one of MANAGED_CUSTOM_RECIPE_IDS, so the next rebuild filters it out.
        Identifier recipeId = Identifier.fromNamespaceAndPath(
            "avecoins",
            "custom/" + resultLocation.getPath()
        );
        ResourceKey<Recipe<?>> recipeKey = ResourceKey.create(Registries.RECIPE, recipeId);
        return new RecipeHolder<Recipe<?>>(recipeKey, recipe);
    }

    /**
     * Reuses the default recipe's key, so the rebuilt recipe takes over the same slot.
     */
    private static RecipeHolder<?> createDowngradeRecipe(
        ResourceKey<Recipe<?>> recipeKey,
        String sourceId,
        String resultId,
        int count
    ) {
        Item sourceItem = BuiltInRegistries.ITEM.getValue(requireItem(sourceId));
        Item resultItem = BuiltInRegistries.ITEM.getValue(requireItem(resultId));
        // One source coin anywhere in the grid yields count result coins.
        ShapelessRecipe recipe = new ShapelessRecipe(
            new Recipe.CommonInfo(true),
            new CraftingRecipe.CraftingBookInfo(CraftingBookCategory.MISC, "avecoins_downgrade"),
            new ItemStackTemplate(resultItem, count),
            List.of(Ingredient.of(sourceItem))
        );
        return new RecipeHolder<Recipe<?>>(recipeKey, recipe);
    }

    private static boolean isPrimaryRecipe(RecipeHolder<?> holder, String resultId) {
        // tryParse may return null, and equals(null) is false, so an unparseable id is never
        // primary.
        return holder.id().identifier().equals(Identifier.tryParse(resultId));
    }

    private static Map<Identifier, String> downgradeSources() {
        Map<Identifier, String> sources = new LinkedHashMap<>();
        sources.put(managedId("ic_to_cc"), "avecoins:ironcoin");
        sources.put(managedId("gc_to_ic"), "avecoins:goldcoin");
        sources.put(managedId("dc_to_gc"), "avecoins:diamondcoin");
        sources.put(managedId("nc_to_dc"), "avecoins:netheritecoin");
        return Map.copyOf(sources);
    }

    /**
     * Because IllegalArgumentException is a RuntimeException, a bad id reaches applyAtStartup's
     * catch and triggers its rollback handling.
     */
    private static Identifier requireItem(String value) {
        Identifier id = Identifier.tryParse(value);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            throw new IllegalArgumentException("Unknown item: " + value);
        }
        return id;
    }

    private static Identifier managedId(String path) {
        return Identifier.fromNamespaceAndPath("avecoins", path);
    }

    private static Identifier customId(String path) {
        return Identifier.fromNamespaceAndPath("avecoins", "custom/" + path);
    }

    private StartupRecipeService() {
    }
}
