// Stand-in for Minecraft's Registries: the keys of the registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Recipe;

/**
 * Only three registry keys exist here: item, menu and recipe.
 */
public final class Registries {
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");
    public static final ResourceKey<Registry<Item>> ITEM = new ResourceKey<>(ROOT, Identifier.withDefaultNamespace("item"));
    public static final ResourceKey<Registry<MenuType<?>>> MENU = new ResourceKey<>(ROOT, Identifier.withDefaultNamespace("menu"));
    public static final ResourceKey<Registry<Recipe<?>>> RECIPE = new ResourceKey<>(ROOT, Identifier.withDefaultNamespace("recipe"));

    private Registries() {}
}
