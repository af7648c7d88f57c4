// Stand-in for Minecraft's MouseButtonEvent: a mouse button press or release at a GUI position.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) implements InputWithModifiers {
    /** 1 = primary (left), 2 = middle, 3 = secondary (right). */
    public int button() { return buttonInfo.button(); }

    @Override public int modifiers() { return buttonInfo.modifiers(); }
}
