// Stand-in for Minecraft's Button: an AbstractButton that calls its OnPress action.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/**
 * Unlike Minecraft's Button, there is no builder() factory.
 */
public abstract class Button extends AbstractButton {
    public static final CreateNarration DEFAULT_NARRATION = Supplier::get;
    private final OnPress onPress;
    private final CreateNarration createNarration;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress,
            CreateNarration createNarration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        this.createNarration = createNarration;
    }

    @Override public void onPress(InputWithModifiers input) { onPress.onPress(this); }

    @Override protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }

    /**
     * The default passed here is the bare message, where Minecraft's wraps it as a button
     * narration.
     */
    @Override protected Component narrationMessage() { return createNarration.createNarrationMessage(this::getMessage); }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    @FunctionalInterface
    public interface CreateNarration {
        Component createNarrationMessage(Supplier<Component> defaultMessage);
    }
}
