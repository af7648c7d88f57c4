/*
 * Modal yes/no prompt that shows a warning mark and a wrapped message, then returns to the screen
 * it was opened from. Cancel, Escape (through onClose) and Confirm all restore the parent screen.
 * Only Confirm then runs the supplied action.
 */
package net.teldania.avecoins.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ConfirmActionScreen extends AvecoinsScreen {
    private final Screen parent;
    private final Component message;
    private final Runnable confirmed;

    public ConfirmActionScreen(Screen parent, Component message, Runnable confirmed) {
        super(Component.translatable("gui.avecoins.confirm.title"));
        this.parent = parent;
        this.message = message;
        this.confirmed = confirmed;
    }

    @Override
    protected void init() {
        layoutPanel(420, 240);
        addRenderableWidget(new PanelButton(panelLeft + 34, panelTop + 172, 140, 22,
                Component.translatable("gui.avecoins.cancel"), PanelButton.Variant.SECONDARY,
                button -> minecraft.gui.setScreen(parent)));
        addRenderableWidget(new PanelButton(panelLeft + panelWidth - 174, panelTop + 172, 140, 22,
                Component.translatable("gui.avecoins.confirm"), PanelButton.Variant.DANGER, button -> {
                    // The parent is restored before the action runs, so any screen the action
                    // opens replaces the parent rather than being overwritten by it.
                    minecraft.gui.setScreen(parent);
                    confirmed.run();
                }));
    }

    @Override
    protected void renderPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderHeader(graphics, null);
        divider(graphics, panelTop + 48);
        graphics.fill(panelLeft + 30, panelTop + 68, panelLeft + panelWidth - 30, panelTop + 145, GuiTheme.SURFACE);
        graphics.centeredText(font, Component.literal("!"), panelLeft + panelWidth / 2, panelTop + 82, GuiTheme.WARNING);
        drawCenteredWrappedAt(graphics, message, panelLeft + panelWidth / 2, panelTop + 103, panelWidth - 92, GuiTheme.TEXT);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
