// Stand-in for Minecraft's ShapedRecipe.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStackTemplate;

/**
 * Data only, without the real matches or assemble.
 */
public record ShapedRecipe(Recipe.CommonInfo commonInfo, CraftingRecipe.CraftingBookInfo bookInfo,
        ShapedRecipePattern pattern, ItemStackTemplate result) implements CraftingRecipe {
}
