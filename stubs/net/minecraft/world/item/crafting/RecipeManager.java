// Stand-in for Minecraft's RecipeManager. In the game, Mixin applies the mod's RecipeManagerAccessor
// (listed in avecoins.mixins.json) to this class; the stand-in implements that interface directly
// over its "recipes" field.
package net.minecraft.world.item.crafting;

import java.util.Collection;

import net.minecraft.world.flag.FeatureFlagSet;
import net.teldania.avecoins.mixin.RecipeManagerAccessor;

public class RecipeManager implements RecipeManagerAccessor {
    private RecipeMap recipes;

    public RecipeManager(RecipeMap recipes) {
        this.recipes = recipes;
    }

    public Collection<RecipeHolder<?>> getRecipes() { return recipes.values(); }

    /** The game derives its recipe book data here; nothing in the stand-in needs it. */
    public void finalizeRecipeLoading(FeatureFlagSet enabledFeatures) {
    }

    @Override public RecipeMap avecoins$getRecipes() { return recipes; }

    @Override public void avecoins$setRecipes(RecipeMap recipes) { this.recipes = recipes; }
}
