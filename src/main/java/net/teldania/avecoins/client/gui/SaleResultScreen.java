/*
 * Shows the outcome of a completed sale: a success box with a check mark and the message for the
 * given code, plus buttons to return to the shop or close. The snapshot passed in is used only to
 * reopen the shop screen straight away.
 */
package net.teldania.avecoins.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.teldania.avecoins.network.ClientNetworking;
import net.teldania.avecoins.network.ServerboundAvecoinsPayload;
import net.teldania.avecoins.shop.ShopService;

public final class SaleResultScreen extends AvecoinsScreen
{
    private final String code;
    private final ShopService.ShopSnapshot snapshot;

    public SaleResultScreen(String code, ShopService.ShopSnapshot snapshot)
    {
        super(Component.translatable("gui.avecoins.sale.success_title"));
        this.code = code;
        this.snapshot = snapshot;
    }

    @Override
    protected void init()
    {
        layoutPanel(370, 220);
        int buttonWidth = 128;
        int gap = 18;
        // Centres both buttons and the gap between them; for a 370-wide panel that is (370 - 256 -
        // 18) / 2 = 48 pixels from the left edge.
        int buttonLeft = this.panelLeft + (this.panelWidth - buttonWidth * 2 - gap) / 2;
        addRenderableWidget(new PanelButton(buttonLeft, this.panelTop + 152, buttonWidth, 22,
            Component.translatable("gui.avecoins.sale.back_shop"), PanelButton.Variant.SECONDARY,
            button -> backToShop()));
        addRenderableWidget(new PanelButton(buttonLeft + buttonWidth + gap, this.panelTop + 152, buttonWidth, 22,
            Component.translatable("gui.avecoins.close"), PanelButton.Variant.DANGER, button -> onClose()));
    }

    private void backToShop()
    {
        // The stored snapshot is shown at once, and a request for fresh shop data follows.
        this.minecraft.gui.setScreen(new ShopScreen(this.snapshot));
        ClientNetworking.send(new ServerboundAvecoinsPayload("request_shop", "{}"));
    }

    @Override
    protected void renderPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
    {
        renderHeader(graphics, null);
        int boxX = this.panelLeft + 28;
        int boxY = this.panelTop + 58;
        graphics.fill(boxX, boxY, this.panelLeft + this.panelWidth - 28, boxY + 72, GuiTheme.SUCCESS_BOX);
        graphics.centeredText(this.font, Component.literal("✓"),
            this.panelLeft + this.panelWidth / 2, boxY + 12, GuiTheme.TEXT);
        // The code forms the translation key message.avecoins.<code>, wrapped to the panel width
        // minus 86.
        drawCenteredWrappedAt(graphics, Component.translatable("message.avecoins." + this.code),
            this.panelLeft + this.panelWidth / 2, boxY + 34, this.panelWidth - 86, GuiTheme.TEXT);
    }
}
