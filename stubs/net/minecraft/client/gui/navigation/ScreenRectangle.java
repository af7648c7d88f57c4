// Stand-in for Minecraft's ScreenRectangle: a rectangle in GUI pixels.
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int x, int y, int width, int height) {
}
