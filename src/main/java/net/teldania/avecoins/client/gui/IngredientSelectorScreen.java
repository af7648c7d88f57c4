/*
 * Lets the user pick an item for a recipe ingredient by typing its id. Each edit trims and
 * lower-cases the text, updates a preview when it names a registered non-air item, and otherwise
 * asks AutocompleteField for up to four matches from a sorted id list built once in init. The
 * suggestions appear as a popup under the field and can be chosen by clicking a row or pressing
 * Tab. Confirming passes the preview item's canonical registry id to the consumer and returns to
 * the parent screen. With no preview, it shows invalid_item_id instead.
 */
package net.teldania.avecoins.client.gui;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Sub-screen for choosing an ingredient by item ID, with up to four
 * suggestions and a live preview of an exactly matching item.
 */
final class IngredientSelectorScreen extends AvecoinsScreen {
    private static final int MAX_SUGGESTIONS = 4;
    /**
     * Row height in pixels, used both to draw the popup rows and to hit-test clicks, so the two
     * must stay equal.
     */
    private static final int SUGGESTION_HEIGHT = 17;
    private final RecipeEditorScreen parent;
    /**
     * Receives the chosen item id once, on confirm.
     */
    private final Consumer<String> selected;
    private final String initialId;
    private EditBox idBox;
    private ItemStack preview = ItemStack.EMPTY;
    private List<String> allItemIds = List.of();
    /**
     * Current popup rows; empty hides the popup and disables its click and Tab handling.
     */
    private List<String> suggestions = List.of();
    /**
     * Passed to renderStatusBox. It is set by a failed confirm and cleared once the text names a
     * registered item.
     */
    private String resultCode = "";

    IngredientSelectorScreen(RecipeEditorScreen parent, String initialId, Consumer<String> selected) {
        super(Component.translatable("gui.avecoins.recipe.selector.title"));
        this.parent = parent;
        this.initialId = initialId == null ? "" : initialId;
        this.selected = selected;
    }

    protected void init() {
        layoutPanel(330, 300);
        addHeaderBackButton(parent);

        // The registry scan runs in init, not every frame.
        allItemIds = BuiltInRegistries.ITEM.keySet().stream()
                        .filter(id -> BuiltInRegistries.ITEM.getValue(id)
                                != Items.AIR)
                        .map(Identifier::toString)
                        .sorted()
                        .toList();

        int fieldWidth = 190;
        idBox = new EditBox(font, panelLeft + (panelWidth - fieldWidth) / 2, panelTop + 127,
                fieldWidth, 20, Component.translatable("gui.avecoins.recipe.selector.id"));
        idBox.setMaxLength(128);
        idBox.setHint(Component.translatable("gui.avecoins.recipe.selector.hint"));
        // The initial id then runs through updateSearch below, so the preview and suggestions
        // match the starting text before any typing.
        idBox.setValue(initialId);
        idBox.setResponder(this::updateSearch);
        addRenderableWidget(idBox);
        updateSearch(initialId);
        setInitialFocus(idBox);

        addRenderableWidget(new PanelButton(panelLeft + (panelWidth - 110) / 2, panelTop + 238, 110, 22,
                Component.translatable("gui.avecoins.recipe.selector.confirm"), PanelButton.Variant.PRIMARY,
                button -> confirmSelection()));
    }

    private void updateSearch(String value) {
        String query = value.trim().toLowerCase(Locale.ROOT);
        updatePreview(query);

        // No popup for empty text or an exact registered id, since there is nothing left to
        // complete.
        if (query.isEmpty() || isRegisteredItem(query)) {
            suggestions = List.of();
            return;
        }

        // Only a short top list is displayed; it never grows the panel or requires scrolling.
        suggestions = AutocompleteField.match(allItemIds, query, MAX_SUGGESTIONS);
    }

    private void updatePreview(String value) {
        // tryParse returns null for text that is not a valid identifier. That leaves the preview
        // empty, which is what confirm checks.
        Identifier id = Identifier.tryParse(value);

        if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
            Item item = BuiltInRegistries.ITEM.getValue(id);
            // A registered air id, such as minecraft:air, still gives no preview, so it cannot be
            // confirmed.
            preview = item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
            // Only a valid item clears an earlier invalid_item_id status; invalid text leaves it
            // shown.
            resultCode = "";
        } else {
            preview = ItemStack.EMPTY;
        }
    }

    private static boolean isRegisteredItem(String value) {
        Identifier id = Identifier.tryParse(value);
        return id != null && BuiltInRegistries.ITEM.containsKey(id)
                && BuiltInRegistries.ITEM.getValue(id)
                != Items.AIR;
    }

    private void applySuggestion(String id) {
        idBox.setValue(id);
        // Clears the popup so it closes right after the choice.
        suggestions = List.of();
    }

    private void confirmSelection() {
        if (preview.isEmpty()) {
            resultCode = "invalid_item_id";
            return;
        }

        // The id is read back from the registry rather than taken from the field. Typed text that
        // tryParse resolves to a registry key is therefore passed on in its full namespace:path
        // form.
        Identifier id = BuiltInRegistries.ITEM.getKey(preview.getItem());
        selected.accept(id.toString());
        // The consumer runs before the screen switch, so the parent already holds the new
        // ingredient when it is shown again.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // Hit-testing uses virtualMouseX and virtualMouseY so clicks line up with the rows laid
        // out from panelTop + 150.
        double scaledMouseX = virtualMouseX(event.x());
        double scaledMouseY = virtualMouseY(event.y());

        // Left click is only claimed when it really targets one of the four suggestions.
        if (event.button() == 0 && !suggestions.isEmpty()) {
            int suggestionY = panelTop + 150;

            for (int index = 0; index < suggestions.size(); index++) {
                // Row i covers panelTop + 150 + 17i up to 17 pixels lower. For example, a click at
                // panelTop + 170 falls in row 1, the second suggestion.
                int rowY = suggestionY + index * SUGGESTION_HEIGHT;

                if (scaledMouseX >= idBox.getX() && scaledMouseX < idBox.getX() + idBox.getWidth()
                        && scaledMouseY >= rowY && scaledMouseY < rowY + SUGGESTION_HEIGHT) {
                    applySuggestion(suggestions.get(index));
                    // Consuming the click stops it reaching widgets that the popup covers.
                    return true;
                }
            }
        }

        return super.mouseClicked(event, doubled);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Tab (258) applies the top suggestion while the ID field is focused.
        if (event.key() == 258 && idBox.isFocused() && !suggestions.isEmpty()) {
            applySuggestion(suggestions.getFirst());
            // Returning true keeps the base handler from also acting on Tab.
            return true;
        }

        return super.keyPressed(event);
    }

    @Override
    protected void renderPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderHeader(graphics, null);
        drawSectionTitle(graphics, Component.translatable("gui.avecoins.recipe.selector.section"), panelTop + 51);
        drawCenteredWrapped(graphics, Component.translatable("gui.avecoins.recipe.selector.subtitle"),
                panelTop + 70, 230, GuiTheme.MUTED);
        Component idLabel = Component.literal("# ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.translatable("gui.avecoins.recipe.selector.id")
                        .withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD));
        graphics.text(font, idLabel, idBox.getX(), panelTop + 109, GuiTheme.TEXT);
        divider(graphics, panelTop + 163, 32);

        drawSectionTitle(graphics, Component.translatable("gui.avecoins.recipe.selector.preview"), panelTop + 181);
        if (!preview.isEmpty()) {
            Component previewName = preview.getHoverName();
            // The icon and its 22 pixel offset to the name are centred together as one group, like
            // the coin rows on the downgrade screen.
            int groupWidth = 22 + font.width(previewName);
            int groupX = panelLeft + (panelWidth - groupWidth) / 2;
            graphics.item(preview, groupX, panelTop + 201);
            graphics.text(font, previewName, groupX + 22, panelTop + 205, GuiTheme.TEXT);
        } else {
            graphics.centeredText(font, Component.translatable("gui.avecoins.recipe.selector.no_preview"),
                    panelLeft + panelWidth / 2, panelTop + 205, GuiTheme.MUTED);
        }
        // Drawn after the preview section, so the popup covers the divider and preview where they
        // overlap.
        renderSuggestions(graphics, mouseX, mouseY);
        renderStatusBox(graphics, resultCode);
    }

// Fixed-size, overlapping suggestion popup; no scroll area is created.
    private void renderSuggestions(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int suggestionY = panelTop + 150;

        if (suggestions.isEmpty()) {
            return;
        }

        graphics.pose().pushMatrix();
        // A border-coloured rectangle 1 pixel larger on every side frames the whole list; the row
        // fills below cover its inside.
        graphics.fill(idBox.getX() - 1, suggestionY - 1, idBox.getX() + idBox.getWidth() + 1,
                suggestionY + suggestions.size() * SUGGESTION_HEIGHT + 1, GuiTheme.BORDER);

        for (int index = 0; index < suggestions.size(); index++) {
            String idValue = suggestions.get(index);
            int rowY = suggestionY + index * SUGGESTION_HEIGHT;
            boolean hovered = mouseX >= idBox.getX() && mouseX < idBox.getX() + idBox.getWidth()
                    && mouseY >= rowY && mouseY < rowY + SUGGESTION_HEIGHT;
            graphics.fill(idBox.getX(), rowY, idBox.getX() + idBox.getWidth(), rowY + SUGGESTION_HEIGHT,
                    hovered ? GuiTheme.SURFACE_HOVER
                            : GuiTheme.SURFACE);
            // Each row except the last gets a 1 pixel border line along its bottom edge,
            // separating it from the next row.
            if (index < suggestions.size() - 1) {
                graphics.fill(idBox.getX(), rowY + SUGGESTION_HEIGHT - 1,
                        idBox.getX() + idBox.getWidth(), rowY + SUGGESTION_HEIGHT, GuiTheme.BORDER);
            }

            // parse is used directly because suggestions come from the registry-built id list.
            Identifier id = Identifier.parse(idValue);
            graphics.item(new ItemStack(BuiltInRegistries.ITEM.getValue(id)),
                    idBox.getX() + 1, rowY);
            // The width minus 26 leaves room for the 20 pixel icon offset, so a long id is cut to
            // fit inside the field's width.
            String visibleId = font.plainSubstrByWidth(idValue, idBox.getWidth() - 26);
            graphics.text(font, visibleId, idBox.getX() + 20, rowY + 4, GuiTheme.TEXT);
        }
        graphics.pose().popMatrix();
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
