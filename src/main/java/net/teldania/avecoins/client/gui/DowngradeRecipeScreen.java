/*
 * Edits how many coins one downgrade of a coin yields, showing the fixed source-to-result
 * conversion and a count field. Save and Restore each send a JSON request to the server and set a
 * pending action, which blocks further requests until showResult is called. showResult then
 * updates the local RecipesConfig copy and the field value only if the pending action succeeded,
 * and rebuilds the widgets so the field shows the new count. Closing or going back returns to the
 * parent recipe editor.
 */
package net.teldania.avecoins.client.gui;

import com.google.gson.JsonObject;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.teldania.avecoins.config.RecipesConfig;
import net.teldania.avecoins.network.ClientNetworking;
import net.teldania.avecoins.network.ServerboundAvecoinsPayload;

/**
 * Editor page for a coin's downgrade recipe; only the output count is editable.
 */
public final class DowngradeRecipeScreen extends AvecoinsScreen {
    /**
     * Screen reopened by the header back button and by onClose.
     */
    private final RecipeEditorScreen parent;
    private final RecipesConfig recipes;
    private final String sourceId;
    private final String resultId;
    private EditBox countBox;
    /**
     * Kept in step with the field through its responder, so a widget rebuild refills the field
     * with what was typed or with the count showResult applied.
     */
    private String countValue;
    /**
     * Status key passed to renderStatusBox; set to empty when a request is sent, so an old message
     * disappears while it is pending.
     */
    private String resultCode = "";
    /**
     * Records which request awaits an answer; while it is not NONE, save and restore do nothing.
     */
    private PendingAction pendingAction = PendingAction.NONE;
    /**
     * The count sent by save, kept so showResult stores exactly that value and not whatever the
     * field holds when the answer arrives.
     */
    private int pendingCount;

    public DowngradeRecipeScreen(RecipeEditorScreen parent, RecipesConfig recipes, String sourceId) {
        super(Component.translatable("gui.avecoins.recipe.downgrade.title"));
        this.parent = parent;
        this.recipes = recipes;
        this.sourceId = sourceId;

        // The downgrade result is fixed; only the count is editable.
        this.resultId = RecipesConfig.DOWNGRADE_RESULTS.get(sourceId);

        if (resultId == null) {
            throw new IllegalArgumentException("Coin has no downgrade recipe: " + sourceId);
        }

        // With no saved override, the field starts at RecipesConfig.DEFAULT_DOWNGRADE_COUNT.
        this.countValue = Integer.toString(recipes.downgradeCounts.getOrDefault(sourceId, RecipesConfig.DEFAULT_DOWNGRADE_COUNT));
    }

    protected void init() {
        layoutPanel(420, 290);
        addHeaderBackButton(parent);

// Compact count field centred below the conversion.
        countBox = new EditBox(font, panelLeft + panelWidth / 2 - 28, panelTop + 170, 56, 20,
                Component.translatable("gui.avecoins.recipe.count"));
        // Two characters allow at most 99 to be typed; save narrows this to the 1 to 64 range.
        countBox.setMaxLength(2);
        countBox.setValue(countValue);
        countBox.setResponder(value -> countValue = value);
        addRenderableWidget(countBox);

        addRenderableWidget(new PanelButton(panelLeft + 55, panelTop + 224, 140, 22,
                Component.translatable("gui.avecoins.save"), PanelButton.Variant.PRIMARY, button -> save()));
        addRenderableWidget(new PanelButton(panelLeft + 225, panelTop + 224, 140, 22,
                Component.translatable("gui.avecoins.recipe.restore"), PanelButton.Variant.DANGER,
                button -> restore()));
    }

    private void save() {
        // Blocks a second request before the first is answered.
        if (pendingAction != PendingAction.NONE) {
            return;
        }

        try {
            // An empty or non-numeric field throws NumberFormatException, which the catch below
            // turns into the invalid_downgrade_count status.
            int count = Integer.parseInt(countBox.getValue());

            // For example 0 or 65 are rejected the same way as unparseable text, and nothing is
            // sent.
            if (count < 1 || count > 64) {
                throw new IllegalArgumentException();
            }

            pendingCount = count;
            pendingAction = PendingAction.SAVE;
            resultCode = "";

            JsonObject request = new JsonObject();
            request.addProperty("sourceId", sourceId);
            request.addProperty("count", count);

            ClientNetworking.send(new ServerboundAvecoinsPayload("save_downgrade_recipe", request.toString()));
        } catch (RuntimeException exception) {
            // Pending state stays NONE here, because the exception is thrown before the pending
            // action is set.
            resultCode = "invalid_downgrade_count";
        }
    }

    private void restore() {
        if (pendingAction != PendingAction.NONE) {
            return;
        }

        // No local value changes yet; the stored override is only removed once a successful result
        // arrives.
        pendingAction = PendingAction.RESTORE;
        resultCode = "";

        JsonObject request = new JsonObject();
        request.addProperty("sourceId", sourceId);

        ClientNetworking.send(new ServerboundAvecoinsPayload("restore_downgrade_recipe", request.toString()));
    }

    /**
     * Applies the answer to the pending request. On success after SAVE the pending count is
     * stored; on success after RESTORE the override is removed. A failure, or a success while
     * nothing is pending, only shows the code.
     */
    public void showResult(String code, boolean success) {
        if (success && pendingAction == PendingAction.SAVE) {
            recipes.downgradeCounts.put(sourceId, pendingCount);
            countValue = Integer.toString(pendingCount);
        } else if (success && pendingAction == PendingAction.RESTORE) {
            // Removing the key lets getOrDefault fall back to the default count, matching the
            // value set in the field below.
            recipes.downgradeCounts.remove(sourceId);
            countValue = Integer.toString(RecipesConfig.DEFAULT_DOWNGRADE_COUNT);
        }

        pendingAction = PendingAction.NONE;
        resultCode = code;
        // Re-runs init, which recreates the count field from countValue and so shows the applied
        // count.
        rebuildWidgets();
    }

    @Override
    protected void renderPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderHeader(graphics, null);
        drawSectionTitle(graphics, Component.translatable("gui.avecoins.recipe.downgrade.conversion"), panelTop + 49);
        renderCoin(graphics, sourceId, panelLeft + 116, panelTop + 79);
        graphics.centeredText(font, Component.literal("→").withStyle(ChatFormatting.BOLD),
                panelLeft + panelWidth / 2, panelTop + 84, GuiTheme.MUTED);
        renderCoin(graphics, resultId, panelLeft + 304, panelTop + 79);
        drawCenteredScaledWrappedAt(graphics, Component.translatable("gui.avecoins.recipe.downgrade.help"),
                panelLeft + panelWidth / 2, panelTop + 111, 330, 0.85F, GuiTheme.MUTED);
        divider(graphics, panelTop + 139, 34);
        drawSectionTitle(graphics, Component.translatable("gui.avecoins.recipe.downgrade.output"), panelTop + 153);
        drawCenteredWrapped(graphics, Component.translatable("gui.avecoins.recipe.downgrade.count_help"),
                panelTop + 198, 300, GuiTheme.MUTED);
        renderStatusBox(graphics, resultCode);
    }

// Draws the item icon and its bold name as one group centred on centerX.
    private void renderCoin(GuiGraphicsExtractor graphics, String itemId, int centerX, int y) {
        // Icon and name are centred as one group: the name starts 20 pixels after the icon. For
        // example, a 60 pixel name at centerX 116 gives width 80 and x 76, so the icon sits at 76
        // and the name at 96.
        Identifier id = Identifier.parse(itemId);
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(id));
        Component name = stack.getHoverName().copy()
                .withStyle(ChatFormatting.BOLD);
        int width = 20 + font.width(name);
        int x = centerX - width / 2;
        graphics.item(stack, x, y);
        graphics.text(font, name, x + 20, y + 4, GuiTheme.TEXT, false);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    private enum PendingAction {
        NONE,
        SAVE,
        RESTORE
    }
}
