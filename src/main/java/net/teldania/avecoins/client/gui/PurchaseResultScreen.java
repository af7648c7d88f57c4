/*
 * Shows the outcome of a purchase, a coloured box with a tick or cross over the message for the
 * result code, and offers ways out. Buttons go back to the shop, back to the cart when a cart
 * screen was passed in, and close; they are centred as a group of two or three. Going back to the
 * shop reopens the given ShopScreen, or one built from the snapshot, and asks the server for the
 * shop again with "request_shop".
 */
package net.teldania.avecoins.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.teldania.avecoins.network.ClientNetworking;
import net.teldania.avecoins.network.ServerboundAvecoinsPayload;
import net.teldania.avecoins.shop.ShopService;

public final class PurchaseResultScreen extends AvecoinsScreen
{
    private final boolean success;
    private final String code;
    private final ShopService.ShopSnapshot snapshot;
    private final ShopScreen shop;
    private final CartScreen cart;

    public PurchaseResultScreen(boolean success, String code, ShopService.ShopSnapshot snapshot)
    {
        this(success, code, snapshot, null, null);
    }

    public PurchaseResultScreen(boolean success, String code, ShopService.ShopSnapshot snapshot,
        ShopScreen shop, CartScreen cart)
    {
        super(Component.translatable(success ? "gui.avecoins.purchase.success_title" : "gui.avecoins.purchase.failure_title"));
        this.success = success;
        this.code = code;
        this.snapshot = snapshot;
        this.shop = shop;
        this.cart = cart;
    }

    @Override
    protected void init()
    {
        layoutPanel(370, 220);
        int buttonWidth = 104;
        int gap = 12;
        int buttons = this.cart == null ? 2 : 3;
        // Centres the group. With panel width 370 and three buttons, (370 - 312 - 24) / 2 = 17;
        // with two buttons, (370 - 208 - 12) / 2 = 75.
        int buttonLeft = this.panelLeft + (this.panelWidth - buttonWidth * buttons - gap * (buttons - 1)) / 2;
        addRenderableWidget(new PanelButton(buttonLeft, this.panelTop + 152, buttonWidth, 22,
            Component.translatable("gui.avecoins.purchase.back_shop"), PanelButton.Variant.SECONDARY,
            button -> backToShop()));
        if (this.cart != null)
        {
            // buttonLeft only advances when the cart button exists, so the close button at
            // buttonLeft + width + gap always lands right after the last button placed.
            buttonLeft += buttonWidth + gap;
            addRenderableWidget(new PanelButton(buttonLeft, this.panelTop + 152, buttonWidth, 22,
                Component.translatable("gui.avecoins.purchase.back_cart"), PanelButton.Variant.SECONDARY,
                button -> this.minecraft.gui.setScreen(this.cart)));
        }
        addRenderableWidget(new PanelButton(buttonLeft + buttonWidth + gap, this.panelTop + 152, buttonWidth, 22,
            Component.translatable("gui.avecoins.close"), PanelButton.Variant.DANGER, button -> onClose()));
    }

    private void backToShop()
    {
        // A passed-in ShopScreen is reused as it was before the purchase, and the request that
        // follows asks the server for current shop data.
        this.minecraft.gui.setScreen(this.shop != null ? this.shop : new ShopScreen(this.snapshot));
        ClientNetworking.send(new ServerboundAvecoinsPayload("request_shop", "{}"));
    }

    @Override
    protected void renderPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
    {
        renderHeader(graphics, null);
        int boxX = this.panelLeft + 28;
        int boxY = this.panelTop + 58;
        graphics.fill(boxX, boxY, this.panelLeft + this.panelWidth - 28, boxY + 72, this.success ? GuiTheme.SUCCESS_BOX : GuiTheme.DANGER);
        graphics.centeredText(this.font, Component.literal(this.success ? "✓" : "✕"),
            this.panelLeft + this.panelWidth / 2, boxY + 12, GuiTheme.TEXT);
        // The code becomes the suffix of the "message.avecoins." translation key.
        drawCenteredWrappedAt(graphics, Component.translatable("message.avecoins." + this.code),
            this.panelLeft + this.panelWidth / 2, boxY + 34, this.panelWidth - 86, GuiTheme.TEXT);
    }
}
