/*
 * A Button that paints a flat fill, chosen by its Variant and its hover or focus state, instead of
 * the vanilla texture, with either centred text or an icon and text centred as one group. Being
 * inactive or visually disabled overrides every variant with the plain surface and the disabled
 * text colour. The setters return the button so options can be chained after construction.
 */
package net.teldania.avecoins.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Button with explicit semantic colors instead of the vanilla button texture. */
public final class PanelButton extends Button {
    private Variant variant;
    private int textColor;
    /**
     * Only changes how the button looks. The active flag, which decides whether presses take
     * effect, is left as it is.
     */
    private boolean visuallyDisabled;
    private Identifier icon;
    private int iconSize;
    /**
     * Texture size passed to GuiIconRenderer.blit for every icon; only iconSize changes through
     * withIcon.
     */
    private int iconTextureSize = 32;
    private int iconGap = 5;

    public enum Variant {
        PRIMARY, // Confirm/save actions; highlighted on hover.
        SECONDARY, // Neutral default.
        SUCCESS, // Green.
        DANGER, // Red; destructive actions such as restore.
        HEADER, // Header panel actions.
        SELECTED // Currently selected option, with an accent bar.
    }

    public PanelButton(int x, int y, int width, int height, Component message, Variant variant,
            Button.OnPress onPress) {
        // Buttons made without an explicit colour use the standard text colour.
        this(x, y, width, height, message, variant, GuiTheme.TEXT, onPress);
    }

    public PanelButton(int x, int y, int width, int height, Component message, Variant variant,
            int textColor, Button.OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        this.variant = variant;
        this.textColor = textColor;
    }

    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int background;

        // The disabled look is checked first, so it wins over every variant.
        if (!active || visuallyDisabled) {
            background = GuiTheme.SURFACE;
        } else if (variant == Variant.SUCCESS) {
            background = isHoveredOrFocused() ? GuiTheme.SUCCESS_BOX_HOVER
                    : GuiTheme.SUCCESS_BOX;
        } else if (variant == Variant.DANGER) {
            background = isHoveredOrFocused() ? GuiTheme.DANGER_HOVER : GuiTheme.DANGER;
        } else if (variant == Variant.HEADER) {
            background = isHoveredOrFocused() ? GuiTheme.HEADER_BUTTON_HOVER
                    : GuiTheme.HEADER_BUTTON;
        } else if (variant == Variant.SELECTED) {
            background = isHoveredOrFocused() ? GuiTheme.HEADER_BUTTON_HOVER : GuiTheme.SURFACE_SELECTED;
        } else if (variant == Variant.PRIMARY && isHoveredOrFocused()) {
            background = GuiTheme.SURFACE_SELECTED;
        } else {
            background = isHoveredOrFocused() ? GuiTheme.SURFACE_HOVER
                    : GuiTheme.SURFACE;
        }

        graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), background);

        // The accent bar is hidden while the button looks disabled, so a disabled SELECTED button
        // looks like any other disabled one.
        if (variant == Variant.SELECTED && active && !visuallyDisabled) {
            graphics.fill(getX(), getY(), getX() + 2, getY() + getHeight(), GuiTheme.SELECTED_ACCENT);
        }
        int color = active && !visuallyDisabled ? textColor : GuiTheme.DISABLED;

        if (icon == null) {
            graphics.centeredText(Minecraft.getInstance().font, getMessage(), getX() + getWidth() / 2,
                    getY() + (getHeight() - 8) / 2, color);
        } else {
            int textWidth = Minecraft.getInstance().font.width(getMessage());
            // The gap is only added when there is text. For example, iconSize 16, gap 5 and text
            // 40 give a 61 pixel group, centred 39 pixels in from the left edge of a 140 pixel
            // button.
            int groupWidth = iconSize + (textWidth > 0 ? iconGap + textWidth : 0);
            int groupX = getX() + (getWidth() - groupWidth) / 2;
            int iconY = getY() + (getHeight() - iconSize) / 2;
            GuiIconRenderer.blit(graphics, icon, groupX, iconY, iconSize, iconSize,
                    iconTextureSize, iconTextureSize);

            if (textWidth > 0) {
                graphics.text(Minecraft.getInstance().font, getMessage(),
                        groupX + iconSize + iconGap, getY() + (getHeight() - 8) / 2, color, false);
            }
        }
    }

    public PanelButton setVisuallyDisabled(boolean visuallyDisabled) {
        this.visuallyDisabled = visuallyDisabled;
        return this;
    }

    /**
     * The icon is drawn at iconSize on both axes.
     */
    public PanelButton withIcon(Identifier icon, int iconSize) {
        this.icon = icon;
        this.iconSize = iconSize;
        return this;
    }

    public PanelButton setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public PanelButton setVariant(Variant variant) {
        this.variant = variant;
        return this;
    }
}
