/*
 * Holds the ARGB colour constants shared by the mod's screens and buttons; the top byte is alpha,
 * so 0xFF values are opaque and BACKGROUND lets the world show through.
 */
package net.teldania.avecoins.client.gui;

/**
 * Shared color palette for the mod's GUIs.
 */
public final class GuiTheme {
    // Translucent backdrop plus opaque panel layers.
    public static final int BACKGROUND = 0x98000000;
    public static final int PANEL = 0xFF171A1D;
    public static final int HEADER = 0xFF24282C;
    public static final int SURFACE = 0xFF202428;
    public static final int SURFACE_HOVER = 0xFF3A4046;
    /**
     * Used by ghost slots and PRIMARY buttons when hovered or focused, and by SELECTED buttons at
     * rest.
     */
    public static final int SURFACE_SELECTED = 0xFF4A5158;

    public static final int HEADER_BUTTON = 0xFF343A40;
    public static final int HEADER_BUTTON_HOVER = 0xFF505861;
    /**
     * Drawn as the 2 pixel left bar on SELECTED panel buttons.
     */
    public static final int SELECTED_ACCENT = 0xFFB8C0C7;
    public static final int BORDER = 0xFF5D646B;
    public static final int DIVIDER = 0xFF3A3F44;

    public static final int TEXT = 0xFFE5E7E9;
    public static final int MUTED = 0xFFA1A6AB;
    /**
     * Text colour for buttons that are inactive or visually disabled.
     */
    public static final int DISABLED = 0xFF686D72;

    // Semantic status colors.
    public static final int SUCCESS = 0xFF9FBFA8;
    public static final int SUCCESS_BOX = 0xFF284734;
    public static final int SUCCESS_BOX_HOVER = 0xFF31583F;
    public static final int INFO_BOX = 0xFF4B4528;
    public static final int ERROR = 0xFFD18C8C;
    public static final int WARNING = 0xFFE5C66A;
    public static final int SOFT_WARNING = 0xFFE5CF83;
    public static final int DISCOUNT = 0xFF72D08B;
    public static final int DANGER = 0xFF593737;
    /**
     * Hover colour for DANGER buttons such as restore.
     */
    public static final int DANGER_HOVER = 0xFF774646;

    private GuiTheme() {
    }
}
