/*
 * Draws one line of text centred on a point, scaling it down through the pose stack when it is
 * wider than the allowed width.
 */
package net.teldania.avecoins.client.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class GuiTextLayout {
    // Shrinks text that is too wide, down to 70% at most.
    static void drawCenteredFitted(GuiGraphicsExtractor graphics, Font font, Component text, int centerX, int y,
            int maxWidth, int color) {
        int textWidth = font.width(text);
        // Text 200 px wide in 160 px gives 0.8. In 100 px the ratio 0.5 is clamped to 0.7, so that
        // text is drawn 140 px wide and still overflows.
        float scale = textWidth <= maxWidth ? 1.0F : Math.max(0.70F, maxWidth / (float) textWidth);
        graphics.pose().pushMatrix();
        graphics.pose().scale(scale, scale);
        // Positions are divided by the scale because they are interpreted inside the scaled pose.
        // With centerX 100, scale 0.8 and width 200, x is 125 - 100 = 25, which spans 20 to 180 on
        // screen.
        graphics.text(font, text,
            Math.round((centerX / scale) - (textWidth / 2.0F)), Math.round(y / scale), color, false);
        graphics.pose().popMatrix();
    }

    private GuiTextLayout() {}
}
