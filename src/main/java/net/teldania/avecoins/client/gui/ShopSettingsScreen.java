/*
 * Lets the player edit the shop's general settings and send them to the server. The constructor
 * reads the snapshot's "general" object into a GeneralConfig that the screen edits in place. The
 * two toggle buttons flip its booleans and rebuild the widgets so their labels and colours follow.
 * The two text boxes copy their text into draft fields, so a rebuild keeps what was typed. Saving
 * copies both boxes into the config and sends the whole config as JSON under "save_general", while
 * a non-blank result code replaces the restart notice in the footer.
 */
package net.teldania.avecoins.client.gui;

import com.google.gson.JsonObject;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.teldania.avecoins.config.AtomicJsonStore;
import net.teldania.avecoins.config.GeneralConfig;
import net.teldania.avecoins.network.ClientNetworking;
import net.teldania.avecoins.network.ServerboundAvecoinsPayload;

public final class ShopSettingsScreen extends AvecoinsScreen {
    /**
     * Kept so the back button can rebuild the dashboard and so each frame can read
     * aliasRestartRequired, which must be present in it.
     */
    private final JsonObject dashboardSnapshot;
    private final GeneralConfig config;
    /**
     * Blank means no status; any other value is drawn in a status box on the next frame, ahead of
     * the restart notice.
     */
    private String resultCode;
    /**
     * The drafts outlive rebuildWidgets: init recreates both boxes from them, so toggling a switch
     * does not wipe text that was typed but not saved.
     */
    private String commandDraft;
    private String shopNameDraft;
    private EditBox commandBox;
    private EditBox nameBox;

    public ShopSettingsScreen(JsonObject dashboardSnapshot) {
        // An empty result code means the screen opens without a status box.
        this(dashboardSnapshot, "");
    }

    public ShopSettingsScreen(JsonObject dashboardSnapshot, String resultCode) {
        super(Component.translatable("gui.avecoins.shop_settings.title"));
        this.dashboardSnapshot = dashboardSnapshot;
        // This is a separate object built from the snapshot, so toggles and edits stay local until
        // save sends them; leaving by the back button drops them.
        this.config = AtomicJsonStore.gson().fromJson(
                dashboardSnapshot.getAsJsonObject("general"),
                GeneralConfig.class
        );
        this.resultCode = resultCode;
        // The command is stored without a slash and shown with one, so "shop" appears as "/shop",
        // and a null or blank command gives an empty box.
        commandDraft = displayCommand(config.customShopCommand);
        // A name equal to DEFAULT_SHOP_NAME shows as an empty box instead of the default text.
        shopNameDraft = GeneralConfig.DEFAULT_SHOP_NAME.equals(config.shopName) ? "" : config.shopName;
    }

    @Override
    protected void init() {
        layoutPanel(440, 458);
        addHeaderBackButton(new DashboardScreen(dashboardSnapshot, ""));
        int toggleWidth = 86;
        // Both toggles sit 96 px in from the panel's right edge; with the 440 px panel this puts x
        // at panelLeft + 258, to the right of the text centred at panelLeft + 140.
        addRenderableWidget(new PanelButton(panelLeft + panelWidth - toggleWidth - 96, panelTop + 129, toggleWidth, 20,
                masterToggleLabel(), PanelButton.Variant.PRIMARY, toggleColor(), button -> {
            config.shopEnabled = !config.shopEnabled;
            // rebuildWidgets runs init again, so the label and colour are recomputed from the
            // flipped flag.
            rebuildWidgets();
        }));
        addRenderableWidget(new PanelButton(panelLeft + panelWidth - toggleWidth - 96, panelTop + 196, toggleWidth, 20,
                conversionToggleLabel(), PanelButton.Variant.PRIMARY, conversionToggleColor(), button -> {
            config.automaticCoinConversion = !config.automaticCoinConversion;
            rebuildWidgets();
        }));

        int fieldX = panelLeft + 38;
        int fieldWidth = 150;
        // The 33-character limit includes the leading slash the box shows; the name box allows 48.
        commandBox = field(fieldX, panelTop + 274, fieldWidth, 33, commandDraft);
        // The responder keeps the draft in step with every keystroke, which is what a later
        // rebuild restores.
        commandBox.setResponder(value -> commandDraft = value);
        nameBox = field(fieldX, panelTop + 338, fieldWidth, 48, shopNameDraft);
        nameBox.setResponder(value -> shopNameDraft = value);

        // Centred horizontally: (440 − 140) / 2 = 150 px from the panel's left edge.
        addRenderableWidget(new PanelButton(panelLeft + (panelWidth - 140) / 2, panelTop + 391, 140, 22,
                Component.translatable("gui.avecoins.save"), PanelButton.Variant.PRIMARY, button -> save()));
    }

    private EditBox field(int x, int y, int width, int maxLength, String value) {
        EditBox box = new EditBox(font, x, y, width, 20, Component.empty());
        // The limit is set before the value because setValue trims text to the current maximum
        // length.
        box.setMaxLength(maxLength);
        box.setValue(value);
        addRenderableWidget(box);
        return box;
    }

    private void save() {
        // The typed command is normalised back to the slash-free stored form.
        config.customShopCommand = normalizeCommand(commandBox.getValue());
        // The name is sent exactly as typed, untrimmed, including an empty string.
        config.shopName = nameBox.getValue();
        ClientNetworking.send(new ServerboundAvecoinsPayload(
                "save_general",
                AtomicJsonStore.gson().toJson(config)
        ));
    }

    private static String displayCommand(String command) {
        return command == null || command.isBlank() ? "" : "/" + command;
    }

    private static String normalizeCommand(String command) {
        // Trims, removes one leading slash, then trims again, so " / shop " becomes "shop", but
        // "//shop" keeps one slash as "/shop".
        String normalized = command == null ? "" : command.trim();
        return normalized.startsWith("/") ? normalized.substring(1).trim() : normalized;
    }

    @Override
    protected void renderPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderHeader(graphics, null);
        drawSectionTitle(graphics,
                Component.translatable("gui.avecoins.shop_settings.configuration"), panelTop + 47);
        drawCenteredWrapped(graphics,
                Component.translatable("gui.avecoins.shop_settings.subtitle"),
                panelTop + 62, 220, GuiTheme.MUTED);
        divider(graphics, panelTop + 97, 26);

        // The help text centres on panelLeft + 140, to the left of the toggles placed in init.
        int settingsCenterX = panelLeft + 140;
        drawSectionTitleAt(graphics, Component.translatable("gui.avecoins.shop_settings.master"),
                settingsCenterX, panelTop + 117);
        drawCenteredWrappedAt(graphics, Component.translatable("gui.avecoins.shop_settings.master_help"),
                settingsCenterX, panelTop + 133, 220, GuiTheme.MUTED);
        drawSectionTitleAt(graphics, Component.translatable("gui.avecoins.shop_settings.auto_conversion"),
                settingsCenterX, panelTop + 184);
        drawCenteredWrappedAt(graphics, Component.translatable("gui.avecoins.shop_settings.auto_conversion_help"),
                settingsCenterX, panelTop + 200, 220, GuiTheme.MUTED);
        divider(graphics, panelTop + 239, 26);

        // These match the field x used in init; each label sits 16 px above its box, and each
        // example line sits 4 px below the 20 px box.
        int fieldX = panelLeft + 38;
        int descriptionX = panelLeft + 225;
        fieldLabel(graphics, "/", "gui.avecoins.shop_settings.command", fieldX, panelTop + 258);
        drawScaledText(graphics,
                Component.translatable("gui.avecoins.shop_settings.command_example"),
                fieldX, panelTop + 298, 0.7F, GuiTheme.MUTED);
        drawScaledWrapped(graphics,
                Component.translatable("gui.avecoins.shop_settings.command_note"),
                descriptionX, panelTop + 258, 176, 0.9F, GuiTheme.MUTED);
        fieldLabel(graphics, "✎", "gui.avecoins.shop_settings.name", fieldX, panelTop + 322);
        drawScaledText(graphics,
                Component.translatable("gui.avecoins.shop_settings.name_example"),
                fieldX, panelTop + 362, 0.7F, GuiTheme.MUTED);
        drawScaledWrapped(graphics,
                Component.translatable("gui.avecoins.shop_settings.name_help"),
                descriptionX, panelTop + 322, 176, 0.9F, GuiTheme.MUTED);
        // A status from a save takes priority; the restart warning appears only when no result
        // code is set.
        if (!resultCode.isBlank()) {
            renderStatusBox(graphics, resultCode);
        } else if (dashboardSnapshot.get("aliasRestartRequired").getAsBoolean()) {
            renderFooterBox(graphics,
                    Component.translatable("gui.avecoins.shop_settings.restart_pending"),
                    GuiTheme.INFO_BOX, GuiTheme.WARNING);
        }
    }

    private void fieldLabel(GuiGraphicsExtractor graphics, String icon, String translationKey, int x, int y) {
        // The icon is grey and the translated label bold white; the colour passed to text is the
        // base for unstyled parts.
        Component label = Component.literal(icon + " ").withStyle(ChatFormatting.GRAY)
                .append(Component.translatable(translationKey).withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD));
        graphics.text(font, label, x, y, GuiTheme.TEXT);
    }

    private Component masterToggleLabel() {
        // A check mark or a cross goes before the translated on or off word.
        return Component.literal(config.shopEnabled ? "✓ " : "✕ ")
                .append(Component.translatable(config.shopEnabled ? "gui.avecoins.enabled" : "gui.avecoins.disabled"));
    }

    private int toggleColor() {
        return config.shopEnabled ? GuiTheme.SUCCESS : GuiTheme.ERROR;
    }

    private Component conversionToggleLabel() {
        return Component.literal(config.automaticCoinConversion ? "✓ " : "✕ ")
                .append(Component.translatable(config.automaticCoinConversion
                        ? "gui.avecoins.enabled" : "gui.avecoins.disabled"));
    }

    private int conversionToggleColor() {
        return config.automaticCoinConversion ? GuiTheme.SUCCESS : GuiTheme.ERROR;
    }

    /**
     * No rebuild is needed, because renderPanel reads the field on every frame.
     */
    public void showResult(String code) {
        resultCode = code;
    }
}
