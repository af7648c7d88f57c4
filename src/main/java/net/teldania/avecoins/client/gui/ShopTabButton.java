/*
 * Small tab with a shop icon that runs the given action when pressed, drawn as a bordered box
 * whose fill lightens on hover or focus.
 */
package net.teldania.avecoins.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Small tab button with a shop icon that runs the given action when pressed. */
public final class ShopTabButton extends AbstractButton {
    private static final Identifier ICON = Identifier.fromNamespaceAndPath("avecoins", "textures/gui/icons/shop.png");
    private final Runnable pressed;

    public ShopTabButton(int x, int y, Runnable pressed) {
        // Fixed 24×28 size, with the translated open-shop text used for narration.
        super(x, y, 24, 28, Component.translatable("gui.avecoins.shop.open"));
        this.pressed = pressed;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        pressed.run();
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int fill = isHoveredOrFocused() ? GuiTheme.SURFACE_HOVER : GuiTheme.SURFACE;
        graphics.fill(getX(), getY(), getX() + width, getY() + height, GuiTheme.BORDER);
        // The inset fill runs to the full right edge, so the border shows on the left, top and
        // bottom but not on the right.
        graphics.fill(getX() + 1, getY() + 1, getX() + width, getY() + height - 1, fill);
        // A 16×16 icon taken from a 32×32 texture; x + 4 centres it across the 24 px width.
        GuiIconRenderer.blit(graphics, ICON, getX() + 4, getY() + 6, 16, 16, 32, 32);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
