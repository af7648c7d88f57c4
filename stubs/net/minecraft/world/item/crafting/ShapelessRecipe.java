// Stand-in for Minecraft's ShapelessRecipe.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStackTemplate;

/**
 * Data only, without the real matches or assemble.
 */
public record ShapelessRecipe(Recipe.CommonInfo commonInfo, CraftingRecipe.CraftingBookInfo bookInfo,
        ItemStackTemplate result, List<Ingredient> ingredients) implements CraftingRecipe {
}
