// Stand-in for Minecraft's MouseButtonEvent: a mouse button press or release at a GUI position.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) implements InputWithModifiers {
    /** As GLFW numbers them: 0 = primary (left), 1 = secondary (right), 2 = middle. */
    public int button() { return buttonInfo.button(); }

    @Override public int modifiers() { return buttonInfo.modifiers(); }
}
