/*
 * Shows the shop admin screen. A left sidebar lists the snapshot's categories, with paging,
 * selection and reorder buttons, and the right area lists the selected category's products with
 * reorder, edit and delete controls. Every change is sent to the server as a named payload with a
 * JSON body: moves, deletions and the history request. The snapshot itself is never modified here.
 * The selected category and both page indices are mutable fields. `init` builds the widgets and
 * clamps the pages, and `renderPanel` then draws text and icons at the same coordinates using
 * those clamped values.
 */
package net.teldania.avecoins.client.gui;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.teldania.avecoins.network.ClientNetworking;
import net.teldania.avecoins.network.ServerboundAvecoinsPayload;
import net.teldania.avecoins.shop.ShopData;
import net.teldania.avecoins.shop.ShopService;

public final class AdminShopScreen extends AvecoinsScreen {
    private static final int PANEL_WIDTH = 800;
    private static final int PANEL_HEIGHT = 460;
    private static final int SIDEBAR_WIDTH = 180;
    private static final int CATEGORIES_PER_PAGE = 10;
    private static final int PRODUCTS_PER_PAGE = 8;
    private static final int CATEGORY_COLUMN_HEIGHT = 355;
    /**
     * Vertical offset from the panel top to the sidebar title. The help text, the new-category
     * button, the category rows, the icons and the page controls are all placed relative to it.
     */
    private static final int CATEGORY_COLUMN_TOP_OFFSET = 52;
    private final ShopService.ShopSnapshot snapshot;
    /**
     * Status text drawn in a status box when non-empty. A null argument is stored as "", so
     * `renderPanel` can call `isEmpty` on it.
     */
    private final String result;
    /**
     * Id of the category whose products are listed. It is "" only when the snapshot has no
     * categories, and then `selectedCategory()` returns null.
     */
    private String selectedCategory;
    /**
     * Zero-based page indices. The constructor only clamps them below zero; `init` clamps the
     * upper bound once the list sizes are known.
     */
    private int categoryPage;
    private int productPage;

    public AdminShopScreen(ShopService.ShopSnapshot snapshot, String result) {
        // Opens on the first category, or on "" when there are none.
        this(snapshot, result, snapshot.categories.isEmpty() ? "" : snapshot.categories.getFirst().id, 0, 0);
    }

    public AdminShopScreen(ShopService.ShopSnapshot snapshot, String result, String selectedCategory) {
        this(snapshot, result, selectedCategory, 0, 0);
    }

    public AdminShopScreen(ShopService.ShopSnapshot snapshot, String result, String selectedCategory, int categoryPage, int productPage) {
        super(Component.translatable("gui.avecoins.shop_admin.title"));
        this.snapshot = snapshot;
        this.result = result == null ? "" : result;
        // A requested id that is not in this snapshot falls back to the first category. For
        // example, an id for a category that has just been deleted still yields a valid selection.
        this.selectedCategory = snapshot.categories.stream()
                .anyMatch(category -> category.id.equals(selectedCategory)) ? selectedCategory
                : snapshot.categories.isEmpty() ? "" : snapshot.categories.getFirst().id;
        this.categoryPage = Math.max(0, categoryPage);
        this.productPage = Math.max(0, productPage);
    }

    /**
     * These return exactly what the five-argument constructor needs to reopen the screen at the
     * same selection and pages.
     */
    public String selectedCategoryId() { return selectedCategory; }
    public int categoryPage() { return categoryPage; }
    public int productPage() { return productPage; }

    @Override
    protected void init() {
        layoutPanel(PANEL_WIDTH, PANEL_HEIGHT);
        addHeaderBackButton(new ShopScreen(snapshot));
        // Asks the server for page 0 of the admin history. Nothing on this screen handles the
        // reply.
        addRenderableWidget(new PanelButton(panelLeft + panelWidth - 108, panelTop + 6, 100, 18,
                Component.translatable("gui.avecoins.shop_admin.history"), PanelButton.Variant.HEADER,
                button -> ClientNetworking.send(new ServerboundAvecoinsPayload("request_shop_admin", "{\"history\":true,\"page\":0}"))));
        int left = panelLeft + 12;
        addRenderableWidget(new PanelButton(left, panelTop + CATEGORY_COLUMN_TOP_OFFSET + 40, 156, 22,
                Component.translatable("gui.avecoins.shop_admin.new_category"), PanelButton.Variant.SELECTED,
                button -> minecraft.gui.setScreen(new CategoryEditorScreen(this, snapshot, null))));
        // Ceiling division. For example, 23 categories give (23+9)/10 = 3 pages. Zero categories
        // give 0, raised to 1, so page 0 stays valid and the loop below adds no rows.
        int categoryPages = Math.max(1, (snapshot.categories.size() + CATEGORIES_PER_PAGE - 1) / CATEGORIES_PER_PAGE);
        // Pulls a stale page back into range. For example, page 2 with 15 categories (2 pages)
        // becomes page 1.
        categoryPage = Math.min(categoryPage, categoryPages - 1);
        int categoryStart = categoryPage * CATEGORIES_PER_PAGE;
        int categoryEnd = Math.min(snapshot.categories.size(), categoryStart + CATEGORIES_PER_PAGE);
        for (int index = categoryStart; index < categoryEnd; index++) {
            ShopData.Category category = snapshot.categories.get(index);
            // Rows are 25 px apart, starting 68 px below the column top. `renderCategoryIcons`
            // uses +71 with the same spacing, so each icon lands inside the blank space that
            // starts the label.
            int y = panelTop + CATEGORY_COLUMN_TOP_OFFSET + 68 + (index - categoryStart) * 25;
            // Trimmed to 80 px so the name fits in the 112 px button after the icon padding.
            String categoryName = font.plainSubstrByWidth(category.name, 80);
            // The leading spaces leave room for the category icon drawn later in `renderPanel`.
            // Clicking selects the category, returns to its first product page and rebuilds the
            // widgets so the highlight moves.
            addRenderableWidget(new PanelButton(left, y, 112, 21, Component.literal("   ").append(categoryName),
                    category.id.equals(selectedCategory) ? PanelButton.Variant.SELECTED : PanelButton.Variant.SECONDARY,
                    button -> { selectedCategory = category.id; productPage = 0; rebuildWidgets(); }));
            // The arrows only send a move request with direction -1 or +1. The list stays as it is
            // until the screen is built again from a new snapshot.
            addRenderableWidget(new PanelButton(left + 116, y, 20, 21, Component.literal("↑"), PanelButton.Variant.SECONDARY,
                    button -> move("move_category", category.id, -1)));
            addRenderableWidget(new PanelButton(left + 140, y, 20, 21, Component.literal("↓"), PanelButton.Variant.SECONDARY,
                    button -> move("move_category", category.id, 1)));
        }
        // Page buttons appear only when there is more than one page.
        if (categoryPages > 1) addPageButtons(panelLeft + 90, panelTop + CATEGORY_COLUMN_TOP_OFFSET + 329, categoryPage, categoryPages, true);
        // Null when the snapshot has no categories. In that case no category actions or product
        // rows are built.
        ShopData.Category selected = selectedCategory();
        if (selected != null) {
            int actionY = panelTop + 40;
            addRenderableWidget(new PanelButton(panelLeft + panelWidth - 276, actionY, 58, 20,
                    Component.translatable("gui.avecoins.edit"), PanelButton.Variant.HEADER,
                    button -> minecraft.gui.setScreen(new CategoryEditorScreen(this, snapshot, selected))));
            addRenderableWidget(new PanelButton(panelLeft + panelWidth - 212, actionY, 62, 20,
                    Component.translatable("gui.avecoins.delete"), PanelButton.Variant.DANGER,
                    button -> confirmDeleteCategory(selected)));
            addRenderableWidget(new PanelButton(panelLeft + panelWidth - 142, actionY, 124, 20,
                    Component.translatable("gui.avecoins.shop_admin.new_product"), PanelButton.Variant.SELECTED,
                    button -> minecraft.gui.setScreen(new ProductEditorScreen(this, snapshot, selected.id, null))));
            // Products of the selected category, in snapshot order.
            List<ShopData.Product> allProducts = products(selected.id);
            int productPages = Math.max(1, (allProducts.size() + PRODUCTS_PER_PAGE - 1) / PRODUCTS_PER_PAGE);
            // Same clamp as for categories, for example after products were deleted.
            productPage = Math.min(productPage, productPages - 1);
            int productStart = productPage * PRODUCTS_PER_PAGE;
            int productEnd = Math.min(allProducts.size(), productStart + PRODUCTS_PER_PAGE);
            for (int index = productStart; index < productEnd; index++) {
                ShopData.Product product = allProducts.get(index);
                // Rows are 34 px apart from 105 px below the panel top. `renderPanel` uses the
                // same formula, so the drawn rows line up with these buttons.
                int rowY = panelTop + 105 + (index - productStart) * 34;
                // The four controls span 114 px starting 136 px from the right edge. The row
                // background in `renderPanel` stops at 142 px from the right, just before them.
                int controlsX = panelLeft + panelWidth - 136;
                addRenderableWidget(new PanelButton(controlsX, rowY, 20, 20, Component.literal("↑"), PanelButton.Variant.SECONDARY,
                        button -> move("move_product", product.id, -1)));
                addRenderableWidget(new PanelButton(controlsX + 24, rowY, 20, 20, Component.literal("↓"), PanelButton.Variant.SECONDARY,
                        button -> move("move_product", product.id, 1)));
                addRenderableWidget(new PanelButton(controlsX + 48, rowY, 42, 20, Component.translatable("gui.avecoins.edit"),
                        PanelButton.Variant.SECONDARY, button -> minecraft.gui.setScreen(new ProductEditorScreen(this, snapshot, selected.id, product))));
                addRenderableWidget(new PanelButton(controlsX + 94, rowY, 20, 20, Component.literal("×"), PanelButton.Variant.DANGER,
                        button -> confirmDeleteProduct(product)));
            }
            // Centred on the content area. With a sidebar of 180 and a panel width of 800, that is
            // 180 + 310 = 490 px right of `panelLeft`.
            if (productPages > 1) addPageButtons(panelLeft + SIDEBAR_WIDTH + (panelWidth - SIDEBAR_WIDTH) / 2, panelTop + 386, productPage, productPages, false);
        }
    }

    /**
     * The `categories` flag chooses which page field the pair changes. The `pages` value captured
     * here caps the next button until the next rebuild.
     */
    private void addPageButtons(int centerX, int y, int currentPage, int pages, boolean categories) {
        PanelButton previous = new PanelButton(centerX - 70, y, 28, 18, Component.literal("‹"),
                PanelButton.Variant.SECONDARY, button -> {
                    // Changing the page and calling `rebuildWidgets` makes `init` lay out the new
                    // slice of rows.
                    if (categories) categoryPage = Math.max(0, categoryPage - 1);
                    else productPage = Math.max(0, productPage - 1);
                    rebuildWidgets();
                });
        // Disabled on the first page.
        previous.active = currentPage > 0;
        addRenderableWidget(previous);
        PanelButton next = new PanelButton(centerX + 42, y, 28, 18, Component.literal("›"),
                PanelButton.Variant.SECONDARY, button -> {
                    if (categories) categoryPage = Math.min(pages - 1, categoryPage + 1);
                    else productPage = Math.min(pages - 1, productPage + 1);
                    rebuildWidgets();
                });
        // Disabled on the last page. For example, with 3 pages it is active only for pages 0 and
        // 1.
        next.active = currentPage + 1 < pages;
        addRenderableWidget(next);
    }

    /**
     * Sends `{"id":…, "direction":…}` under the given action name. The same helper serves both
     * categories and products.
     */
    private void move(String action, String id, int direction) {
        JsonObject request = new JsonObject();
        request.addProperty("id", id);
        request.addProperty("direction", direction);
        ClientNetworking.send(new ServerboundAvecoinsPayload(action, request.toString()));
    }

    /**
     * The delete request is built only inside the callback handed to the confirmation screen. This
     * screen is given to it as its parent.
     */
    private void confirmDeleteCategory(ShopData.Category category) {
        minecraft.gui.setScreen(new ConfirmActionScreen(this, Component.translatable(
                "gui.avecoins.confirm.delete_category", category.name), () -> {
            JsonObject request = new JsonObject();
            request.addProperty("id", category.id);
            ClientNetworking.send(new ServerboundAvecoinsPayload("delete_category", request.toString()));
        }));
    }

    private void confirmDeleteProduct(ShopData.Product product) {
        minecraft.gui.setScreen(new ConfirmActionScreen(this, Component.translatable(
                "gui.avecoins.confirm.delete_product", product.name), () -> {
            JsonObject request = new JsonObject();
            request.addProperty("id", product.id);
            ClientNetworking.send(new ServerboundAvecoinsPayload("delete_product", request.toString()));
        }));
    }

    @Override
    protected void renderPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderHeader(graphics, null);
        // 1 px vertical divider at the sidebar edge, inset 30 px from the top and bottom of the
        // panel.
        graphics.fill(panelLeft + SIDEBAR_WIDTH, panelTop + 30, panelLeft + SIDEBAR_WIDTH + 1, panelTop + panelHeight - 30, GuiTheme.DIVIDER);
        Component categoriesTitle = Component.literal("☰ ").append(Component.translatable("gui.avecoins.shop.categories"))
                .withStyle(ChatFormatting.BOLD);
        graphics.centeredText(font, categoriesTitle, panelLeft + SIDEBAR_WIDTH / 2, panelTop + CATEGORY_COLUMN_TOP_OFFSET, GuiTheme.TEXT);
        // The help text is wrapped to the sidebar width less 28 px and drawn at 0.8 scale, so it
        // fits between the title and the new-category button.
        drawCenteredScaledWrappedAt(graphics, Component.translatable("gui.avecoins.shop_admin.categories_help"),
                panelLeft + SIDEBAR_WIDTH / 2, panelTop + CATEGORY_COLUMN_TOP_OFFSET + 15, SIDEBAR_WIDTH - 28, 0.8F, GuiTheme.MUTED);
        renderCategoryIcons(graphics);
        // The page label is drawn at +334, between the page buttons placed at +329 in `init`. The
        // buttons sit 42–70 px either side of the centre.
        renderPageLabel(graphics, panelLeft + SIDEBAR_WIDTH / 2, panelTop + CATEGORY_COLUMN_TOP_OFFSET + 334,
                categoryPage, Math.max(1, (snapshot.categories.size() + CATEGORIES_PER_PAGE - 1) / CATEGORIES_PER_PAGE));
        ShopData.Category selected = selectedCategory();
        if (selected == null) {
            graphics.centeredText(font, Component.translatable("gui.avecoins.shop_admin.no_categories"),
                    panelLeft + SIDEBAR_WIDTH + (panelWidth - SIDEBAR_WIDTH) / 2, panelTop + 190, GuiTheme.MUTED);
        } else {
            int contentLeft = panelLeft + SIDEBAR_WIDTH + 14;
            // The icon is skipped silently when the category's item id does not resolve.
            renderItem(graphics, selected.iconItem, contentLeft, panelTop + 40);
            String selectedName = font.plainSubstrByWidth(selected.name, 270);
            graphics.text(font, Component.literal(selectedName).withStyle(ChatFormatting.BOLD), contentLeft + 22, panelTop + 42, GuiTheme.TEXT);
            graphics.text(font, font.plainSubstrByWidth(selected.description, 270), contentLeft + 22, panelTop + 54, GuiTheme.MUTED);
            graphics.fill(contentLeft, panelTop + 72, panelLeft + panelWidth - 18, panelTop + 73, GuiTheme.DIVIDER);
            graphics.text(font, Component.translatable("gui.avecoins.shop_admin.products").withStyle(ChatFormatting.BOLD),
                    contentLeft, panelTop + 84, GuiTheme.TEXT);
            List<ShopData.Product> allProducts = products(selected.id);
            int productPages = Math.max(1, (allProducts.size() + PRODUCTS_PER_PAGE - 1) / PRODUCTS_PER_PAGE);
            // There is no clamp here; `init` has already clamped `productPage`. If the page were
            // still past the end, `productEnd` would fall below `productStart` and the loop would
            // draw nothing.
            int productStart = productPage * PRODUCTS_PER_PAGE;
            int productEnd = Math.min(allProducts.size(), productStart + PRODUCTS_PER_PAGE);
            for (int index = productStart; index < productEnd; index++) {
                ShopData.Product product = allProducts.get(index);
                int rowY = panelTop + 105 + (index - productStart) * 34;
                // Rows alternate shades by the parity of their absolute index. Because a page
                // holds 8 rows, every page starts on the `SURFACE` shade.
                graphics.fill(contentLeft, rowY - 4, panelLeft + panelWidth - 142, rowY + 24,
                        (index & 1) == 0 ? GuiTheme.SURFACE : 0xFF1C2023);
                ItemStack displayStack = ProductDisplayStack.create(product);
                // Nothing is drawn when the product has no displayable stack.
                if (!displayStack.isEmpty()) graphics.item(displayStack, contentLeft + 6, rowY + 1);
                String productName = font.plainSubstrByWidth(product.name, 168);
                graphics.text(font, Component.literal(productName).withStyle(ChatFormatting.BOLD),
                        contentLeft + 30, rowY, product.enabled ? GuiTheme.TEXT : GuiTheme.DISABLED);
                graphics.text(font, Component.translatable(product.enabled ? "gui.avecoins.enabled" : "gui.avecoins.disabled"),
                        contentLeft + 30, rowY + 11, product.enabled ? GuiTheme.SUCCESS : GuiTheme.DISABLED);
                renderCurrency(graphics, product, contentLeft + 220, rowY + 1);
                // A negative stock means unlimited; zero and positive values are shown as numbers.
                Component stock = product.stock < 0 ? Component.translatable("gui.avecoins.shop.stock_unlimited")
                        : Component.translatable("gui.avecoins.shop.stock", product.stock);
                graphics.text(font, stock, contentLeft + 296, rowY + 5, GuiTheme.MUTED);
            }
            if (allProducts.isEmpty()) graphics.centeredText(font, Component.translatable("gui.avecoins.shop_admin.no_products"),
                    panelLeft + SIDEBAR_WIDTH + (panelWidth - SIDEBAR_WIDTH) / 2, panelTop + 180, GuiTheme.MUTED);
            renderPageLabel(graphics, panelLeft + SIDEBAR_WIDTH + (panelWidth - SIDEBAR_WIDTH) / 2, panelTop + 391,
                    productPage, productPages);
        }
        // The status box appears only when a result message was supplied.
        if (!result.isEmpty()) renderStatusBox(graphics, result);
    }

    private void renderPageLabel(GuiGraphicsExtractor graphics, int centerX, int y, int currentPage, int pages) {
        // The label is hidden for a single page and shows pages 1-based, for example "1 / 3" for
        // page index 0.
        if (pages > 1) graphics.centeredText(font, Component.translatable("gui.avecoins.shop.page", currentPage + 1, pages),
                centerX, y, GuiTheme.MUTED);
    }

    private void renderCategoryIcons(GuiGraphicsExtractor graphics) {
        // Uses the same page window as the category buttons in `init`, so each icon pairs with its
        // button.
        int start = categoryPage * CATEGORIES_PER_PAGE;
        int end = Math.min(snapshot.categories.size(), start + CATEGORIES_PER_PAGE);
        for (int index = start; index < end; index++) renderItem(graphics, snapshot.categories.get(index).iconItem,
                panelLeft + 19, panelTop + CATEGORY_COLUMN_TOP_OFFSET + 71 + (index - start) * 25);
    }

    private void renderCurrency(GuiGraphicsExtractor graphics, ShopData.Product product, int x, int y) {
        renderItem(graphics, product.currencyId, x, y);
        // Shows the effective price. The discount colour is used whenever `discountPrice` is set.
        graphics.text(font, Integer.toString(product.effectivePrice()), x + 20, y + 5,
                product.discountPrice == null ? GuiTheme.TEXT : GuiTheme.DISCOUNT);
    }

    private void renderItem(GuiGraphicsExtractor graphics, String itemId, int x, int y) {
        // Ids that cannot be parsed (null from `tryParse`) and ids not in the item registry draw
        // nothing.
        Identifier id = Identifier.tryParse(itemId);
        if (id != null && BuiltInRegistries.ITEM.containsKey(id)) graphics.item(new ItemStack(BuiltInRegistries.ITEM.getValue(id)), x, y);
    }

    private List<ShopData.Product> products(String categoryId) {
        // Builds a new list on each call, including once per rendered frame.
        return snapshot.products.stream().filter(product -> product.categoryId.equals(categoryId)).toList();
    }

    private ShopData.Category selectedCategory() {
        // Null when the id is "" or not present in the snapshot.
        return snapshot.categories.stream().filter(category -> category.id.equals(selectedCategory)).findFirst().orElse(null);
    }
}
