/*
 * Top-level admin menu built from a JSON snapshot that carries a result code and four permission
 * flags. Each flag enables or disables one button: coin crafting, ticket crafting, shop settings,
 * or reload configuration. The crafting and shop buttons open their screens with the same
 * snapshot. Reload sends a "reload_config" payload with an empty JSON body.
 */
package net.teldania.avecoins.client.gui;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.teldania.avecoins.network.ClientNetworking;
import net.teldania.avecoins.network.ServerboundAvecoinsPayload;

public final class DashboardScreen extends AvecoinsScreen {
    private final JsonObject snapshot;
    private String resultCode;

    public DashboardScreen(JsonObject snapshot) {
        // Takes the initial status from the snapshot's "result" field.
        this(snapshot, snapshot.get("result").getAsString());
    }

    public DashboardScreen(JsonObject snapshot, String resultCode) {
        super(Component.translatable("gui.avecoins.dashboard.title"));
        this.snapshot = snapshot;
        this.resultCode = resultCode;
    }

    @Override
    protected void init() {
        layoutPanel(250, 348);
        int buttonWidth = 136;
        int x = panelLeft + (panelWidth - buttonWidth) / 2;
        // The three navigation buttons are stacked 30 px apart from this y, and the reload button
        // sits lower, below the configuration divider.
        int y = panelTop + 105;
        PanelButton coins = new PanelButton(x, y, buttonWidth, 24,
                Component.translatable("gui.avecoins.dashboard.coins"), PanelButton.Variant.PRIMARY,
                button -> minecraft.gui.setScreen(new CraftingConfigScreen(snapshot, CraftingConfigScreen.Mode.COINS)));
        // Denied options stay visible but inactive.
        coins.active = snapshot.get("canConfigureCoins").getAsBoolean();
        addRenderableWidget(coins);
        PanelButton tickets = new PanelButton(x, y + 30, buttonWidth, 24,
                Component.translatable("gui.avecoins.dashboard.tickets"), PanelButton.Variant.PRIMARY,
                button -> minecraft.gui.setScreen(new CraftingConfigScreen(snapshot, CraftingConfigScreen.Mode.TICKETS)));
        tickets.active = snapshot.get("canConfigureTickets").getAsBoolean();
        addRenderableWidget(tickets);
        PanelButton shop = new PanelButton(x, y + 60, buttonWidth, 24,
                Component.translatable("gui.avecoins.dashboard.shop"), PanelButton.Variant.PRIMARY,
                button -> minecraft.gui.setScreen(new ShopSettingsScreen(snapshot)));
        shop.active = snapshot.get("canConfigureShop").getAsBoolean();
        addRenderableWidget(shop);
        PanelButton reload = new PanelButton(x, panelTop + 278, buttonWidth, 24,
                Component.translatable("gui.avecoins.dashboard.reload"), PanelButton.Variant.PRIMARY,
                button -> ClientNetworking.send(new ServerboundAvecoinsPayload("reload_config", "{}")));
        reload.active = snapshot.get("canReloadConfig").getAsBoolean();
        addRenderableWidget(reload);
    }

    @Override
    protected void renderPanel(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        renderHeader(g, null);
        drawSectionTitle(g, Component.translatable("gui.avecoins.dashboard.options"), panelTop + 51);
        drawCenteredWrapped(g, Component.translatable("gui.avecoins.dashboard.subtitle"), panelTop + 70, 176, GuiTheme.MUTED);
        divider(g, panelTop + 207, 34);
        drawSectionTitle(g, Component.translatable("gui.avecoins.dashboard.configuration"), panelTop + 224);
        drawCenteredWrapped(g, Component.translatable("gui.avecoins.dashboard.configuration_help"), panelTop + 243, 176, GuiTheme.MUTED);
        renderStatusBox(g, resultCode);
    }

    /**
     * Replaces the status code drawn by renderStatusBox.
     */
    public void showResult(String code) { resultCode = code; }
}
