// Stand-in for Minecraft's KeyEvent: a key press (256 = Escape, 259 = Backspace, 258 = Tab).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
}
