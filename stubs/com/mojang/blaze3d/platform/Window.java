// Stand-in for Blaze3D's Window: a fixed GUI-scaled size of 960 x 540.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int guiScaledWidth = 960;
    private final int guiScaledHeight = 540;

    public int getGuiScaledWidth() { return guiScaledWidth; }

    public int getGuiScaledHeight() { return guiScaledHeight; }
}
