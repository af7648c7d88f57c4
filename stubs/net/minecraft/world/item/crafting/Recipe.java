// Stand-in for Minecraft's Recipe: what a recipe makes.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStackTemplate;

public interface Recipe<T> {
    ItemStackTemplate result();

    record CommonInfo(boolean showNotification) {}
}
