/*
 * Edits the custom crafting recipe for one result item: a 3x3 grid of ingredient ids and an output
 * count. Both start from the existing entry in the shared RecipesConfig, or from nine empty slots
 * and a count of 1. Widgets are built in init from the grid and countValue fields, so each change
 * to those fields is followed by rebuildWidgets or by a return to this screen. Save and restore
 * only send a request and mark a pending action. The local RecipesConfig changes in showResult,
 * and only when the reported outcome is a success. Results listed in DOWNGRADE_RESULTS get a
 * raised grid and an extra button that opens DowngradeRecipeScreen.
 */
package net.teldania.avecoins.client.gui;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.teldania.avecoins.config.AtomicJsonStore;
import net.teldania.avecoins.config.RecipeDefinition;
import net.teldania.avecoins.config.RecipesConfig;
import net.teldania.avecoins.network.ClientNetworking;
import net.teldania.avecoins.network.ServerboundAvecoinsPayload;

public final class RecipeEditorScreen extends AvecoinsScreen
{
    /**
     * Pixel offsets relative to panelLeft and panelTop. The DOWNGRADE_ values sit higher than the
     * STANDARD_ ones so the extra downgrade button and its help text fit below the grid.
     */
    private static final int CONTENT_PADDING = 35;
    private static final int INFO_WIDTH = 200;
    private static final int COLUMN_GAP = 50;
    private static final int SLOT_STEP = 42;
    private static final int GRID_SIZE = 122;
    private static final int INFO_ITEM_Y = 74;
    private static final int INFO_COUNT_LABEL_Y = 105;
    private static final int INFO_COUNT_BOX_Y = 122;
    private static final int INFO_HELP_Y = 149;
    private static final int INFO_DIVIDER_Y = 186;
    private static final int INFO_SAVE_Y = 205;
    private static final int INFO_RESTORE_Y = 235;
    private static final int INFO_RESTORE_HELP_Y = 262;
    private static final int DOWNGRADE_GRID_HELP_Y = 60;
    private static final int DOWNGRADE_GRID_TOP = 95;
    private static final int DOWNGRADE_CLEAR_Y = 229;
    private static final int DOWNGRADE_EDIT_Y = 261;
    private static final int DOWNGRADE_HELP_Y = 287;
    private static final int STANDARD_GRID_HELP_Y = 77;
    private static final int STANDARD_GRID_TOP = 116;
    private static final int STANDARD_CLEAR_Y = 254;

    private final CraftingConfigScreen parent;
    private final RecipesConfig recipes;
    private final String resultId;
    /**
     * Nine ingredient ids in row-major order, where an empty string means an empty slot. init
     * reads indices 0 to 8, so a stored recipe grid is expected to hold nine entries.
     */
    private final List<String> grid;
    private EditBox countBox;
    /**
     * Text of the count box kept outside the widget, because rebuildWidgets replaces the EditBox
     * and the new one is filled from this value.
     */
    private String countValue;
    /**
     * Message code passed to the status box; it is cleared while a request is pending and when
     * leaving for the ingredient selector.
     */
    private String resultCode = "";
    private PendingAction pendingAction = PendingAction.NONE;
    /**
     * Recipe sent with the last save, held until showResult so it is stored locally only if
     * success is reported.
     */
    private RecipeDefinition pendingRecipe;

    public RecipeEditorScreen(CraftingConfigScreen parent, RecipesConfig recipes, String resultId)
    {
        super(Component.translatable("gui.avecoins.recipe.editor.title"));
        this.parent = parent;
        this.recipes = recipes;
        this.resultId = resultId;
        RecipeDefinition existing = recipes.customRecipes.get(resultId);
        // The stored list is copied into a mutable ArrayList, so slot edits, set and fill never
        // touch the config entry before a successful save.
        this.grid = new ArrayList<>(existing == null ? Collections.nCopies(9, "") : existing.grid);
        this.countValue = Integer.toString(existing == null ? 1 : existing.count);
    }

    @Override
    protected void init()
    {
        layoutPanel(470, 360);
        addHeaderBackButton(this.parent);
        int infoX = this.panelLeft + CONTENT_PADDING;
        int infoCenterX = infoX + INFO_WIDTH / 2;
        int gridLeft = infoX + INFO_WIDTH + COLUMN_GAP;
        int gridTop = this.panelTop + (hasDowngrade() ? DOWNGRADE_GRID_TOP : STANDARD_GRID_TOP);
        // Slots map row-major: the column is index % 3 and the row is index / 3. Slot 5 therefore
        // sits at column 2, row 1, at gridLeft + 84 and gridTop + 42.
        for (int index = 0; index < 9; index++)
        {
            final int slot = index;
            addRenderableWidget(new GhostIngredientButton(gridLeft + index % 3 * SLOT_STEP,
                gridTop + index / 3 * SLOT_STEP,
                this.grid.get(index),
                () -> openIngredientSelector(slot),
                () -> clearSlot(slot)));
        }
        this.countBox = new EditBox(this.font, infoCenterX - 26, this.panelTop + INFO_COUNT_BOX_Y, 52, 20,
            Component.translatable("gui.avecoins.recipe.count"));
        // Two characters allow values up to 99; saveRecipe narrows that to 1..64.
        this.countBox.setMaxLength(2);
        this.countBox.setValue(this.countValue);
        // Keeps countValue in step with typing so a rebuild caused by a slot click does not reset
        // the count.
        this.countBox.setResponder(value -> this.countValue = value);
        addRenderableWidget(this.countBox);
        addRenderableWidget(new PanelButton(infoCenterX - 80, this.panelTop + INFO_SAVE_Y, 160, 20,
            Component.translatable("gui.avecoins.save"), PanelButton.Variant.PRIMARY, button -> saveRecipe()));
        addRenderableWidget(new PanelButton(infoCenterX - 80, this.panelTop + INFO_RESTORE_Y, 160, 20,
            Component.translatable("gui.avecoins.recipe.restore"), PanelButton.Variant.DANGER,
            button -> restoreRecipe()));
        addRenderableWidget(new PanelButton(gridLeft - 7, this.panelTop + (hasDowngrade() ? DOWNGRADE_CLEAR_Y : STANDARD_CLEAR_Y),
            136, 22, Component.translatable("gui.avecoins.recipe.clear_grid"), PanelButton.Variant.SECONDARY,
                button -> {
            // Only clears the local grid; nothing is sent until the recipe is saved.
            Collections.fill(this.grid, "");
            this.resultCode = "recipe_grid_cleared";
            rebuildWidgets();
        }));
        if (hasDowngrade())
        {
            addRenderableWidget(new PanelButton(gridLeft - 7, this.panelTop + DOWNGRADE_EDIT_Y, 136, 20,
                Component.translatable("gui.avecoins.recipe.downgrade.edit"),
                PanelButton.Variant.SECONDARY, button -> this.minecraft.gui.setScreen(
                    new DowngradeRecipeScreen(this, this.recipes, this.resultId))));
        }
    }

    private void openIngredientSelector(int slot)
    {
        // The selector replaces this screen, so the typed count is captured first. The callback
        // writes the chosen id into the grid, which init reads again when this screen is shown.
        this.countValue = this.countBox.getValue();
        this.resultCode = "";
        this.minecraft.gui.setScreen(new IngredientSelectorScreen(this, this.grid.get(slot),
            value -> this.grid.set(slot, value)));
    }

    private void clearSlot(int slot)
    {
        this.grid.set(slot, "");
        this.resultCode = "recipe_slot_cleared";
        rebuildWidgets();
    }

    private void saveRecipe()
    {
        // Ignores repeated clicks while a save or restore still awaits showResult.
        if (this.pendingAction != PendingAction.NONE) return;
        try
        {
            // A blank or non-numeric count throws NumberFormatException. A count of 0 or above 64,
            // or a grid whose slots are all empty, throws IllegalArgumentException. Both reach the
            // catch before pendingAction is set, so the user can try again.
            int count = Integer.parseInt(this.countBox.getValue());
            if (count < 1 || count > 64 || this.grid.stream().allMatch(String::isEmpty)) throw new IllegalArgumentException();
            this.pendingRecipe = new RecipeDefinition(count, this.grid);
            this.pendingAction = PendingAction.SAVE;
            this.resultCode = "";
            JsonObject request = new JsonObject();
            request.addProperty("resultId", this.resultId);
            request.add("recipe", AtomicJsonStore.gson().toJsonTree(this.pendingRecipe));
            // The payload is the JSON text {"resultId": ..., "recipe": ...}, with the recipe
            // serialised by the shared Gson instance.
            ClientNetworking.send(new ServerboundAvecoinsPayload("save_custom_recipe", request.toString()));
        }
        catch (RuntimeException exception)
        {
            this.resultCode = "invalid_recipe";
        }
    }

    private void restoreRecipe()
    {
        if (this.pendingAction != PendingAction.NONE) return;
        this.pendingAction = PendingAction.RESTORE;
        this.resultCode = "";
        JsonObject request = new JsonObject();
        request.addProperty("resultId", this.resultId);
        // Only the result id is sent; the grid is cleared locally once showResult reports success.
        ClientNetworking.send(new ServerboundAvecoinsPayload("restore_custom_recipe", request.toString()));
    }

    /**
     * A successful save stores pendingRecipe under the result id. A successful restore removes the
     * custom entry and resets the grid to empty and the count to 1. In every case the pending
     * state is cleared so save and restore respond again, the code is shown, and widgets are
     * rebuilt from the updated fields.
     */
    public void showResult(String code, boolean success)
    {
        if (success && this.pendingAction == PendingAction.SAVE && this.pendingRecipe != null)
        {
            this.recipes.customRecipes.put(this.resultId, this.pendingRecipe);
            this.countValue = Integer.toString(this.pendingRecipe.count);
        }
        else if (success && this.pendingAction == PendingAction.RESTORE)
        {
            this.recipes.customRecipes.remove(this.resultId);
            Collections.fill(this.grid, "");
            this.countValue = "1";
        }
        this.pendingAction = PendingAction.NONE;
        this.pendingRecipe = null;
        this.resultCode = code;
        rebuildWidgets();
    }

    @Override
    protected void renderPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
    {
        renderHeader(graphics, null);
        int infoX = this.panelLeft + CONTENT_PADDING;
        int infoCenterX = infoX + INFO_WIDTH / 2;
        int gridLeft = infoX + INFO_WIDTH + COLUMN_GAP;
        int gridCenterX = gridLeft + GRID_SIZE / 2;
        drawCenteredScaledWrappedAt(graphics, Component.translatable("gui.avecoins.recipe.editor.help"), gridCenterX,
            this.panelTop + (hasDowngrade() ? DOWNGRADE_GRID_HELP_Y : STANDARD_GRID_HELP_Y), 160, .80f,
            GuiTheme.MUTED);

        // The id's namespace and path build the item translation key, so an id a:b reads item.a.b.
        Identifier id = Identifier.parse(this.resultId);
        ItemStack resultStack = new ItemStack(BuiltInRegistries.ITEM.getValue(id));
        Component itemName = Component.translatable("item." + id.getNamespace() + "." + id.getPath())
            .withStyle(ChatFormatting.BOLD);
        // The icon and name are centred as one group: 22 pixels for the icon and gap plus the text
        // width. A 60-pixel name gives 82, so the icon starts 41 pixels left of infoCenterX and
        // the name 22 pixels after it.
        int itemGroupWidth = 22 + this.font.width(itemName);
        int itemX = infoCenterX - itemGroupWidth / 2;
        graphics.item(resultStack, itemX, this.panelTop + INFO_ITEM_Y);
        graphics.text(this.font, itemName, itemX + 22, this.panelTop + INFO_ITEM_Y + 4, GuiTheme.TEXT);

        Component countLabel = Component.literal("# ").withStyle(ChatFormatting.GRAY)
            .append(Component.translatable("gui.avecoins.recipe.count").withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD))
            .append(Component.literal(":").withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD));
        graphics.centeredText(this.font, countLabel, infoCenterX, this.panelTop + INFO_COUNT_LABEL_Y, GuiTheme.TEXT);
        drawCenteredScaledWrappedAt(graphics, Component.translatable("gui.avecoins.recipe.count_help"), infoCenterX,
            this.panelTop + INFO_HELP_Y, 170, 1.0f, GuiTheme.MUTED);
        graphics.fill(infoX + 10, this.panelTop + INFO_DIVIDER_Y,
            infoX + INFO_WIDTH - 10, this.panelTop + INFO_DIVIDER_Y + 1, GuiTheme.DIVIDER);
        drawCenteredScaledWrappedAt(graphics, Component.translatable("gui.avecoins.recipe.restore_help"), infoCenterX,
            this.panelTop + INFO_RESTORE_HELP_Y, 170, .80f, GuiTheme.MUTED);
        // Vertical divider just right of the panel's middle, separating the info column from the
        // grid column.
        int columnDividerX = this.panelLeft + this.panelWidth / 2 + 5;
        graphics.fill(columnDividerX, this.panelTop + 52, columnDividerX + 1, this.panelTop + 308, GuiTheme.DIVIDER);
        if (hasDowngrade())
        {
            drawCenteredScaledWrappedAt(graphics,
                Component.translatable("gui.avecoins.recipe.downgrade.link_help"),
                gridCenterX, this.panelTop + DOWNGRADE_HELP_Y, 160, .75f, GuiTheme.MUTED);
        }
        renderStatusBox(graphics, this.resultCode);
    }

    @Override
    public void onClose()
    {
        // Closing returns to the crafting config screen rather than leaving the menu.
        this.minecraft.gui.setScreen(this.parent);
    }

    private boolean hasDowngrade()
    {
        return RecipesConfig.DOWNGRADE_RESULTS.containsKey(this.resultId);
    }

    private enum PendingAction
    {
        NONE,
        SAVE,
        RESTORE
    }
}
