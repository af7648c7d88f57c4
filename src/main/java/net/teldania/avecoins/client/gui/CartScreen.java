/*
 * Shows the player's shop cart from a shop snapshot, five product rows per page, with per-row
 * quantity controls, totals grouped by currency, a payment quote with change, result feedback and
 * a wallet balance footer. init derives the layout offsets (pagerY, summaryY, confirmY) from the
 * number of visible rows and from whether change or feedback will be shown, sizes the panel, then
 * builds the widgets. renderPanel reads those same offsets and the clamped page, so init must run
 * before rendering. Quantity, checkout and wallet actions only send serverbound payloads; the
 * snapshot is never edited here, and refreshed or purchaseResult build new screens around a newer
 * snapshot.
 */
package net.teldania.avecoins.client.gui;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.teldania.avecoins.network.ClientNetworking;
import net.teldania.avecoins.network.ServerboundAvecoinsPayload;
import net.teldania.avecoins.shop.ShopData;
import net.teldania.avecoins.shop.ShopService;

public final class CartScreen extends AvecoinsScreen {
    /**
     * Page size shared by widget building and row drawing; the page count is the ceiling of lines
     * divided by this.
     */
    private static final int ITEMS_PER_PAGE = 5;
    private static final int PANEL_WIDTH = 520;
    /**
     * Row i of a page sits at panelTop + 83 + i * 34, so the third row (i = 2) is at panelTop +
     * 151.
     */
    private static final int ROW_TOP = 83;
    private static final int ROW_STEP = 34;
    private static final Identifier PRICE_ICON = Identifier.fromNamespaceAndPath("avecoins", "textures/gui/icons/price_tag.png");
    /**
     * Source of the cart, product list, balances and payment quote; it is only read here.
     */
    private final ShopService.ShopSnapshot snapshot;
    /**
     * Can arrive out of range from a caller; init lowers it to the last page before use.
     */
    private int page;
    /**
     * Offsets relative to panelTop, computed in init and reused by renderPanel so the widgets and
     * the drawn text line up.
     */
    private int summaryY;
    private int confirmY;
    private int pagerY;
    /**
     * Empty means no message; otherwise it is appended to "message.avecoins." to form a
     * translation key.
     */
    private String resultCode;
    private boolean resultSuccess;
    /**
     * Saved shop state so the back button and purchaseResult reopen the shop with the same
     * category, search and pages.
     */
    private final String shopCategory;
    private final String shopSearch;
    private final int shopPage;
    private final int shopCategoryPage;

    /**
     * The shorter constructors default to page 0, no result, category "all", an empty search and
     * shop and category page 0.
     */
    public CartScreen(ShopService.ShopSnapshot snapshot) { this(snapshot, 0); }
    public CartScreen(ShopService.ShopSnapshot snapshot, int page) { this(snapshot, page, ""); }
    public CartScreen(ShopService.ShopSnapshot snapshot, int page, String resultCode) {
        this(snapshot, page, resultCode, "all", "", 0);
    }
    public CartScreen(ShopService.ShopSnapshot snapshot, int page, String resultCode,
                      String shopCategory, String shopSearch, int shopPage) {
        this(snapshot, page, resultCode, shopCategory, shopSearch, shopPage, 0);
    }

    public CartScreen(ShopService.ShopSnapshot snapshot, int page, String resultCode,
                      String shopCategory, String shopSearch, int shopPage, int shopCategoryPage) {
        super(Component.translatable("gui.avecoins.cart.title"));
        this.snapshot = snapshot;
        this.page = page;
        // A null code becomes "" so the later isBlank checks cannot fail.
        this.resultCode = resultCode == null ? "" : resultCode;
        this.resultSuccess = ResultFeedback.isSuccess(this.resultCode);
        this.shopCategory = shopCategory;
        this.shopSearch = shopSearch;
        this.shopPage = shopPage;
        this.shopCategoryPage = shopCategoryPage;
    }

    public int page() {
        return this.page;
    }

    /**
     * Keeps the current page and shop state; if the new cart is shorter, init clamps the page.
     */
    public CartScreen refreshed(ShopService.ShopSnapshot snapshot, String resultCode) {
        return new CartScreen(snapshot, this.page, resultCode,
                this.shopCategory, this.shopSearch, this.shopPage, this.shopCategoryPage);
    }

    /**
     * The result screen gets a shop screen and a cart screen, both built on the new snapshot, the
     * cart one with its result code cleared.
     */
    public PurchaseResultScreen purchaseResult(boolean success, String code, ShopService.ShopSnapshot snapshot) {
        ShopScreen shop = new ShopScreen(snapshot, shopCategory, shopSearch, shopPage, shopCategoryPage);
        return new PurchaseResultScreen(success, code, snapshot, shop, refreshed(snapshot, ""));
    }

    public void showResult(String resultCode, boolean success) {
        this.resultCode = resultCode == null ? "" : resultCode;
        this.resultSuccess = success;
        // Rebuilding re-runs init, which matters because a message adds 24 to the panel height.
        rebuildWidgets();
    }

    @Override
    protected void init() {
        int visibleCount = Math.min(ITEMS_PER_PAGE, cartLines().size());
        // For 3 visible rows: 83 + 2 * 34 + 25 = 176, so the pager would sit at 188.
        int contentBottom = ROW_TOP + Math.max(0, visibleCount - 1) * ROW_STEP + 25;
        this.pagerY = contentBottom + 12;
        // An empty cart puts the summary at 126; more than one page leaves room below the pager
        // (pagerY + 34); otherwise it is contentBottom + 16, e.g. 192 for 3 rows.
        this.summaryY = visibleCount == 0
                ? ROW_TOP + 43
                : cartLines().size() > ITEMS_PER_PAGE ? this.pagerY + 18 + 16 : contentBottom + 16;
        // A change row plus its help text needs 88 pixels above the confirm button instead of 44.
        this.confirmY = this.summaryY + (hasChange() ? 88 : 44);
        // The empty cart gets a fixed height of 166; otherwise the confirm button and footer need
        // 64 below confirmY, e.g. 192 + 44 + 64 = 300.
        int requiredHeight = visibleCount == 0 ? 205 - 39 : this.confirmY + 64;
        if (hasFeedback()) requiredHeight += 24;
        layoutPanel(PANEL_WIDTH, requiredHeight);
        addHeaderBackButton(new ShopScreen(snapshot, shopCategory, shopSearch, shopPage, shopCategoryPage));
        // Anchored inside the bottom-right footer; it asks the server for the wallet with an empty
        // JSON body.
        PanelButton wallet = new PanelButton(panelLeft + panelWidth - 10 - 28,
                panelTop + panelHeight - 5 - 22, 26, 22,
                Component.empty(), PanelButton.Variant.HEADER,
                button -> ClientNetworking.send(new ServerboundAvecoinsPayload("request_wallet", "{}")))
                .withIcon(Identifier.fromNamespaceAndPath("avecoins", "textures/gui/icons/coin_wallet.png"), 16);
        wallet.setTooltip(Tooltip.create(Component.translatable("gui.avecoins.wallet.open")));
        addRenderableWidget(wallet);
        List<Map.Entry<String, Integer>> lines = cartLines();
        // Ceiling division with a floor of one page, so an empty cart still counts as one page and
        // 7 lines give 2.
        int pageCount = Math.max(1, (lines.size() + ITEMS_PER_PAGE - 1) / ITEMS_PER_PAGE);
        // If the cart shrank, e.g. page 1 with only 5 lines left, this drops back to page 0.
        this.page = Math.min(this.page, pageCount - 1);
        int firstIndex = this.page * ITEMS_PER_PAGE;
        int lastExclusive = Math.min(lines.size(), firstIndex + ITEMS_PER_PAGE);
        for (int index = firstIndex; index < lastExclusive; index++) {
            Map.Entry<String, Integer> line = lines.get(index);
            ShopData.Product product = product(line.getKey());
            if (product == null) continue;
            int rowY = panelTop + ROW_TOP + (index - firstIndex) * ROW_STEP;
            // The quantity is captured when the widgets are built, so the buttons adjust from the
            // snapshot value until the screen is rebuilt.
            int quantity = line.getValue();
            // Controls start 134 pixels left of the panel's right edge: minus at +0, count at +26,
            // plus at +60, remove at +86.
            int controlsX = panelLeft + panelWidth - 134;
            addRenderableWidget(new PanelButton(controlsX, rowY, 22, 20,
                    Component.literal("\u2212"), PanelButton.Variant.SECONDARY,
                    button -> changeQuantity(product, quantity, -1)));
            // Shows the current quantity; its action does nothing.
            addRenderableWidget(new PanelButton(controlsX + 26, rowY, 30, 20,
                    Component.literal(Integer.toString(quantity)), PanelButton.Variant.HEADER,
                    button -> { }));
            addRenderableWidget(new PanelButton(controlsX + 60, rowY, 22, 20,
                    Component.literal("+"), PanelButton.Variant.SECONDARY,
                    button -> changeQuantity(product, quantity, 1)));
            // Removing sends a quantity of 0 rather than a separate remove action.
            addRenderableWidget(new PanelButton(controlsX + 86, rowY, 24, 20,
                    Component.literal("\u00d7"), PanelButton.Variant.DANGER,
                    button -> setQuantity(product.id, 0)));
        }
        // The pager only exists with two or more pages; each arrow clamps the page and rebuilds,
        // and is disabled at its end.
        if (pageCount > 1) {
            PanelButton previous = new PanelButton(panelLeft + panelWidth / 2 - 82, panelTop + pagerY,
                    34, 18, Component.literal("\u2039"), PanelButton.Variant.SECONDARY, button -> {
                this.page = Math.max(0, this.page - 1);
                rebuildWidgets();
            });
            previous.active = this.page > 0;
            addRenderableWidget(previous);
            PanelButton next = new PanelButton(panelLeft + panelWidth / 2 + 48, panelTop + pagerY,
                    34, 18, Component.literal("\u203a"), PanelButton.Variant.SECONDARY, button -> {
                this.page = Math.min(pageCount - 1, this.page + 1);
                rebuildWidgets();
            });
            next.active = this.page + 1 < pageCount;
            addRenderableWidget(next);
        }
        // An empty cart gets no confirm button.
        if (lines.isEmpty()) return;
        PanelButton confirm = new PanelButton(panelLeft + panelWidth / 2 - 82, panelTop + confirmY,
                164, 22, Component.translatable("gui.avecoins.cart.confirm"),
                PanelButton.Variant.SELECTED,
                button -> ClientNetworking.send(new ServerboundAvecoinsPayload("checkout", "{}")));
        // Checkout stays enabled when there is no quote at all and is disabled only by a quote
        // that is not payable.
        confirm.active = !snapshot.cart.isEmpty()
                && (snapshot.paymentQuote == null || snapshot.paymentQuote.payable);
        addRenderableWidget(confirm);
    }

    @Override
    protected void renderPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderHeader(graphics, Component.translatable("gui.avecoins.cart.subtitle"));
        divider(graphics, panelTop + ROW_TOP - 18, 24);
        List<Map.Entry<String, Integer>> lines = cartLines();
        // Recomputed from the page that init already clamped, so the drawn rows match the widget
        // rows.
        int pageCount = Math.max(1, (lines.size() + ITEMS_PER_PAGE - 1) / ITEMS_PER_PAGE);
        int firstIndex = this.page * ITEMS_PER_PAGE;
        int lastExclusive = Math.min(lines.size(), firstIndex + ITEMS_PER_PAGE);
        // Totals cover the whole cart, grouped by currency, not just the visible page
        Map<String, Long> totals = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> line : lines) {
            ShopData.Product product = product(line.getKey());
            if (product != null) {
                // The long cast keeps price times quantity from overflowing int; totals keep the
                // order in which currencies first appear in the cart.
                totals.merge(product.currencyId, (long) product.effectivePrice() * line.getValue(), Long::sum);
            }
        }
        // Only one stack can be under the mouse; its tooltip is requested after everything else is
        // drawn.
        ItemStack hoveredStack = ItemStack.EMPTY;
        for (int index = firstIndex; index < lastExclusive; index++) {
            Map.Entry<String, Integer> line = lines.get(index);
            ShopData.Product product = product(line.getKey());
            if (product == null) continue;
            int rowY = panelTop + ROW_TOP + (index - firstIndex) * ROW_STEP;
            int controlsX = panelLeft + panelWidth - 134;
            // Alternating row backgrounds by absolute index, ending 6 pixels short of the
            // controls.
            graphics.fill(panelLeft + 24, rowY - 5, controlsX - 6, rowY + 25,
                    (index & 1) == 0 ? GuiTheme.SURFACE : 0xFF1C2023);
            ItemStack displayStack = ProductDisplayStack.create(product);
            if (!displayStack.isEmpty()) {
                graphics.item(displayStack, panelLeft + 30, rowY + 2);
                // Hit test over the 16 by 16 item slot drawn just above.
                if (mouseX >= panelLeft + 30 && mouseX < panelLeft + 46
                        && mouseY >= rowY + 2 && mouseY < rowY + 18) {
                    hoveredStack = displayStack;
                }
            }
            // Long product names are cut to 188 pixels so they do not run into the subtotal at x +
            // 280.
            String productName = font.plainSubstrByWidth(product.name, 188);
            graphics.text(font, Component.literal(productName).withStyle(ChatFormatting.BOLD),
                    panelLeft + 54, rowY, GuiTheme.TEXT);
            // Products that deliver several items per unit show the delivered item count beside
            // the quantity.
            Component quantityLine = product.itemCount > 1
                    ? Component.translatable("gui.avecoins.cart.quantity_delivery",
                    line.getValue(), product.itemCount)
                    : Component.translatable("gui.avecoins.cart.quantity", line.getValue());
            graphics.text(font, quantityLine, panelLeft + 54, rowY + 12, GuiTheme.MUTED);
            renderCurrencyAmount(graphics, product.currencyId,
                    (long) product.effectivePrice() * line.getValue(), panelLeft + 280, rowY + 2);
        }
        if (lines.isEmpty()) {
            graphics.centeredText(font, Component.translatable("gui.avecoins.cart.empty"),
                    panelLeft + panelWidth / 2, panelTop + ROW_TOP + 5, GuiTheme.TEXT);
            drawCenteredScaledWrappedAt(graphics, Component.translatable("gui.avecoins.cart.empty_hint"),
                    panelLeft + panelWidth / 2, panelTop + ROW_TOP + 25,
                    panelWidth - 80, 0.85F, GuiTheme.MUTED);
        }
        if (pageCount > 1) {
            graphics.centeredText(font, Component.translatable("gui.avecoins.shop.page",
                    page + 1, pageCount),
                    panelLeft + panelWidth / 2, panelTop + pagerY + 5, GuiTheme.MUTED);
        }
        if (!lines.isEmpty()) {
            // Summary layout: divider at summaryY, total row at +16, change row at +42 and help
            // text at +64, which matches the 88 reserved in init.
            divider(graphics, panelTop + summaryY, 24);
            GuiIconRenderer.blit(graphics, PRICE_ICON, panelLeft + 24, panelTop + summaryY + 17, 14, 14, 32, 32);
            PaymentReceipt.row(graphics, font, "gui.avecoins.cart.total", totals,
                    panelLeft + 44, panelTop + summaryY + 16, PaymentReceipt.labelWidth(font), panelWidth - 68);
            renderPaymentQuote(graphics);
        }
        // Drawn in the same footer box slot as an unpayable quote's reason, which is why that
        // reason is suppressed while a result is shown.
        if (!resultCode.isBlank()) {
            renderFooterBox(graphics, Component.translatable("message.avecoins." + resultCode),
                    resultSuccess ? GuiTheme.SUCCESS_BOX : GuiTheme.DANGER, GuiTheme.TEXT);
        }
        renderWalletFooter(graphics);
        if (!hoveredStack.isEmpty()) {
            graphics.setTooltipForNextFrame(font, hoveredStack, mouseX, mouseY);
        }
    }

    /**
     * An unpayable quote only shows its reason; a payable one shows a change row when there is any
     * change to return.
     */
    private void renderPaymentQuote(GuiGraphicsExtractor graphics) {
        ShopService.PaymentQuote quote = snapshot.paymentQuote;
        if (quote == null || snapshot.cart.isEmpty()) return;
        if (!quote.payable) {
            // A pending result message takes precedence over the quote's failure reason
            if (resultCode.isBlank()) {
                renderFooterBox(graphics, Component.translatable("message.avecoins." + quote.reason),
                        GuiTheme.DANGER, GuiTheme.TEXT);
            }
            return;
        }
        if (hasChange()) {
            GuiIconRenderer.blit(graphics, Identifier.fromNamespaceAndPath("avecoins", "textures/gui/icons/change.png"),
                    panelLeft + 24, panelTop + summaryY + 43, 14, 14, 32, 32);
            PaymentReceipt.row(graphics, font, "gui.avecoins.receipt.change",
                    PaymentReceipt.combine(quote.inventoryChange, quote.walletChange), panelLeft + 44,
                    panelTop + summaryY + 42, PaymentReceipt.labelWidth(font), panelWidth - 68);
            drawScaledWrapped(graphics, PaymentReceipt.info("gui.avecoins.receipt.change_help"),
                    panelLeft + 44, panelTop + summaryY + 64, panelWidth - 68, 0.75F, GuiTheme.MUTED);
        }
    }

    /**
     * Mirrors the cases that draw a footer box: a result code, or an unpayable quote on a
     * non-empty cart (&& binds tighter than ||).
     */
    private boolean hasFeedback() {
        return !resultCode.isBlank() || !snapshot.cart.isEmpty()
                && snapshot.paymentQuote != null && !snapshot.paymentQuote.payable;
    }

    @Override
    protected int panelFooterHeight() {
        return 32;
    }

    @Override
    protected void renderFooterBox(GuiGraphicsExtractor graphics, Component message, int background, int color) {
        // The box sits 56 pixels above the panel bottom, just above the 32-pixel wallet footer.
        int top = panelTop + panelHeight - 56;
        graphics.fill(panelLeft + 24, top, panelLeft + panelWidth - 24, top + 18, background);
        drawCenteredScaledWrappedAt(graphics, message, panelLeft + panelWidth / 2, top + 5, panelWidth - 60, 0.80F, color);
    }

    /**
     * Player face and name on the left, a right-aligned balance strip beside the wallet button.
     */
    private void renderWalletFooter(GuiGraphicsExtractor graphics) {
        int top = panelTop + panelHeight - 32;
        if (minecraft.player != null) {
            PlayerFaceExtractor.extractRenderState(graphics, minecraft.player.getSkin(),
                    panelLeft + 12, top + 6, 20);
            graphics.text(font, font.plainSubstrByWidth(minecraft.player.getName().getString(), 90),
                    panelLeft + 40, top + 12, GuiTheme.TEXT);
        }
        // Fixed display order; balances for ids outside this list are not shown, and zero or
        // missing ones are skipped.
        List<String> order = List.of("avecoins:coppercoin", "avecoins:ironcoin", "avecoins:goldcoin",
                "avecoins:diamondcoin", "avecoins:netheritecoin", "avecoins:goldticket",
                "avecoins:diamondticket", "avecoins:netheriteticket");
        // Estimates the width as 30 per currency plus its text width, matching the 20 + text + 10
        // advance in the loop below.
        int contentWidth = order.stream()
                .filter(id -> snapshot.balances.getOrDefault(id, 0L) > 0L)
                .mapToInt(id -> 30 + font.width(Long.toString(snapshot.balances.get(id))))
                .sum();
        // Shrink the balance strip so it fits beside the player name and wallet button
        float scale = Math.min(1.0F, (panelWidth - 190F) / Math.max(1, contentWidth));
        graphics.pose().pushMatrix();
        // Right-aligns the scaled strip 46 pixels from the panel edge and centres its 16-pixel
        // height in the 32-pixel footer.
        graphics.pose().translate(panelLeft + panelWidth - 46 - contentWidth * scale,
                top + (32F - 16F * scale) / 2F);
        graphics.pose().scale(scale, scale);
        int x = 0;
        for (String id : order) {
            long balance = snapshot.balances.getOrDefault(id, 0L);
            if (balance <= 0L) continue;
            x += renderCurrencyAmount(graphics, id, balance, x, 0) + 10;
        }
        graphics.pose().popMatrix();
    }

    /**
     * Change counts only on a payable quote whose inventory and wallet change, combined, is
     * non-empty.
     */
    private boolean hasChange() {
        ShopService.PaymentQuote quote = snapshot.paymentQuote;
        return quote != null && quote.payable
                && !PaymentReceipt.combine(quote.inventoryChange, quote.walletChange).isEmpty();
    }

    /**
     * Returns the horizontal advance: a 16-pixel item plus a 4-pixel gap plus the text width; the
     * icon is drawn only for an id that parses and is registered, while the amount is always
     * drawn.
     */
    private int renderCurrencyAmount(GuiGraphicsExtractor graphics, String currencyId, long amount,
            int x, int y) {
        Identifier id = Identifier.tryParse(currencyId);
        if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
            graphics.item(new ItemStack(BuiltInRegistries.ITEM.getValue(id)), x, y);
        }
        String value = Long.toString(amount);
        graphics.text(font, value, x + 20, y + 5, GuiTheme.TEXT);
        return 20 + font.width(value);
    }

    /**
     * Keeps cart entries whose product exists in the snapshot, in the cart map's iteration order.
     */
    private List<Map.Entry<String, Integer>> cartLines() {
        List<Map.Entry<String, Integer>> lines = new ArrayList<>();
        for (Map.Entry<String, Integer> line : snapshot.cart.entrySet()) {
            if (product(line.getKey()) != null) lines.add(line);
        }
        return lines;
    }

    /**
     * Linear search returning the first product with a matching id, or null when none matches.
     */
    private ShopData.Product product(String productId) {
        return snapshot.products.stream()
                .filter(candidate -> candidate.id.equals(productId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Sends {"productId": id, "quantity": n} as a cart_quantity action; the server reply is what
     * changes the cart.
     */
    private void setQuantity(String productId, int quantity) {
        JsonObject data = new JsonObject();
        data.addProperty("productId", productId);
        data.addProperty("quantity", quantity);
        ClientNetworking.send(new ServerboundAvecoinsPayload("cart_quantity", data.toString()));
    }

    /**
     * The step is decided by CartQuantityChange from the direction, the shift key and stock; a
     * request is sent only when the quantity actually changes.
     */
    private void changeQuantity(ShopData.Product product, int currentQuantity, int direction) {
        int next = CartQuantityChange.adjust(currentQuantity,
                direction, ShiftKeyState.isDown(), product.stock);
        if (next != currentQuantity) setQuantity(product.id, next);
    }
}
