// Stand-in for Minecraft's AbstractButton: a widget pressed by the primary mouse button or Enter / Space.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress(InputWithModifiers input);

    protected abstract void updateWidgetNarration(NarrationElementOutput output);

    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        if (event.button() != 0 || !active || !isMouseOver(event.x(), event.y())) return false;
        playDownSound(Minecraft.getInstance().getSoundManager());
        onPress(event);
        return true;
    }

    /** Enter (257), keypad Enter (335) and Space (32) press a focused button. */
    @Override public boolean keyPressed(KeyEvent event) {
        if (!active || !visible || (event.key() != 257 && event.key() != 335 && event.key() != 32)) return false;
        playDownSound(Minecraft.getInstance().getSoundManager());
        onPress(event);
        return true;
    }

    protected void defaultButtonNarrationText(NarrationElementOutput output) {
        output.add(narrationMessage().getString());
    }

    /** Stand-in: what the narrator says for this button. */
    protected Component narrationMessage() { return getMessage(); }

    /** The click sound; the stand-in game plays none. */
    public void playDownSound(SoundManager soundManager) {
    }
}
