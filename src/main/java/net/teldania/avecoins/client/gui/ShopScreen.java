/*
 * Displays a shop snapshot as a paged product grid with a paged category sidebar, a search box,
 * header buttons and a footer showing balances. Each state change (category, search text, product
 * page, category page) updates fields and calls rebuildWidgets, and init then rebuilds every
 * widget from those fields and the immutable snapshot. Cart edits, sell-box, admin and wallet
 * actions only send serverbound payloads and never change the snapshot here. refreshed carries the
 * current view state over to a new snapshot. renderPanel draws the non-widget parts each frame
 * from the same fields init computed.
 */
package net.teldania.avecoins.client.gui;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.teldania.avecoins.network.ClientNetworking;
import net.teldania.avecoins.network.ServerboundAvecoinsPayload;
import net.teldania.avecoins.shop.ShopData;
import net.teldania.avecoins.shop.ShopService;

public final class ShopScreen extends AvecoinsScreen {
    private static final int PRODUCTS_PER_PAGE = 12;
    private static final int CATEGORIES_PER_PAGE = 10;
    private static final int GRID_COLUMNS = 4;
    private static final int SHOP_WIDTH = 800;
    private static final int SHOP_HEIGHT = 430;
    private static final int SHOP_HEADER_HEIGHT = 40;
    private static final int SHOP_FOOTER_HEIGHT = 32;
    private static final int CATEGORY_WIDTH = 140;
    private static final int PRODUCT_GAP = 8;
    private static final int PRODUCT_ROW_STEP = 92;
    /**
     * Top edge of the product grid relative to panelTop, 44 pixels under the header, leaving room
     * for the category heading and description drawn by renderCategoryContext.
     */
    private static final int PRODUCT_TOP = SHOP_HEADER_HEIGHT + 44;
    /**
     * Both pagination rows are offsets from panelTop, so with SHOP_HEIGHT 430 the product row sits
     * at 370 and the category row at 366, above the 32-pixel footer.
     */
    private static final int PAGINATION_Y_OFFSET = SHOP_HEIGHT - 60;
    private static final int CATEGORY_PAGINATION_Y_OFFSET = SHOP_HEIGHT - 64;
    private static final int WALLET_BUTTON_WIDTH = 26;
    private static final Identifier SEARCH_ICON =
        Identifier.fromNamespaceAndPath("avecoins", "textures/gui/icons/search.png");
    private static final Identifier CART_ICON =
        Identifier.fromNamespaceAndPath("avecoins", "textures/gui/icons/register.png");
    private static final Identifier SELL_ICON =
        Identifier.fromNamespaceAndPath("avecoins", "textures/gui/icons/price_tag.png");
    private static final Identifier WALLET_ICON =
        Identifier.fromNamespaceAndPath("avecoins", "textures/gui/icons/coin_wallet.png");
    private static final Identifier ADMIN_ICON =
        Identifier.fromNamespaceAndPath("avecoins", "textures/gui/icons/admin_button.png");
    private static final Identifier ALL_CATEGORY_ICON = Identifier.withDefaultNamespace("chest");
    /**
     * Display order of currencies in the footer; renderFooter walks it backwards, so on screen the
     * entries read left to right in this list order, and ids that are not registered items are
     * skipped.
     */
    private static final List<String> BALANCE_ORDER = List.of(
        "avecoins:coppercoin",
        "avecoins:ironcoin",
        "avecoins:goldcoin",
        "avecoins:diamondcoin",
        "avecoins:netheritecoin",
        "avecoins:goldticket",
        "avecoins:diamondticket",
        "avecoins:netheriteticket"
    );

    /**
     * Read-only source for categories, products, cart quantities, balances and the administrator
     * flag; a new snapshot means a new screen built through refreshed.
     */
    private final ShopService.ShopSnapshot snapshot;
    /**
     * The literal "all" is the sentinel for no category filter; selectedCategoryData maps it to
     * null.
     */
    private String selectedCategory = "all";
    private String search = "";
    private int page;
    private int categoryPage;
    /**
     * Both page counts default to 1 and are only recomputed in init, which is why renderPanel can
     * read them safely after the first layout.
     */
    private int categoryPages = 1;
    private int totalPages = 1;
    private EditBox searchBox;
    /**
     * Filtered list from the last init, reused by the tooltip code so that hover positions match
     * the cards that were actually built.
     */
    private List<ShopData.Product> visibleProducts = List.of();
    /**
     * Cleared at the start of each init, because rebuildWidgets runs init again and stale cards
     * would otherwise stay matchable in renderHoveredProductTooltip.
     */
    private final List<ProductCardButton> productCards = new ArrayList<>();

    public ShopScreen(final ShopService.ShopSnapshot snapshot) {
        this(snapshot, "all", "", 0, 0);
    }

    public ShopScreen(
        final ShopService.ShopSnapshot snapshot,
        final String selectedCategory,
        final String search,
        final int page
    ) {
        // Computes the category page from the selection so a reopened screen shows the page that
        // holds the selected category's button.
        this(snapshot, selectedCategory, search, page, initialCategoryPage(snapshot, selectedCategory));
    }

    public ShopScreen(
        final ShopService.ShopSnapshot snapshot,
        final String selectedCategory,
        final String search,
        final int page,
        final int categoryPage
    ) {
        super(Component.literal(snapshot.shopName));
        this.snapshot = snapshot;
        // A category id that is not in the snapshot falls back to "all", so a category removed
        // between snapshots does not leave an empty filter.
        final String requestedCategory = selectedCategory == null ? "all" : selectedCategory;
        this.selectedCategory = requestedCategory.equals("all")
            || snapshot.categories.stream().anyMatch(category -> category.id.equals(requestedCategory))
            ? requestedCategory
            : "all";
        this.search = search == null ? "" : search;
        // Pages are only floored at 0 here; their upper bounds depend on the filtered products and
        // category count and are clamped in init.
        this.page = Math.max(0, page);
        this.categoryPage = Math.max(0, categoryPage);
    }

    public ShopScreen refreshed(final ShopService.ShopSnapshot snapshot) {
        // Keeps category, search and both pages so a snapshot update does not reset the view; init
        // then clamps the pages if the new data is shorter.
        return new ShopScreen(snapshot, this.selectedCategory, this.search, this.page, this.categoryPage);
    }

    @Override
    protected void init() {
        // Header buttons are placed right to left from the close button: cart 120 pixels left of
        // it, sell box 122 pixels left of the cart.
        this.productCards.clear();
        this.layoutPanel(SHOP_WIDTH, SHOP_HEIGHT);
        final int buttonY = this.panelTop + 9;
        final int closeX = this.panelLeft + this.panelWidth - 28;
        this.addRenderableWidget(
            new PanelButton(closeX, buttonY, 18, 22, Component.literal("×"), PanelButton.Variant.DANGER, button -> this.onClose())
        );

        // Sums quantities, not distinct products, so two entries with quantities 3 and 2 show a
        // count of 5.
        final int cartCount = this.snapshot.cart.values().stream().mapToInt(Integer::intValue).sum();
        final int cartX = closeX - 120;
        // The cart screen receives the current category, search and both pages so that view state
        // travels with it.
        this.addRenderableWidget(new PanelButton(
            cartX,
            buttonY,
            112,
            22,
            Component.translatable("gui.avecoins.shop.cart", cartCount),
            PanelButton.Variant.HEADER,
            button -> this.minecraft.gui.setScreen(new CartScreen(
                this.snapshot,
                0,
                "",
                this.selectedCategory,
                this.search,
                this.page,
                this.categoryPage
            ))
        ).withIcon(CART_ICON, 14));
        final PanelButton sell = new PanelButton(
            cartX - 122,
            buttonY,
            112,
            22,
            Component.translatable("gui.avecoins.shop.sell_box"),
            PanelButton.Variant.HEADER,
            button -> ClientNetworking.send(new ServerboundAvecoinsPayload("request_sell_box", "{}"))
        ).withIcon(SELL_ICON, 14);
        // Selling is only offered when at least one product is both enabled and sell-enabled;
        // otherwise the button is drawn inactive.
        sell.active = this.snapshot.products.stream().anyMatch(product -> product.enabled && product.sellEnabled);
        sell.setTooltip(Tooltip.create(Component.translatable("gui.avecoins.shop.sell_box_help")));
        this.addRenderableWidget(sell);

        if (this.snapshot.administrator) {
            // The admin button sits 12 pixels right of the drawn shop name; displayedShopName
            // narrows the name for administrators so this button fits.
            final int adminX = this.panelLeft + 14 + this.font.width(this.displayedShopName()) + 12;
            final PanelButton administration = new PanelButton(
                adminX,
                buttonY,
                28,
                22,
                Component.empty(),
                PanelButton.Variant.HEADER,
                button -> ClientNetworking.send(new ServerboundAvecoinsPayload(
                    "request_shop_admin",
                    "{\"history\":false,\"page\":0}"
                ))
            ).withIcon(ADMIN_ICON, 16);
            administration.setTooltip(Tooltip.create(Component.translatable("gui.avecoins.shop.admin")));
            this.addRenderableWidget(
                administration
            );
        }

        // The wallet button and the player face in the footer both depend on a local player, so
        // neither appears without one.
        if (this.minecraft.player != null) {
            final int footerTop = this.panelTop + this.panelHeight - SHOP_FOOTER_HEIGHT;
            final int walletX = this.panelLeft + this.panelWidth - 12 - WALLET_BUTTON_WIDTH;
            final PanelButton wallet = new PanelButton(
                walletX,
                footerTop + 5,
                WALLET_BUTTON_WIDTH,
                22,
                Component.empty(),
                PanelButton.Variant.HEADER,
                button -> ClientNetworking.send(new ServerboundAvecoinsPayload("request_wallet", "{}"))
            ).withIcon(WALLET_ICON, 16);
            wallet.setTooltip(Tooltip.create(Component.translatable("gui.avecoins.wallet.open")));
            this.addRenderableWidget(wallet);
        }

        final int searchWidth = 240;
        this.searchBox = new EditBox(
            this.font,
            this.panelLeft + (this.panelWidth - searchWidth) / 2,
            buttonY,
            searchWidth,
            22,
            Component.translatable("gui.avecoins.shop.search")
        );
        this.searchBox.setMaxLength(64);
        // Restoring the stored text matters because every rebuild creates a fresh EditBox; without
        // it typing one character would clear the field.
        this.searchBox.setValue(this.search);
        this.searchBox.setHint(Component.translatable("gui.avecoins.shop.search"));
        this.addRenderableWidget(this.searchBox);

        final int categoryX = this.panelLeft + 12;
        final int categoryY = this.panelTop + 68;
        // The "all" entry always takes the first row, and category rows start 26 pixels below it,
        // which is why category rows are offset by 26 more than the row step.
        this.addCategoryButton(categoryX, categoryY, "all", Component.translatable("gui.avecoins.shop.all"));
        // Category paging is recomputed here so the stored categoryPage is brought back into range
        // when the snapshot has fewer categories than before.
        this.categoryPages = CategoryPagination.pageCount(this.snapshot.categories.size(), CATEGORIES_PER_PAGE);
        this.categoryPage = CategoryPagination.clampPage(
            this.categoryPage,
            this.snapshot.categories.size(),
            CATEGORIES_PER_PAGE
        );
        final int categoryStart = CategoryPagination.startIndex(
            this.categoryPage,
            this.snapshot.categories.size(),
            CATEGORIES_PER_PAGE
        );
        final int categoryEnd = CategoryPagination.endIndex(
            this.categoryPage,
            this.snapshot.categories.size(),
            CATEGORIES_PER_PAGE
        );
        for (int index = categoryStart; index < categoryEnd; index++) {
            final ShopData.Category category = this.snapshot.categories.get(index);
            // Rows step by 26 pixels from the row under "all"; the second category on a page lands
            // at categoryY + 52.
            final int y = categoryY + 26 + (index - categoryStart) * 26;
            this.addCategoryButton(
                categoryX,
                y,
                category.id,
                Component.literal(this.font.plainSubstrByWidth(category.name, 84))
            );
        }
        if (this.categoryPages > 1) {
            this.addCategoryPageButtons();
        }

        final List<ShopData.Product> visible = this.filteredProducts();
        this.visibleProducts = visible;
        final int contentLeft = this.panelLeft + CATEGORY_WIDTH + 16;
        final int contentTop = this.panelTop + PRODUCT_TOP;
        final int contentWidth = this.panelWidth - CATEGORY_WIDTH - 28;
        // Card width splits the content area into four columns with three 8-pixel gaps; for a
        // panelWidth of 800, contentWidth is 632 and each card is (632 - 24) / 4 = 152 pixels.
        final int productWidth = (contentWidth - (GRID_COLUMNS - 1) * PRODUCT_GAP) / GRID_COLUMNS;
        // Integer division makes 25 products give maxPage 2 (three pages) and 12 products give 0;
        // an empty list gives (-1) / 12 = 0, so there is always at least one page.
        final int maxPage = Math.max(0, (visible.size() - 1) / PRODUCTS_PER_PAGE);
        this.totalPages = maxPage + 1;
        // A page left over from a longer list, for example after a search narrows results, is
        // pulled back to the last valid page before slicing.
        this.page = Math.min(this.page, maxPage);
        final int start = this.page * PRODUCTS_PER_PAGE;
        final int end = Math.min(visible.size(), start + PRODUCTS_PER_PAGE);
        for (int index = start; index < end; index++) {
            final ShopData.Product product = visible.get(index);
            final int local = index - start;
            // Cards fill row by row: local index 5 is column 1, row 1, so it sits one card width
            // plus gap to the right and 92 pixels down.
            final int x = contentLeft + local % GRID_COLUMNS * (productWidth + PRODUCT_GAP);
            final int y = contentTop + local / GRID_COLUMNS * PRODUCT_ROW_STEP;
            // The quantity is captured once per card; the callbacks adjust from this snapshot
            // value, and the displayed number only changes when a new snapshot arrives.
            final int quantity = this.snapshot.cart.getOrDefault(product.id, 0);
            final ProductCardButton card = new ProductCardButton(
                x,
                y,
                productWidth,
                product,
                quantity,
                () -> this.changeQuantity(product, quantity, 1),
                () -> this.changeQuantity(product, quantity, -1),
                () -> this.changeQuantity(product, quantity, 1),
                () -> this.setQuantity(product.id, 0)
            );
            this.productCards.add(card);
            this.addRenderableWidget(card);
        }

        // Product page arrows appear only with more than one page and clamp between 0 and the
        // maxPage captured at build time, then rebuild the grid.
        if (maxPage > 0) {
            final int navY = this.panelTop + PAGINATION_Y_OFFSET;
            final int contentCenter = contentLeft + contentWidth / 2;
            this.addRenderableWidget(
                new PanelButton(contentCenter - 88, navY, 36, 18, Component.literal("‹"), PanelButton.Variant.SECONDARY, button -> {
                    this.page = Math.max(0, this.page - 1);
                    this.rebuildWidgets();
                })
            );
            this.addRenderableWidget(
                new PanelButton(contentCenter + 52, navY, 36, 18, Component.literal("›"), PanelButton.Variant.SECONDARY, button -> {
                    this.page = Math.min(maxPage, this.page + 1);
                    this.rebuildWidgets();
                })
            );
        }
    }

    private void addCategoryButton(
        final int x,
        final int y,
        final String id,
        final Component name
    ) {
        // The three leading spaces leave room for the item icon that renderCategoryIcons draws
        // over the left of the button.
        final Component label = Component.literal("   ").append(name);
        this.addRenderableWidget(new PanelButton(
            x,
            y,
            116,
            22,
            label,
            this.selectedCategory.equals(id) ? PanelButton.Variant.SELECTED : PanelButton.Variant.SECONDARY,
            button -> {
            // Changing category resets to the first product page because the old page index may
            // exceed the new filtered list.
            this.selectedCategory = id;
            this.page = 0;
            this.rebuildWidgets();
        }));
    }

    private void addCategoryPageButtons() {
        final int centerX = this.panelLeft + CATEGORY_WIDTH / 2;
        final int y = this.panelTop + CATEGORY_PAGINATION_Y_OFFSET;
        final PanelButton previous = new PanelButton(
            centerX - 60,
            y,
            22,
            18,
            Component.literal("‹"),
            PanelButton.Variant.SECONDARY,
            button -> this.changeCategoryPage(this.categoryPage - 1)
        );
        // The arrows stay visible but inactive at either end, so clicking cannot move past the
        // first or last category page.
        previous.active = this.categoryPage > 0;
        this.addRenderableWidget(previous);
        final PanelButton next = new PanelButton(
            centerX + 38,
            y,
            22,
            18,
            Component.literal("›"),
            PanelButton.Variant.SECONDARY,
            button -> this.changeCategoryPage(this.categoryPage + 1)
        );
        next.active = this.categoryPage + 1 < this.categoryPages;
        this.addRenderableWidget(next);
    }

    /**
     * Returns whether the page actually changed, which lets mouseScrolled pass the scroll on to
     * the parent when already at an edge.
     */
    private boolean changeCategoryPage(final int requestedPage) {
        final int nextPage = CategoryPagination.clampPage(
            requestedPage,
            this.snapshot.categories.size(),
            CATEGORIES_PER_PAGE
        );
        if (nextPage == this.categoryPage) {
            return false;
        }
        this.categoryPage = nextPage;
        this.rebuildWidgets();
        return true;
    }

    private List<ShopData.Product> filteredProducts() {
        // The search is lowercased with the root locale and trimmed, so surrounding spaces do not
        // stop a match and case never matters.
        final String normalizedSearch = this.search.toLowerCase(Locale.ROOT).trim();
        final List<ShopData.Product> result = new ArrayList<>();
        for (final ShopData.Product product : this.snapshot.products) {
            // Products outside the selected category are skipped unless the selection is "all".
            if (!this.selectedCategory.equals("all") && !product.categoryId.equals(this.selectedCategory)) {
                continue;
            }
            // An empty search matches everything; otherwise a product matches if the text appears
            // in either its display name or its item id, so searching part of an item id works
            // too.
            if (!normalizedSearch.isEmpty()
                && !product.name.toLowerCase(Locale.ROOT).contains(normalizedSearch)
                && !product.itemId.toLowerCase(Locale.ROOT).contains(normalizedSearch)) {
                continue;
            }
            result.add(product);
        }
        return result;
    }

    /**
     * Sends the absolute target quantity as JSON with productId and quantity; no local state
     * changes, so the server's reply decides what is shown.
     */
    private void setQuantity(final String productId, final int quantity) {
        final JsonObject request = new JsonObject();
        request.addProperty("productId", productId);
        request.addProperty("quantity", quantity);
        ClientNetworking.send(new ServerboundAvecoinsPayload("cart_quantity", request.toString()));
    }

    private void changeQuantity(final ShopData.Product product, final int quantity, final int direction) {
        // The new quantity comes from CartQuantityChange.adjust using the direction, the shift key
        // state and the product's stock.
        final int updated = CartQuantityChange.adjust(
            quantity,
            direction,
            ShiftKeyState.isDown(),
            product.stock
        );
        // No request is sent when the adjusted value equals the current one, such as decreasing at
        // zero or adding past a stock limit.
        if (updated != quantity) {
            this.setQuantity(product.id, updated);
        }
    }

    @Override
    public boolean charTyped(final CharacterEvent event) {
        // The parent handles the event first so the EditBox has applied the typed character before
        // the search text is compared.
        final boolean handled = super.charTyped(event);
        this.refreshSearchIfChanged();
        return handled;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // Same order as charTyped: keys such as backspace edit the box in the parent call, then
        // the search is checked for a change.
        final boolean handled = super.keyPressed(event);
        this.refreshSearchIfChanged();
        return handled;
    }

    @Override
    public boolean mouseScrolled(
        final double mouseX,
        final double mouseY,
        final double scrollX,
        final double scrollY
    ) {
        // Mouse coordinates go through virtualMouseX and virtualMouseY before being compared with
        // the panel bounds.
        final int x = this.virtualMouseX(mouseX);
        final int y = this.virtualMouseY(mouseY);
        // The scroll zone is the sidebar column between the header and the footer, matching the
        // divider drawn in renderPanel.
        final boolean overCategories = x >= this.panelLeft
            && x < this.panelLeft + CATEGORY_WIDTH
            && y >= this.panelTop + SHOP_HEADER_HEIGHT
            && y < this.panelTop + this.panelHeight - SHOP_FOOTER_HEIGHT;
        if (overCategories && scrollY != 0.0 && this.categoryPages > 1) {
            // Scrolling up (positive scrollY) moves to the previous category page and scrolling
            // down to the next.
            final int direction = scrollY > 0.0 ? -1 : 1;
            if (this.changeCategoryPage(this.categoryPage + direction)) {
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void refreshSearchIfChanged() {
        // searchBox is null until the first init, so key or character events before layout are
        // ignored here.
        if (this.searchBox != null && !this.search.equals(this.searchBox.getValue())) {
            this.search = this.searchBox.getValue();
            // A new search restarts at the first product page, since the filtered list size can
            // change freely.
            this.page = 0;
            this.rebuildWidgets();
            // rebuildWidgets replaced the search box, so focus and the cursor at the end must be
            // restored or typing would stop after each character.
            this.searchBox.setFocused(true);
            this.searchBox.moveCursorToEnd(false);
            this.setFocused(this.searchBox);
        }
    }

    @Override
    protected int panelHeaderHeight() {
        // Supplying these heights to the base class keeps its header and footer areas aligned with
        // the shop's own dividers and footer layout.
        return SHOP_HEADER_HEIGHT;
    }

    @Override
    protected int panelFooterHeight() {
        return SHOP_FOOTER_HEIGHT;
    }

    @Override
    protected void renderPanel(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        final Component shopName = this.displayedShopName();
        graphics.text(
            this.font,
            shopName,
            this.panelLeft + 14,
            this.panelTop + 16,
            GuiTheme.TEXT,
            false
        );
        // The search icon sits 20 pixels left of the search box and 3 pixels down, drawn at 16 by
        // 16.
        GuiIconRenderer.blit(
            graphics,
            SEARCH_ICON,
            this.searchBox.getX() - 20,
            this.searchBox.getY() + 3,
            16,
            16,
            32,
            32
        );
        // A one-pixel vertical divider at CATEGORY_WIDTH separates the sidebar from the products,
        // spanning from header to footer.
        graphics.fill(
            this.panelLeft + CATEGORY_WIDTH,
            this.panelTop + SHOP_HEADER_HEIGHT,
            this.panelLeft + CATEGORY_WIDTH + 1,
            this.panelTop + this.panelHeight - SHOP_FOOTER_HEIGHT,
            GuiTheme.DIVIDER
        );
        final Component categoryHeading = Component.literal("☰ ")
            .append(Component.translatable("gui.avecoins.shop.categories"))
            .withStyle(ChatFormatting.BOLD);
        graphics.centeredText(
            this.font,
            categoryHeading,
            this.panelLeft + CATEGORY_WIDTH / 2,
            this.panelTop + 51,
            GuiTheme.TEXT
        );
        this.renderCategoryIcons(graphics);
        if (this.categoryPages > 1) {
            graphics.centeredText(
                this.font,
                Component.translatable("gui.avecoins.shop.page", this.categoryPage + 1, this.categoryPages),
                this.panelLeft + CATEGORY_WIDTH / 2,
                this.panelTop + CATEGORY_PAGINATION_Y_OFFSET + 5,
                GuiTheme.MUTED
            );
        }
        this.renderCategoryContext(graphics);
        this.renderFooter(graphics);
        // totalPages comes from the last init, so the label matches the arrows built there.
        if (this.totalPages > 1) {
            final int contentLeft = this.panelLeft + CATEGORY_WIDTH + 16;
            final int contentWidth = this.panelWidth - CATEGORY_WIDTH - 28;
            graphics.centeredText(
                this.font,
                Component.translatable("gui.avecoins.shop.page", this.page + 1, this.totalPages),
                contentLeft + contentWidth / 2,
                this.panelTop + PAGINATION_Y_OFFSET + 5,
                GuiTheme.MUTED
            );
        }
        // The list is filtered again here rather than read from visibleProducts; the message is
        // centred in the product area when nothing matches.
        if (this.filteredProducts().isEmpty()) {
            graphics.centeredText(
                this.font,
                Component.translatable("gui.avecoins.shop.empty"),
                this.panelLeft + CATEGORY_WIDTH + (this.panelWidth - CATEGORY_WIDTH) / 2,
                this.panelTop + this.panelHeight / 2,
                GuiTheme.MUTED
            );
        }
        this.renderHoveredProductTooltip(graphics, mouseX, mouseY);
    }

    private void renderHoveredProductTooltip(
        final GuiGraphicsExtractor graphics,
        final int mouseX,
        final int mouseY
    ) {
        // Recomputes the same grid geometry as init so each hover box lines up with the card built
        // for that index.
        final List<ShopData.Product> visible = this.visibleProducts;
        final int start = this.page * PRODUCTS_PER_PAGE;
        final int end = Math.min(visible.size(), start + PRODUCTS_PER_PAGE);
        final int contentLeft = this.panelLeft + CATEGORY_WIDTH + 16;
        final int contentWidth = this.panelWidth - CATEGORY_WIDTH - 28;
        final int productWidth = (contentWidth - (GRID_COLUMNS - 1) * PRODUCT_GAP) / GRID_COLUMNS;
        for (int index = start; index < end; index++) {
            final ShopData.Product product = visible.get(index);
            final int local = index - start;
            final int x = contentLeft + local % GRID_COLUMNS * (productWidth + PRODUCT_GAP);
            final int y = this.panelTop + PRODUCT_TOP + local / GRID_COLUMNS * PRODUCT_ROW_STEP;
            // The item icon sits higher on cards that already have items in the cart
            final int iconY = this.snapshot.cart.getOrDefault(product.id, 0) > 0 ? 3 : 9;
            // The hover area is a 24 by 24 square centred horizontally on the card, starting iconY
            // pixels below the card top.
            if (mouseX >= x + productWidth / 2 - 12
                && mouseX < x + productWidth / 2 + 12
                && mouseY >= y + iconY
                && mouseY < y + iconY + 24) {
                // The card is found by its position, since cards and visible products share the
                // same layout; if no card matches, no tooltip is set.
                final ItemStack stack = this.productCards.stream()
                    .filter(card -> card.getX() == x && card.getY() == y)
                    .map(ProductCardButton::displayStack)
                    .findFirst()
                    .orElse(ItemStack.EMPTY);
                if (!stack.isEmpty()) {
                    graphics.setTooltipForNextFrame(this.font, stack, mouseX, mouseY);
                }
                // Stops after the first card under the cursor, as hover boxes of different cards
                // cannot overlap.
                return;
            }
        }
    }

    private void renderCategoryIcons(final GuiGraphicsExtractor graphics) {
        final int x = this.panelLeft + 19;
        // Icons are drawn 3 pixels below each button's top: 71 for "all" at 68, and 97 for the
        // first category row at 94.
        this.renderItemIcon(graphics, ALL_CATEGORY_ICON, x, this.panelTop + 71);
        final int start = CategoryPagination.startIndex(
            this.categoryPage,
            this.snapshot.categories.size(),
            CATEGORIES_PER_PAGE
        );
        final int end = CategoryPagination.endIndex(
            this.categoryPage,
            this.snapshot.categories.size(),
            CATEGORIES_PER_PAGE
        );
        for (int index = start; index < end; index++) {
            final ShopData.Category category = this.snapshot.categories.get(index);
            final int y = this.panelTop + 97 + (index - start) * 26;
            // tryParse returns null for malformed ids, and renderItemIcon then draws nothing for
            // that row.
            final Identifier icon = Identifier.tryParse(category.iconItem);
            this.renderItemIcon(graphics, icon, x, y);
        }
    }

    private void renderCategoryContext(final GuiGraphicsExtractor graphics) {
        final int contentLeft = this.panelLeft + CATEGORY_WIDTH + 16;
        final ShopData.Category category = this.selectedCategoryData();
        // With "all" or a category missing from the snapshot, the chest icon and the generic
        // all-products texts are shown.
        final Identifier icon = category == null ? ALL_CATEGORY_ICON : Identifier.tryParse(category.iconItem);
        this.renderItemIcon(graphics, icon, contentLeft, this.panelTop + 47);

        final Component name = category == null
            ? Component.translatable("gui.avecoins.shop.all_products")
            : Component.literal(category.name);
        graphics.text(
            this.font,
            name.copy().withStyle(ChatFormatting.BOLD),
            contentLeft + 22,
            this.panelTop + 50,
            GuiTheme.TEXT,
            false
        );

        final Component description = category == null
            ? Component.translatable("gui.avecoins.shop.all_description")
            : Component.literal(category.description);
        // The description is cut to the content width minus 28 pixels so it stays on one line
        // beside the icon.
        graphics.text(
            this.font,
            this.font.plainSubstrByWidth(
                description.getString(),
                this.panelWidth - CATEGORY_WIDTH - 56
            ),
            contentLeft + 22,
            this.panelTop + 62,
            GuiTheme.MUTED
        );
        // A horizontal divider 35 pixels under the header separates the category details from the
        // product grid.
        graphics.fill(
            contentLeft,
            this.panelTop + SHOP_HEADER_HEIGHT + 35,
            this.panelLeft + this.panelWidth - 12,
            this.panelTop + SHOP_HEADER_HEIGHT + 36,
            GuiTheme.DIVIDER
        );
    }

    /**
     * Returns null both for "all" and for an id not found in the snapshot, and callers treat both
     * the same.
     */
    private ShopData.Category selectedCategoryData() {
        if (this.selectedCategory.equals("all")) {
            return null;
        }
        return this.snapshot.categories.stream()
            .filter(category -> category.id.equals(this.selectedCategory))
            .findFirst()
            .orElse(null);
    }

    private void renderItemIcon(
        final GuiGraphicsExtractor graphics,
        final Identifier id,
        final int x,
        final int y
    ) {
        // Ids that are null or not in the item registry are skipped silently, so bad icon data
        // never blocks the rest of the panel.
        if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
            graphics.item(new ItemStack(BuiltInRegistries.ITEM.getValue(id)), x, y);
        }
    }

    private void renderFooter(final GuiGraphicsExtractor graphics) {
        final int top = this.panelTop + this.panelHeight - SHOP_FOOTER_HEIGHT;
        if (this.minecraft.player != null) {
            PlayerFaceExtractor.extractRenderState(
                graphics,
                this.minecraft.player.getSkin(),
                this.panelLeft + 12,
                top + 6,
                20
            );
            graphics.text(
                this.font,
                this.minecraft.player.getName(),
                this.panelLeft + 40,
                top + 12,
                GuiTheme.TEXT
            );
        }
        // Balances are laid out right to left, ending just before the wallet button
        int x = this.panelLeft + this.panelWidth - 12 - WALLET_BUTTON_WIDTH - 8;
        // Starting from the end of BALANCE_ORDER places the last currency rightmost; each entry
        // moves x left by the text width, then 20 for the icon, then a 10-pixel gap.
        for (int index = BALANCE_ORDER.size() - 1; index >= 0; index--) {
            final String currencyId = BALANCE_ORDER.get(index);
            final Long balance = this.snapshot.balances.get(currencyId);
            // Missing and zero or negative balances are left out, so only held currencies take
            // footer space.
            if (balance == null || balance <= 0L) {
                continue;
            }
            final Identifier id = Identifier.tryParse(currencyId);
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
                continue;
            }
            final String amount = Long.toString(balance);
            final int textWidth = this.font.width(amount);
            x -= textWidth;
            graphics.text(this.font, amount, x, top + 12, GuiTheme.TEXT);
            x -= 20;
            graphics.item(new ItemStack(BuiltInRegistries.ITEM.getValue(id)), x, top + 8);
            x -= 10;
        }
    }

    private Component displayedShopName() {
        // Administrators get 52 pixels less title width so the admin button, placed just after the
        // name, does not collide with the centred search box.
        final int titleWidth = this.snapshot.administrator ? 178 : 230;
        return Component.literal(this.font.plainSubstrByWidth(this.title.getString(), titleWidth))
            .withStyle(ChatFormatting.BOLD);
    }

    /**
     * Unknown or "all" selections give page 0; otherwise the page comes from
     * CategoryPagination.pageForIndex for the category's index in the snapshot.
     */
    private static int initialCategoryPage(
        final ShopService.ShopSnapshot snapshot,
        final String selectedCategory
    ) {
        if (selectedCategory == null || selectedCategory.equals("all")) {
            return 0;
        }
        for (int index = 0; index < snapshot.categories.size(); index++) {
            if (snapshot.categories.get(index).id.equals(selectedCategory)) {
                return CategoryPagination.pageForIndex(
                    index,
                    snapshot.categories.size(),
                    CATEGORIES_PER_PAGE
                );
            }
        }
        return 0;
    }
}
