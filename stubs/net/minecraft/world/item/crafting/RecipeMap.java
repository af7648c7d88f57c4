// Stand-in for Minecraft's RecipeMap: the active recipes.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

public final class RecipeMap {
    private final List<RecipeHolder<?>> holders;

    private RecipeMap(List<RecipeHolder<?>> holders) {
        this.holders = List.copyOf(holders);
    }

    /**
     * Duplicate ids stay as separate entries here; the real RecipeMap keys holders by id in an
     * immutable map, which rejects duplicates.
     */
    public static RecipeMap create(Iterable<RecipeHolder<?>> holders) {
        List<RecipeHolder<?>> list = new ArrayList<>();
        holders.forEach(list::add);
        return new RecipeMap(list);
    }

    public static RecipeMap create(Registry<Recipe<?>> registry) {
        List<RecipeHolder<?>> list = new ArrayList<>();
        ((MappedRegistry<Recipe<?>>) registry).entries().forEach((id, recipe) ->
                list.add(new RecipeHolder<Recipe<?>>(ResourceKey.create(Registries.RECIPE, id), recipe)));
        return new RecipeMap(list);
    }

    public Collection<RecipeHolder<?>> values() { return Collections.unmodifiableList(holders); }
}
