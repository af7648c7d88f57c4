/*
 * Shrinks a container screen to fit small windows by drawing it in a virtual coordinate space.
 * init computes a ResponsivePanelLayout, rendering is wrapped in a translate-and-scale pose, and
 * each mouse position is mapped through the same layout before the inherited handling sees it.
 * Subclasses place widgets in virtual units and draw their panel through extractPanelBackground.
 * Until init has run the layout is null, and the mouse helpers pass coordinates through unchanged.
 */
package net.teldania.avecoins.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

abstract class ResponsiveContainerScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T>
{
    private ResponsivePanelLayout responsiveLayout;

    protected ResponsiveContainerScreen(T menu, Inventory playerInventory, Component title,
        int imageWidth, int imageHeight)
    {
        super(menu, playerInventory, title, imageWidth, imageHeight);
    }

    @Override
    protected void init()
    {
        // super.init runs first and positions the panel for an unscaled screen; leftPos and topPos
        // are then replaced with the panel position in virtual space.
        super.init();
        this.responsiveLayout = ResponsivePanelLayout.fit(this.width, this.height, this.imageWidth, this.imageHeight);
        this.leftPos = this.responsiveLayout.panelLeft();
        this.topPos = this.responsiveLayout.panelTop();
    }

    @Override
    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
    {
        // The hook runs before the pose is pushed, so it works in unscaled screen coordinates.
        beforeResponsiveRender();
        graphics.pose().pushMatrix();
        graphics.pose().translate(this.responsiveLayout.offsetX(), this.responsiveLayout.offsetY());
        graphics.pose().scale(this.responsiveLayout.scale(), this.responsiveLayout.scale());
        int virtualMouseX = virtualMouseX(mouseX);
        int virtualMouseY = virtualMouseY(mouseY);
        // Mouse coordinates are converted so hover checks line up with the scaled drawing.
        super.extractRenderState(graphics, virtualMouseX, virtualMouseY, partialTick);
        graphics.pose().popMatrix();
    }

    protected void beforeResponsiveRender()
    {
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
    {
        // Can be reached before init has built the layout, in which case nothing is drawn.
        if (this.responsiveLayout == null) return;

        graphics.pose().pushMatrix();
        graphics.pose().translate(this.responsiveLayout.offsetX(), this.responsiveLayout.offsetY());
        graphics.pose().scale(this.responsiveLayout.scale(), this.responsiveLayout.scale());
        graphics.fill(0, 0, this.responsiveLayout.virtualWidth(), this.responsiveLayout.virtualHeight(), GuiTheme.BACKGROUND);
        extractPanelBackground(graphics, partialTick, virtualMouseX(mouseX), virtualMouseY(mouseY));
        graphics.pose().popMatrix();
    }

    protected abstract void extractPanelBackground(GuiGraphicsExtractor graphics, float partialTick, int mouseX, int mouseY);

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled)
    {
        return super.mouseClicked(virtualEvent(event), doubled);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event)
    {
        return super.mouseReleased(virtualEvent(event));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY)
    {
        float scale = this.responsiveLayout == null ? 1f : this.responsiveLayout.scale();
        // One screen pixel of drag spans 1/scale virtual pixels, so the deltas are divided as
        // well; at scale 0.5 a 10-pixel drag becomes 20.
        return super.mouseDragged(virtualEvent(event), dragX / scale, dragY / scale);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY)
    {
        // Only the position is mapped; the scroll amounts are not measured in pixels.
        return super.mouseScrolled(virtualMouseX(mouseX), virtualMouseY(mouseY), deltaX, deltaY);
    }

    @Override
    public ScreenRectangle getRectangle()
    {
        // Reports the virtual area as the screen bounds, so anything laid out against it uses the
        // same units as the scaled drawing.
        return this.responsiveLayout == null ? super.getRectangle()
            : new ScreenRectangle(0, 0, this.responsiveLayout.virtualWidth(), this.responsiveLayout.virtualHeight());
    }

    private int virtualMouseX(double mouseX)
    {
        return this.responsiveLayout == null ? (int) Math.floor(mouseX) : this.responsiveLayout.virtualMouseX(mouseX);
    }

    private int virtualMouseY(double mouseY)
    {
        return this.responsiveLayout == null ? (int) Math.floor(mouseY) : this.responsiveLayout.virtualMouseY(mouseY);
    }

    private MouseButtonEvent virtualEvent(MouseButtonEvent event)
    {
        // Rebuilds the event at virtual coordinates while keeping its button information.
        return new MouseButtonEvent(virtualMouseX(event.x()), virtualMouseY(event.y()), event.buttonInfo());
    }
}
