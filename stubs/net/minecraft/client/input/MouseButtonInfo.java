// Stand-in for Minecraft's MouseButtonInfo: which mouse button (0 = primary, 1 = secondary) and modifiers.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
