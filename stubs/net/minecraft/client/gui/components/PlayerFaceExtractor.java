// Stand-in for Minecraft's PlayerFaceExtractor: draws a player's face (here a square coloured per player).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.PlayerSkin;

public final class PlayerFaceExtractor {
    public static void extractRenderState(GuiGraphicsExtractor graphics, PlayerSkin skin, int x, int y, int size) {
        // Minecraft draws the skin texture's face.
        int colour = 0xFF000000 | (skin.owner() == null ? 0x7F5F3F : skin.owner().hashCode() & 0xFFFFFF);
        graphics.fill(x, y, x + size, y + size, 0xFF000000);
        graphics.fill(x + 1, y + 1, x + size - 1, y + size - 1, colour);
    }

    private PlayerFaceExtractor() {}
}
