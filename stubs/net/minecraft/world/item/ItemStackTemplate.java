// Stand-in for Minecraft's ItemStackTemplate: the item and count a recipe makes.
package net.minecraft.world.item;

public record ItemStackTemplate(Item item, int count) {
}
