// Stand-in for Minecraft's MouseButtonInfo: which mouse button (1 = primary, 3 = secondary) and modifiers.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
