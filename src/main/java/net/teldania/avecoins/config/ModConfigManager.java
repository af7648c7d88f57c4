/*
 * Owns one AtomicJsonStore per configuration file and hands out both the current values and the
 * stores themselves. The stores are built when the class is first used and hold unvalidated
 * defaults until each is loaded or reloaded. The getters return whatever value the store currently
 * holds, so callers see a reload at their next call.
 */
package net.teldania.avecoins.config;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** The three configuration files in config/avecoins/. */
public final class ModConfigManager {
    private static final Path ROOT = FabricLoader.getInstance().getConfigDir().resolve("avecoins");
    private static final AtomicJsonStore<GeneralConfig> GENERAL = new AtomicJsonStore<>(
            ROOT.resolve("general.json"), GeneralConfig.class, GeneralConfig::new, GeneralConfig::validate);
    private static final AtomicJsonStore<CraftingConfig> CRAFTING = new AtomicJsonStore<>(
            ROOT.resolve("crafting.json"), CraftingConfig.class, CraftingConfig::new, CraftingConfig::validate);
    /**
     * Unlike the other two stores, the recipe defaults come from a factory method rather than the
     * constructor.
     */
    private static final AtomicJsonStore<RecipesConfig> RECIPES = new AtomicJsonStore<>(
            ROOT.resolve("recipes.json"), RecipesConfig.class, RecipesConfig::defaults, RecipesConfig::validate);

    public static GeneralConfig general() {
        return GENERAL.get();
    }

    public static CraftingConfig crafting() {
        return CRAFTING.get();
    }

    public static RecipesConfig recipes() {
        return RECIPES.get();
    }

    public static AtomicJsonStore<GeneralConfig> generalStore() {
        return GENERAL;
    }

    public static AtomicJsonStore<CraftingConfig> craftingStore() {
        return CRAFTING;
    }

    public static AtomicJsonStore<RecipesConfig> recipesStore() {
        return RECIPES;
    }

    /** Reads all three files again; true when every one was read. */
    public static boolean reload() {
        // Each reload runs as its own statement so that one failure doesn't skip the rest. Written
        // inline with &&, evaluation would stop at the first false.
        boolean general = GENERAL.reload();
        boolean crafting = CRAFTING.reload();
        boolean recipes = RECIPES.reload();
        // A false result can still mean that some files were read and updated.
        return general && crafting && recipes;
    }

    private ModConfigManager() {}
}
