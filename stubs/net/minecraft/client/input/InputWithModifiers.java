// Stand-in for Minecraft's InputWithModifiers: an input event carrying modifier bits (1 = Shift).
package net.minecraft.client.input;

public interface InputWithModifiers {
    int modifiers();
}
