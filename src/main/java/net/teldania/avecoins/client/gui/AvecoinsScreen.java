/*
 * Draws a fixed-size panel inside a scaled virtual coordinate space and maps mouse input into that
 * same space, with shared helpers for headers, wrapped and scaled text, status boxes and dividers.
 * Subclasses call layoutPanel first, because extractRenderState and extractBackground read
 * responsiveLayout without a null check. The render path applies one translate-and-scale
 * transform, converts the mouse position once, then draws the inherited widgets followed by the
 * subclass's renderPanel. Every helper positions itself from panelLeft, panelTop, panelWidth and
 * panelHeight, so these describe the panel in virtual units.
 */
package net.teldania.avecoins.client.gui;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public abstract class AvecoinsScreen extends Screen {
    /**
     * Default band heights returned by panelHeaderHeight and panelFooterHeight; extractBackground
     * paints header and footer bands of these heights, and subclasses can override the methods to
     * change them.
     */
    protected static final int HEADER_HEIGHT = 30;
    protected static final int FOOTER_HEIGHT = 30;

    /**
     * Panel bounds in virtual units: left and top come from the fitted layout, while width and
     * height keep the preferred size passed to layoutPanel.
     */
    protected int panelLeft;
    protected int panelTop;
    protected int panelWidth;
    protected int panelHeight;
    /**
     * Stays null until layoutPanel runs; getRectangle and the virtual mouse helpers fall back to
     * unscaled values while it is null.
     */
    private ResponsivePanelLayout responsiveLayout;

    protected AvecoinsScreen(Component title) {
        super(title);
    }

    /**
     * The panel keeps its preferred size, and the fit is computed from the real screen size, so a
     * small screen scales the whole drawing rather than resizing the panel.
     */
    protected void layoutPanel(int preferredWidth, int preferredHeight) {
        this.panelWidth = preferredWidth;
        this.panelHeight = preferredHeight;
        this.responsiveLayout = ResponsivePanelLayout.fit(
            this.width,
            this.height,
            this.panelWidth,
            this.panelHeight);
        this.panelLeft = this.responsiveLayout.panelLeft();
        this.panelTop = this.responsiveLayout.panelTop();
    }

    @Override
    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Render everything in the scaled virtual space, with the mouse mapped into it.
        graphics.pose().pushMatrix();
        // Translating before scaling puts a virtual point (x, y) at offset + x * scale on screen.
        graphics.pose().translate(this.responsiveLayout.offsetX(), this.responsiveLayout.offsetY());
        graphics.pose().scale(this.responsiveLayout.scale(), this.responsiveLayout.scale());
        // The mouse is converted once, so widget hover in super and hover checks in renderPanel
        // both use the same virtual position.
        int virtualMouseX = virtualMouseX(mouseX);
        int virtualMouseY = virtualMouseY(mouseY);
        super.extractRenderState(graphics, virtualMouseX, virtualMouseY, partialTick);
        this.renderPanel(graphics, virtualMouseX, virtualMouseY, partialTick);
        graphics.pose().popMatrix();
    }

    protected abstract void renderPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // Widgets sit in virtual coordinates, so the click is rebuilt with mapped coordinates
        // before hit-testing.
        return super.mouseClicked(virtualEvent(event), doubled);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(virtualEvent(event));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Drag deltas are divided by the scale; at scale 2, a 10-pixel drag moves 5 virtual units.
        return super.mouseDragged(
            virtualEvent(event),
            dragX / this.responsiveLayout.scale(),
            dragY / this.responsiveLayout.scale());
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only the position is mapped; scroll amounts pass through unchanged.
        return super.mouseScrolled(virtualMouseX(mouseX), virtualMouseY(mouseY), scrollX, scrollY);
    }

    @Override
    public ScreenRectangle getRectangle() {
        // Once laid out, the screen reports its virtual area as its bounds instead of the real
        // screen size.
        if (this.responsiveLayout == null) {
            return super.getRectangle();
        }
        return new ScreenRectangle(
            0,
            0,
            this.responsiveLayout.virtualWidth(),
            this.responsiveLayout.virtualHeight());
    }

    protected final int virtualMouseX(double mouseX) {
        if (this.responsiveLayout == null) {
            // Math.floor rather than a cast, so -0.5 becomes -1 instead of 0.
            return (int) Math.floor(mouseX);
        }
        return this.responsiveLayout.virtualMouseX(mouseX);
    }

    protected final int virtualMouseY(double mouseY) {
        if (this.responsiveLayout == null) {
            return (int) Math.floor(mouseY);
        }
        return this.responsiveLayout.virtualMouseY(mouseY);
    }

    private MouseButtonEvent virtualEvent(MouseButtonEvent event) {
        // Button info is passed through unchanged; only the position is converted.
        return new MouseButtonEvent(virtualMouseX(event.x()), virtualMouseY(event.y()), event.buttonInfo());
    }

    /**
     * Uses the same transform as rendering: fills the whole virtual area, then a 1-pixel border
     * made by filling the panel with BORDER and an inset PANEL rectangle, then header and footer
     * bands inside the border, then a caption 7 units below the panel's bottom edge, outside the
     * panel.
     */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(this.responsiveLayout.offsetX(), this.responsiveLayout.offsetY());
        graphics.pose().scale(this.responsiveLayout.scale(), this.responsiveLayout.scale());
        graphics.fill(0, 0, this.responsiveLayout.virtualWidth(), this.responsiveLayout.virtualHeight(),
            GuiTheme.BACKGROUND);
        graphics.fill(this.panelLeft, this.panelTop, this.panelLeft + this.panelWidth,
            this.panelTop + this.panelHeight, GuiTheme.BORDER);
        graphics.fill(this.panelLeft + 1, this.panelTop + 1, this.panelLeft + this.panelWidth - 1,
            this.panelTop + this.panelHeight - 1, GuiTheme.PANEL);
        graphics.fill(this.panelLeft + 1, this.panelTop + 1, this.panelLeft + this.panelWidth - 1,
            this.panelTop + this.panelHeaderHeight(), GuiTheme.HEADER);
        graphics.fill(this.panelLeft + 1, this.panelTop + this.panelHeight - this.panelFooterHeight(),
            this.panelLeft + this.panelWidth - 1, this.panelTop + this.panelHeight - 1, GuiTheme.HEADER);
        graphics.centeredText(this.font, "Coinsmith © 2026",
            this.panelLeft + this.panelWidth / 2, this.panelTop + this.panelHeight + 7, GuiTheme.MUTED);
        graphics.pose().popMatrix();
    }

    protected int panelHeaderHeight() {
        return HEADER_HEIGHT;
    }

    protected int panelFooterHeight() {
        return FOOTER_HEIGHT;
    }

    protected void renderHeader(GuiGraphicsExtractor graphics, Component subtitle) {
        // Uppercasing uses Locale.ROOT so the heading does not change with the player's default
        // locale.
        Component heading = Component.literal("¤ " + this.title.getString().toUpperCase(Locale.ROOT))
            .withStyle(ChatFormatting.BOLD);
        graphics.centeredText(this.font, heading, this.panelLeft + this.panelWidth / 2, this.panelTop + 10,
            GuiTheme.TEXT);
        if (subtitle != null) {
            // The subtitle starts 45 units below the panel top and wraps 26 units inside each
            // side.
            drawCenteredWrapped(graphics, subtitle, this.panelTop + 45, this.panelWidth - 52, GuiTheme.MUTED);
        }
    }

    protected void addHeaderBackButton(Screen destination) {
        // The position is fixed when the widget is created, so this must run after layoutPanel has
        // set panelLeft and panelTop.
        addRenderableWidget(new PanelButton(this.panelLeft + 8, this.panelTop + 6, 64, 18,
            Component.literal("< ").append(Component.translatable("gui.avecoins.back")),
            PanelButton.Variant.DANGER, button -> minecraft.gui.setScreen(destination)));
    }

    /**
     * Returns the y just below the last drawn line, so callers can stack further content beneath
     * it.
     */
    protected int drawCenteredWrapped(GuiGraphicsExtractor graphics, Component text, int y, int maxWidth, int color) {
        return drawCenteredWrappedAt(graphics, text, this.panelLeft + this.panelWidth / 2, y, maxWidth, color);
    }

    protected int drawCenteredWrappedAt(GuiGraphicsExtractor graphics, Component text, int centerX, int y,
            int maxWidth, int color) {
        List<FormattedCharSequence> lines = this.font.split(text, maxWidth);
        int lineY = y;
        for (FormattedCharSequence line : lines) {
            graphics.text(this.font, line, centerX - this.font.width(line) / 2, lineY, color);
            // Lines are spaced a fixed 10 units apart whatever the text.
            lineY += 10;
        }
        return lineY;
    }

    protected int drawWrapped(GuiGraphicsExtractor graphics, Component text, int x, int y, int maxWidth, int color) {
        List<FormattedCharSequence> lines = this.font.split(text, maxWidth);
        int lineY = y;
        for (FormattedCharSequence line : lines) {
            graphics.text(this.font, line, x, lineY, color);
            lineY += 10;
        }
        return lineY;
    }

    protected void drawSectionTitle(GuiGraphicsExtractor graphics, Component text, int y) {
        drawSectionTitleAt(graphics, text, this.panelLeft + this.panelWidth / 2, y);
    }

    protected void drawSectionTitleAt(GuiGraphicsExtractor graphics, Component text, int centerX, int y) {
        graphics.centeredText(this.font,
            Component.literal(text.getString().toUpperCase(Locale.ROOT)).withStyle(ChatFormatting.BOLD),
            centerX, y, GuiTheme.TEXT);
    }

    protected void drawScaledText(GuiGraphicsExtractor graphics, Component text, int x, int y, float scale,
            int color) {
        graphics.pose().pushMatrix();
        graphics.pose().scale(scale, scale);
        // Coordinates are divided by the scale because the transform multiplies them back; x = 100
        // at scale 0.5 is passed as 200 and lands at 100.
        graphics.text(this.font, text, Math.round(x / scale), Math.round(y / scale), color, false);
        graphics.pose().popMatrix();
    }

    protected int drawScaledWrapped(GuiGraphicsExtractor graphics, Component text, int x, int y, int maxWidth,
            float scale, int color) {
        // The wrap width is widened to unscaled units so scaled lines still fill maxWidth; 100 at
        // scale 0.8 wraps at 125.
        List<FormattedCharSequence> lines = this.font.split(text, Math.round(maxWidth / scale));
        int lineY = y;
        for (FormattedCharSequence line : lines) {
            graphics.pose().pushMatrix();
            graphics.pose().scale(scale, scale);
            graphics.text(this.font, line, Math.round(x / scale), Math.round(lineY / scale), color, false);
            graphics.pose().popMatrix();
            // Line spacing shrinks with the text; at scale 0.8 each line advances 8 units.
            lineY += Math.round(10.0F * scale);
        }
        return lineY;
    }

    protected int drawCenteredScaledWrappedAt(GuiGraphicsExtractor graphics, Component text, int centerX,
            int y, int maxWidth, float scale, int color) {
        List<FormattedCharSequence> lines = this.font.split(text, Math.round(maxWidth / scale));
        int lineY = y;
        for (FormattedCharSequence line : lines) {
            int lineWidth = this.font.width(line);
            graphics.pose().pushMatrix();
            graphics.pose().scale(scale, scale);
            // The line width is measured unscaled, so half of it is subtracted after centerX is
            // converted into scaled space.
            graphics.text(this.font, line, Math.round((centerX / scale) - (lineWidth / 2.0F)),
                Math.round(lineY / scale), color, false);
            graphics.pose().popMatrix();
            lineY += Math.round(10.0F * scale);
        }
        return lineY;
    }

    protected void renderStatusBox(GuiGraphicsExtractor graphics, String resultCode) {
        // Places the 18-unit box 24 units above the panel bottom, inside the default 30-unit
        // footer band.
        renderStatusBoxAt(graphics, resultCode, this.panelTop + this.panelHeight - 24);
    }

    protected void renderStatusBoxAt(GuiGraphicsExtractor graphics, String resultCode, int boxY) {
        // Null or blank codes draw nothing, so callers can pass an unset result.
        if (resultCode == null || resultCode.isBlank()) {
            return;
        }
        // The box is 40 units narrower than the panel and centred; a 200-wide panel gives a
        // 160-wide box starting 20 units in.
        int boxWidth = this.panelWidth - 40;
        int boxX = this.panelLeft + (this.panelWidth - boxWidth) / 2;
        boolean success = ResultFeedback.isSuccess(resultCode);
        graphics.fill(boxX, boxY, boxX + boxWidth, boxY + 18,
            success ? GuiTheme.SUCCESS_BOX : GuiTheme.DANGER);
        // The colour follows ResultFeedback.isSuccess, and the text is looked up by appending the
        // code to the message key prefix.
        drawCenteredFitted(graphics, Component.translatable("message.avecoins." + resultCode),
            this.panelLeft + this.panelWidth / 2, boxY + 5, boxWidth - 12, GuiTheme.TEXT);
    }

    protected void renderFooterBox(GuiGraphicsExtractor graphics, Component message, int background, int color) {
        int boxWidth = this.panelWidth - 40;
        int boxX = this.panelLeft + (this.panelWidth - boxWidth) / 2;
        int boxY = this.panelTop + this.panelHeight - 24;
        graphics.fill(boxX, boxY, boxX + boxWidth, boxY + 18, background);
        drawCenteredFitted(graphics, message, this.panelLeft + this.panelWidth / 2, boxY + 5, boxWidth - 12, color);
    }

    // Shrinks text that is too wide, down to 70% at most.
    private void drawCenteredFitted(GuiGraphicsExtractor graphics, Component text, int centerX, int y,
            int maxWidth, int color) {
        int textWidth = this.font.width(text);
        // Text 200 wide with a 150 limit draws at 0.75; text 300 wide would need 0.5 but is held
        // at 0.70, so it can still overflow the limit.
        float scale = textWidth <= maxWidth ? 1.0F : Math.max(0.70F, maxWidth / (float) textWidth);
        graphics.pose().pushMatrix();
        graphics.pose().scale(scale, scale);
        // textWidth is unscaled, so the left edge is computed in scaled space as centerX / scale
        // minus half that width.
        graphics.text(this.font, text,
            Math.round((centerX / scale) - (textWidth / 2.0F)), Math.round(y / scale), color, false);
        graphics.pose().popMatrix();
    }

    protected void divider(GuiGraphicsExtractor graphics, int y) {
        divider(graphics, y, 18);
    }

    protected void divider(GuiGraphicsExtractor graphics, int y, int inset) {
        // Draws a 1-unit-high line, inset by the same amount from the left and right panel edges.
        graphics.fill(this.panelLeft + inset, y, this.panelLeft + this.panelWidth - inset, y + 1, GuiTheme.DIVIDER);
    }
}
