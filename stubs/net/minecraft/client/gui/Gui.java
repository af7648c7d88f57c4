// Stand-in for Minecraft's in-game GUI: which screen is open.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private Screen screen;

    /** The old screen's removed(), then the new one is sized to the window and built; null closes. */
    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) {
            Minecraft minecraft = Minecraft.getInstance();
            Window window = minecraft.getWindow();
            screen.init(minecraft, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public Screen screen() { return screen; }
}
