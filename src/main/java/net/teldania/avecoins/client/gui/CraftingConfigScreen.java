/*
 * Editor for crafting settings in one of two modes, coins or tickets, built from the dashboard's
 * JSON snapshot. The mode selects the item list, the per-item toggle map, the master enable flag,
 * and the payload action used to save. The master button and per-item toggles change only the
 * local CraftingConfig and rebuild the widgets so their labels refresh. Nothing is sent until
 * Save, which sends the whole config as JSON. The recipe Edit buttons open RecipeEditorScreen,
 * which receives this screen and the shared RecipesConfig object.
 */
package net.teldania.avecoins.client.gui;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.teldania.avecoins.config.AtomicJsonStore;
import net.teldania.avecoins.config.CraftingConfig;
import net.teldania.avecoins.config.RecipesConfig;
import net.teldania.avecoins.network.ClientNetworking;
import net.teldania.avecoins.network.ServerboundAvecoinsPayload;

public final class CraftingConfigScreen extends AvecoinsScreen {
    public enum Mode { COINS, TICKETS }

    private final JsonObject dashboardSnapshot;
    private final Mode mode;
    private final CraftingConfig config;
    private final RecipesConfig recipes;
    private String resultCode;

    public CraftingConfigScreen(JsonObject dashboardSnapshot, Mode mode) {
        this(dashboardSnapshot, mode, "");
    }

    /**
     * Deserializes the snapshot's "crafting" and "recipes" objects into fresh config instances, so
     * local edits do not touch the snapshot JSON itself.
     */
    public CraftingConfigScreen(JsonObject dashboardSnapshot, Mode mode, String resultCode) {
        this(dashboardSnapshot, mode,
                AtomicJsonStore.gson().fromJson(dashboardSnapshot.getAsJsonObject("crafting"), CraftingConfig.class),
                AtomicJsonStore.gson().fromJson(dashboardSnapshot.getAsJsonObject("recipes"), RecipesConfig.class),
                resultCode);
    }

    CraftingConfigScreen(JsonObject dashboardSnapshot, Mode mode, CraftingConfig config, RecipesConfig recipes, String resultCode) {
        super(Component.translatable(mode == Mode.COINS ? "gui.avecoins.coins.title" : "gui.avecoins.tickets.title"));
        this.dashboardSnapshot = dashboardSnapshot;
        this.mode = mode;
        this.config = config;
        this.recipes = recipes;
        this.resultCode = resultCode;
    }

    @Override
    protected void init() {
        List<String> items = items();
        // The panel grows by 34 px per item row. For example, 3 items give a height of 266 + 102 =
        // 368.
        layoutPanel(410, 266 + items.size() * 34);
        // The back button leads to a new dashboard built from the same snapshot with a blank
        // status.
        addHeaderBackButton(new DashboardScreen(dashboardSnapshot, ""));
        int masterWidth = 86;
        addRenderableWidget(new PanelButton(panelLeft + panelWidth - masterWidth - 62, panelTop + 127, masterWidth, 20,
                toggleLabel(masterEnabled()), PanelButton.Variant.PRIMARY, toggleColor(masterEnabled()), button -> {
            setMaster(!masterEnabled());
            resultCode = "";
            // Rebuilding recreates every widget, so the master and row buttons show the new state.
            rebuildWidgets();
        }));
        int rowY = panelTop + 180;
        int toggleX = panelLeft + panelWidth - 108, editX = toggleX - 92;
        Map<String, Boolean> toggles = toggles();
        // When the master switch is off, the row toggles are only drawn as disabled. They can
        // still be clicked, and toggleRecipe then reports a status code instead of changing
        // anything.
        boolean individualControlsEnabled = masterEnabled();
        for (String itemId : items) {
            int currentY = rowY;
            PanelButton editButton = new PanelButton(editX, currentY, 86, 20,
                    Component.translatable("gui.avecoins.recipe.edit"), PanelButton.Variant.SECONDARY,
                    button -> editRecipe(itemId));
            addRenderableWidget(editButton);
            // A missing entry counts as enabled; toggleRecipe uses the same default.
            boolean enabled = toggles.getOrDefault(itemId, true);
            PanelButton toggleButton = new PanelButton(toggleX, currentY, 80, 20,
                    toggleLabel(enabled), PanelButton.Variant.PRIMARY, toggleColor(enabled),
                    button -> toggleRecipe(itemId));
            toggleButton.setVisuallyDisabled(!individualControlsEnabled);
            addRenderableWidget(toggleButton);
            rowY += 34;
        }
        int saveY = rowY + 16;
        // The save button sits 16 px below the last row, and the action name depends on the mode.
        addRenderableWidget(new PanelButton(panelLeft + (panelWidth - 140) / 2, saveY, 140, 22,
                Component.translatable("gui.avecoins.save"), PanelButton.Variant.PRIMARY, button -> ClientNetworking.send(new ServerboundAvecoinsPayload(
                mode == Mode.COINS ? "save_crafting_coins" : "save_crafting_tickets", AtomicJsonStore.gson().toJson(config)))));
    }

    @Override
    protected void renderPanel(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        renderHeader(g, null);
        drawSectionTitle(g, Component.translatable("gui.avecoins.crafting.configuration"), panelTop + 47);
        drawCenteredWrapped(g, Component.translatable(mode == Mode.COINS ? "gui.avecoins.coins.subtitle" : "gui.avecoins.tickets.subtitle"),
                panelTop + 62, 220, GuiTheme.MUTED);
        divider(g, panelTop + 97, 26);
        int craftingCenterX = panelLeft + 142;
        drawSectionTitleAt(g, Component.translatable("gui.avecoins.crafting.master"), craftingCenterX, panelTop + 116);
        drawCenteredWrappedAt(g, Component.translatable(mode == Mode.COINS ? "gui.avecoins.coins.master_help" : "gui.avecoins.tickets.master_help"),
                craftingCenterX, panelTop + 132, 230, GuiTheme.MUTED);
        divider(g, panelTop + 166, 26);
        // Row positions must match init: rows start at panelTop + 180 and step by 34 px, so each
        // item's icon and text line up with its buttons.
        int rowY = panelTop + 180;
        for (String itemId : items()) {
            Identifier id = Identifier.parse(itemId);
            g.item(new ItemStack(BuiltInRegistries.ITEM.getValue(id)), panelLeft + 28, rowY + 1);
            // The display name comes from the translation key "item.<namespace>.<path>".
            g.text(font, Component.translatable("item." + id.getNamespace() + "." + id.getPath()).withStyle(ChatFormatting.BOLD), panelLeft + 52, rowY + 1, GuiTheme.TEXT);
            // A recipe is marked custom when its item id is a key in customRecipes; otherwise it
            // is shown as default.
            boolean custom = recipes.customRecipes.containsKey(itemId);
            drawScaledText(g, Component.translatable(custom ? "gui.avecoins.recipe.custom" : "gui.avecoins.recipe.default"), panelLeft + 52, rowY + 14, 0.75F, custom ? GuiTheme.SUCCESS : GuiTheme.MUTED);
            rowY += 34;
        }
        renderStatusBox(g, resultCode);
    }

    private List<String> items() { return mode == Mode.COINS ? CraftingConfig.COINS : CraftingConfig.TICKETS; }
    private Map<String, Boolean> toggles() { return mode == Mode.COINS ? config.coins : config.tickets; }
    private boolean masterEnabled() { return mode == Mode.COINS ? config.coinCraftingEnabled : config.ticketCraftingEnabled; }
    private void setMaster(boolean value) {
        if (mode == Mode.COINS) config.coinCraftingEnabled = value;
        else config.ticketCraftingEnabled = value;
    }
    /**
     * Clears the status so it does not remain when the editor returns to this screen.
     */
    private void editRecipe(String itemId) { resultCode = ""; minecraft.gui.setScreen(new RecipeEditorScreen(this, recipes, itemId)); }
    private void toggleRecipe(String itemId) {
        if (!masterEnabled()) {
            resultCode = "crafting_master_toggle_disabled";
            return;
        }
        Map<String, Boolean> toggles = toggles();
        // Flips the stored value, treating a missing entry as enabled, so the first click on an
        // unset item stores false.
        toggles.put(itemId, !toggles.getOrDefault(itemId, true));
        resultCode = "";
        rebuildWidgets();
    }
    private static Component toggleLabel(boolean enabled) {
        return Component.literal(enabled ? "✓ " : "✕ ").append(Component.translatable(
                enabled ? "gui.avecoins.enabled" : "gui.avecoins.disabled"));
    }
    private static int toggleColor(boolean enabled) { return enabled ? GuiTheme.SUCCESS : GuiTheme.ERROR; }
    /**
     * Sets the status code shown by renderStatusBox on the next frame.
     */
    public void showResult(String code) { resultCode = code; }
}
