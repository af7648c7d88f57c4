/*
 * Form for creating or editing one shop category, with an id, a name, a description and an icon
 * item, plus a live preview of how the category will look. The icon field uses an autocomplete
 * over every registered item except air, and a button copies the player's main-hand item into it.
 * Saving validates the fields locally, then sends the category as JSON in a "save_category"
 * payload. Validation failures are kept as a translation key and drawn in the footer.
 * refreshedParent rebuilds the admin shop screen so it keeps the parent's selected category and
 * page positions.
 */
package net.teldania.avecoins.client.gui;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.teldania.avecoins.config.AtomicJsonStore;
import net.teldania.avecoins.network.ClientNetworking;
import net.teldania.avecoins.network.ServerboundAvecoinsPayload;
import net.teldania.avecoins.shop.ShopData;
import net.teldania.avecoins.shop.ShopService;

public final class CategoryEditorScreen extends AvecoinsScreen {
    private final AdminShopScreen parent;
    /**
     * Null when creating a new category; otherwise supplies the initial field values, locks the
     * id, and provides the sort order kept on save.
     */
    private final ShopData.Category existing;
    private EditBox idBox;
    private EditBox nameBox;
    private EditBox descriptionBox;
    private EditBox iconBox;
    private AutocompleteField iconAutocomplete;
    /**
     * Translation key of the last validation failure; blank means no error footer is drawn.
     */
    private String validationKey = "";

    public CategoryEditorScreen(AdminShopScreen parent, ShopService.ShopSnapshot snapshot, ShopData.Category existing) {
        super(Component.translatable(existing == null ? "gui.avecoins.category.new_title" : "gui.avecoins.category.edit_title"));
        this.parent = parent;
        this.existing = existing;
    }

    /**
     * Builds a new AdminShopScreen from a fresh snapshot and result text, copying the parent's
     * selected category id and its category and product page indices so the admin view reopens
     * where it was left.
     */
    public AdminShopScreen refreshedParent(ShopService.ShopSnapshot snapshot, String result) {
        return new AdminShopScreen(snapshot, result, parent.selectedCategoryId(), parent.categoryPage(), parent.productPage());
    }

    @Override
    protected void init() {
        layoutPanel(500, 390);
        addHeaderBackButton(parent);
        int left = panelLeft + 60;
        int right = panelLeft + 260;
        int columnWidth = 180;
        idBox = field(left, panelTop + 94, columnWidth, 48, existing == null ? "" : existing.id);
        // The id identifies the category being edited, so it is locked; only new categories may
        // choose one.
        if (existing != null) idBox.setEditable(false);
        nameBox = field(right, panelTop + 94, columnWidth, 48, existing == null ? "" : existing.name);
        descriptionBox = field(left, panelTop + 148, 380, 160, existing == null ? "" : existing.description);
        int iconX = panelLeft + 115;
        // Placed at its own x rather than in the two-column grid, leaving room for the held-item
        // button 6 px to its right. The suggestion list is itemIds(), and the change callback does
        // nothing.
        iconAutocomplete = new AutocompleteField(font, iconX, panelTop + 202, columnWidth, 128, existing == null ? "" : existing.iconItem, itemIds(), AutocompleteField::registeredItem, value -> {});
        // Only the autocomplete's inner box is registered as a widget; its dropdown is drawn and
        // clicked separately through renderPanel, mouseClicked and keyPressed.
        iconBox = iconAutocomplete.box();
        addRenderableWidget(iconBox);
        addRenderableWidget(new PanelButton(iconX + columnWidth + 6, panelTop + 202, 84, 20, Component.translatable("gui.avecoins.use_held_item_short"), PanelButton.Variant.HEADER, button -> useHeldIcon()));
        addRenderableWidget(new PanelButton(panelLeft + panelWidth / 2 - 74, panelTop + 330, 148, 22, Component.translatable("gui.avecoins.save"), PanelButton.Variant.SELECTED, button -> save()));
    }

    /**
     * Creates a 20 px high text box with a character limit of max, fills it with value, and
     * registers it with the screen.
     */
    private EditBox field(int x, int y, int width, int max, String value) {
        EditBox box = new EditBox(font, x, y, width, 20, Component.empty());
        box.setMaxLength(max);
        box.setValue(value);
        addRenderableWidget(box);
        return box;
    }

    /**
     * Registry ids as "namespace:path" strings, sorted alphabetically, with air left out because
     * it cannot be shown as an icon.
     */
    private static List<String> itemIds() {
        return BuiltInRegistries.ITEM.keySet().stream()
                .filter(id -> BuiltInRegistries.ITEM.getValue(id) != Items.AIR)
                .map(Identifier::toString).sorted().toList();
    }

    private void useHeldIcon() {
        // Leaves the icon unchanged when there is no player or the main hand is empty.
        if (minecraft.player != null && !minecraft.player.getMainHandItem().isEmpty())
            iconAutocomplete.setValue(BuiltInRegistries.ITEM.getKey(minecraft.player.getMainHandItem().getItem()).toString());
    }

    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // The autocomplete gets the click first, in virtual panel coordinates, so choosing a
        // suggestion is not also handled by widgets underneath it.
        if (iconAutocomplete.mouseClicked(virtualMouseX(event.x()), virtualMouseY(event.y()), event.button())) return true;
        return super.mouseClicked(event, doubled);
    }
    /**
     * Keys go to the autocomplete first so it can consume them for its suggestion list before
     * normal screen handling.
     */
    @Override public boolean keyPressed(KeyEvent event) { if (iconAutocomplete.keyPressed(event.key())) return true; return super.keyPressed(event); }

    private void save() {
        // Ids must be 1 to 48 characters of lowercase letters, digits, underscore or hyphen. For
        // example "ores_2" passes, but "Ores" or "" fail.
        if (!idBox.getValue().matches("[a-z0-9_-]{1,48}")) { validationKey = "gui.avecoins.editor.invalid_id"; return; }
        if (nameBox.getValue().isBlank()) { validationKey = "gui.avecoins.editor.invalid_name"; return; }
        // A blank icon falls back to "minecraft:chest"; renderPanel uses the same default so the
        // preview matches what is saved.
        String iconValue = iconBox.getValue().isBlank() ? "minecraft:chest" : iconBox.getValue();
        Identifier iconId = Identifier.tryParse(iconValue);
        // tryParse returns null for malformed text, and containsKey rejects ids that parse but are
        // not registered items; both show the same error.
        if (iconId == null || !BuiltInRegistries.ITEM.containsKey(iconId)) { validationKey = "gui.avecoins.editor.invalid_item"; return; }
        ShopData.Category category = new ShopData.Category();
        category.id = idBox.getValue();
        category.name = nameBox.getValue();
        category.description = descriptionBox.getValue();
        category.iconItem = iconValue;
        // A new category starts at sort order 0, while an edited one keeps its stored position.
        category.sortOrder = existing == null ? 0 : existing.sortOrder;
        ClientNetworking.send(new ServerboundAvecoinsPayload("save_category", AtomicJsonStore.gson().toJson(category)));
    }

    /**
     * Field labels and example hints sit at fixed offsets that match the widget positions set in
     * init, so changes to one must be mirrored in the other.
     */
    @Override protected void renderPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderHeader(graphics, Component.translatable("gui.avecoins.category.subtitle"));
        divider(graphics, panelTop + 68, 28);
        int left = panelLeft + 60;
        int right = panelLeft + 260;
        int iconX = panelLeft + 115;
        label(graphics, "#", "gui.avecoins.category.id", left, panelTop + 81);
        label(graphics, "✎", "gui.avecoins.category.name", right, panelTop + 81);
        label(graphics, "≡", "gui.avecoins.category.description", left, panelTop + 135);
        label(graphics, "◆", "gui.avecoins.category.icon", iconX, panelTop + 189);
        drawScaledText(graphics, Component.translatable("gui.avecoins.category.id_example"), left, panelTop + 116, 0.8F, GuiTheme.MUTED);
        drawScaledText(graphics, Component.translatable("gui.avecoins.category.name_example"), right, panelTop + 116, 0.8F, GuiTheme.MUTED);
        drawScaledText(graphics, Component.translatable("gui.avecoins.category.description_example"), left, panelTop + 170, 0.8F, GuiTheme.MUTED);
        drawScaledText(graphics, Component.translatable("gui.avecoins.category.icon_example"), iconX, panelTop + 224, 0.8F, GuiTheme.MUTED);
        divider(graphics, panelTop + 250, 28);
        drawSectionTitle(graphics, Component.translatable("gui.avecoins.category.preview"), panelTop + 270);
        Identifier icon = Identifier.tryParse(iconBox.getValue().isBlank() ? "minecraft:chest" : iconBox.getValue());
        String previewName = nameBox.getValue().isBlank() ? Component.translatable("gui.avecoins.category.unnamed").getString() : nameBox.getValue();
        // Truncates the name to 300 px so a long name stays inside the panel.
        previewName = font.plainSubstrByWidth(previewName, 300);
        int groupWidth = 22 + font.width(previewName);
        // Centres the 22 px icon slot plus the text as one group. For example, a text width of 100
        // gives a group of 122 and groupX = panelLeft + (500 - 122) / 2 = panelLeft + 189.
        int groupX = panelLeft + (panelWidth - groupWidth) / 2;
        if (icon != null && BuiltInRegistries.ITEM.containsKey(icon)) graphics.item(new ItemStack(BuiltInRegistries.ITEM.getValue(icon)), groupX, panelTop + 296);
        graphics.text(font, previewName, groupX + 22, panelTop + 301, GuiTheme.MUTED);
        if (!validationKey.isBlank()) renderFooterBox(graphics, Component.translatable(validationKey), GuiTheme.DANGER, GuiTheme.TEXT);
        // Drawn last so the suggestion dropdown overlaps the preview and footer.
        iconAutocomplete.render(graphics, mouseX, mouseY);
    }

    private void label(GuiGraphicsExtractor graphics, String icon, String key, int x, int y) {
        graphics.text(font, Component.literal(icon + " ").append(Component.translatable(key)).withStyle(ChatFormatting.BOLD), x, y, GuiTheme.TEXT);
    }
}
