/*
 * Draws a full texture image scaled into a screen rectangle, using the textured GUI render
 * pipeline.
 */
package net.teldania.avecoins.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

final class GuiIconRenderer {
    /** Draws the whole texture into the rectangle. */
    static void blit(GuiGraphicsExtractor graphics, Identifier texture, int x, int y, int width, int height,
            int textureWidth, int textureHeight) {
        // The texture size is passed both as the source region and as the texture size, with
        // offset 0,0, so the whole image is stretched into width x height.
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0.0F, 0.0F, width, height,
                textureWidth, textureHeight, textureWidth, textureHeight);
    }

    private GuiIconRenderer() {}
}
