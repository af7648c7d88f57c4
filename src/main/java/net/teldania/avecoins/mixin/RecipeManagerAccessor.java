/*
 * Mixin accessor that exposes RecipeManager's recipes field for reading and replacing.
 */
package net.teldania.avecoins.mixin;

import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RecipeManager.class)
public interface RecipeManagerAccessor {
    @Accessor("recipes")
    RecipeMap avecoins$getRecipes();

    @Mutable
    @Accessor("recipes")
    void avecoins$setRecipes(RecipeMap recipes);
}
