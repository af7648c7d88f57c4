/*
 * Computes how to scale and centre a fixed-size panel so it fits the window, and maps screen mouse
 * positions back into the resulting virtual space.
 */
package net.teldania.avecoins.client.gui;

public record ResponsivePanelLayout(
    float scale,
    int virtualWidth,
    int virtualHeight,
    float offsetX,
    float offsetY,
    int panelLeft,
    int panelTop
)
{
    private static final int HORIZONTAL_MARGIN = 8;
    private static final int VERTICAL_MARGIN_WITH_COPYRIGHT = 26;

    public static ResponsivePanelLayout fit(int framebufferWidth, int framebufferHeight, int panelWidth, int panelHeight)
    {
        if (framebufferWidth <= 0 || framebufferHeight <= 0 || panelWidth <= 0 || panelHeight <= 0)
            throw new IllegalArgumentException("Responsive GUI dimensions must be positive");

        int requiredWidth = panelWidth + HORIZONTAL_MARGIN;
        int requiredHeight = panelHeight + VERTICAL_MARGIN_WITH_COPYRIGHT;
        // Scale never exceeds 1, so large windows keep the panel at full size. For a 400x300
        // window and a 470x360 panel, the required size is 478x386 and the scale is min(400/478,
        // 300/386), about 0.777. That gives a virtual size of 514x386, panelLeft 22 and panelTop
        // 4.
        float scale = Math.min(1f, Math.min((float) framebufferWidth / requiredWidth,
            (float) framebufferHeight / requiredHeight));
        // Math.max keeps the virtual size at least the required size when float rounding floors a
        // quotient such as 300 / 0.777 just below 386.
        int virtualWidth = Math.max(requiredWidth, (int) Math.floor(framebufferWidth / scale));
        int virtualHeight = Math.max(requiredHeight, (int) Math.floor(framebufferHeight / scale));
        float offsetX = (framebufferWidth - virtualWidth * scale) / 2f;
        float offsetY = (framebufferHeight - virtualHeight * scale) / 2f;
        int panelLeft = (virtualWidth - panelWidth) / 2;
        // Subtracting 18 lifts the panel slightly; the minimum of 4 keeps its top on screen.
        int panelTop = Math.max(4, (virtualHeight - panelHeight - 18) / 2);
        return new ResponsivePanelLayout(scale, virtualWidth, virtualHeight, offsetX, offsetY, panelLeft, panelTop);
    }

    public int virtualMouseX(double screenX)
    {
        // The small epsilon stops a result such as 9.99999 from flooring one pixel short.
        return (int) Math.floor((screenX - this.offsetX) / this.scale + 1.0E-4);
    }

    public int virtualMouseY(double screenY)
    {
        return (int) Math.floor((screenY - this.offsetY) / this.scale + 1.0E-4);
    }
}
