/*
 * Client screen that shows one page of shop transaction records from a ShopSnapshot, with one row
 * per record giving time, player, type, status, and lines with totals. Paging does not change this
 * screen locally. Each button sends a "request_shop_admin" payload with history set and a page
 * number, and refreshed builds a new screen from the answering snapshot. The back button returns
 * to an AdminShopScreen built from the same snapshot.
 */
package net.teldania.avecoins.client.gui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

/** Purchases and sales, newest first, one page at a time. */
public final class PurchaseHistoryScreen extends AvecoinsScreen {
    /**
     * Highest zero-based page index the screen will show or ask for, so at most 50 pages are
     * reachable; both the button states and requestPage clamp to it.
     */
    private static final int MAX_PAGE = 49;
    private static final int ROW_HEIGHT = 18;
    /**
     * Times are rendered in the client machine's default zone, not the server's.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());
    private final ShopService.ShopSnapshot snapshot;

    public PurchaseHistoryScreen(ShopService.ShopSnapshot snapshot) {
        super(Component.translatable("gui.avecoins.history.title"));
        this.snapshot = snapshot;
    }

    /**
     * The snapshot field is final, so new data means a new screen instance rather than an update
     * of this one.
     */
    public PurchaseHistoryScreen refreshed(ShopService.ShopSnapshot snapshot) {
        return new PurchaseHistoryScreen(snapshot);
    }

    @Override
    protected void init() {
        layoutPanel(700, 470);
        addHeaderBackButton(new AdminShopScreen(snapshot, ""));
        int page = snapshot.historyPage;
        // Example: historyPages 3 gives lastPage 2, while 80 gives 49. With historyPages 0 it is
        // -1, so "next" stays inactive.
        int lastPage = Math.min(MAX_PAGE, snapshot.historyPages - 1);
        // page is captured as a local, so each button asks for the page next to the one that was
        // displayed when init ran.
        PanelButton previous = new PanelButton(panelLeft + panelWidth / 2 - 150, panelTop + 440, 90, 20,
                Component.translatable("gui.avecoins.history.previous"), PanelButton.Variant.SECONDARY,
                button -> requestPage(page - 1));
        previous.active = page > 0;
        addRenderableWidget(previous);
        PanelButton next = new PanelButton(panelLeft + panelWidth / 2 + 60, panelTop + 440, 90, 20,
                Component.translatable("gui.avecoins.history.next"), PanelButton.Variant.SECONDARY,
                button -> requestPage(page + 1));
        next.active = page < lastPage;
        addRenderableWidget(next);
    }

    private void requestPage(int page) {
        // The page is clamped into 0..MAX_PAGE before going into the hand-built JSON, so -1
        // becomes 0 and 50 becomes 49; only an int is ever spliced in.
        ClientNetworking.send(new ServerboundAvecoinsPayload("request_shop_admin",
                "{\"history\":true,\"page\":" + Math.max(0, Math.min(MAX_PAGE, page)) + "}"));
    }

    @Override
    protected void renderPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderHeader(graphics, null);
        // The label takes the one-based page and the total, e.g. historyPage 0 of 3 pages passes 1
        // and 3.
        graphics.centeredText(font, Component.translatable("gui.avecoins.history.page",
                snapshot.historyPage + 1, snapshot.historyPages), panelLeft + panelWidth / 2, panelTop + 446, GuiTheme.MUTED);
        // With no records, only the empty message is drawn under the page label, and the row loop
        // is skipped.
        if (snapshot.history.isEmpty()) {
            drawCenteredWrapped(graphics, Component.translatable("gui.avecoins.history.empty"), panelTop + 80,
                    panelWidth - 80, GuiTheme.MUTED);
            return;
        }
        // Rows start 48 below the panel top and step by ROW_HEIGHT; every record in
        // snapshot.history is drawn, so the page size is whatever the snapshot carries.
        int y = panelTop + 48;
        for (ShopData.PurchaseRecord record : snapshot.history) {
            // The row background spans y-4 to y+12, and failed records get their own fill colour.
            graphics.fill(panelLeft + 16, y - 4, panelLeft + panelWidth - 16, y + ROW_HEIGHT - 6,
                    record.success ? GuiTheme.SURFACE : 0xFF3A2A2A);
            graphics.text(font, TIME.format(Instant.ofEpochMilli(record.timestamp)), panelLeft + 22, y, GuiTheme.MUTED);
            graphics.text(font, font.plainSubstrByWidth(record.playerName, 90), panelLeft + 126, y, GuiTheme.TEXT);
            graphics.text(font, Component.translatable(record.type == ShopData.TransactionType.SALE
                    ? "gui.avecoins.history.sale" : "gui.avecoins.history.purchase").withStyle(ChatFormatting.BOLD),
                    panelLeft + 222, y, GuiTheme.TEXT);
            Component status = record.success ? Component.translatable("gui.avecoins.history.completed")
                    : Component.translatable("message.avecoins." + record.reason);
            graphics.text(font, font.plainSubstrByWidth(status.getString(), 150), panelLeft + 290, y,
                    record.success ? GuiTheme.SUCCESS : GuiTheme.ERROR);
            // A reason cut to fit its column shows whole while the mouse is over it
            if (font.width(status) > 150 && mouseX >= panelLeft + 290 && mouseX < panelLeft + 446
                    && mouseY >= y - 4 && mouseY < y + ROW_HEIGHT - 6) {
                graphics.setTooltipForNextFrame(font, status, mouseX, mouseY);
            }
            graphics.text(font, font.plainSubstrByWidth(details(record), 230), panelLeft + 450, y, GuiTheme.TEXT);
            y += ROW_HEIGHT;
        }
    }

    /**
     * Builds text such as "2× Apple, 1× Bread = 5 Gold Coin". A currency key that parses and
     * exists in the item registry is shown by its item name, otherwise as the raw key, and totals
     * follow the map's iteration order.
     */
    private static String details(ShopData.PurchaseRecord record) {
        List<String> parts = new ArrayList<>();
        for (ShopData.PurchaseLine line : record.lines) {
            parts.add(line.quantity + "× " + line.productName);
        }
        List<String> totals = new ArrayList<>();
        for (Map.Entry<String, Long> total : record.totals.entrySet()) {
            Identifier id = Identifier.tryParse(total.getKey());
            String currency = id != null && BuiltInRegistries.ITEM.containsKey(id)
                    ? new ItemStack(BuiltInRegistries.ITEM.getValue(id)).getHoverName().getString() : total.getKey();
            totals.add(total.getValue() + " " + currency);
        }
        // When there are no totals, the " = " part is omitted and only the lines are shown.
        return String.join(", ", parts) + (totals.isEmpty() ? "" : " = " + String.join(", ", totals));
    }
}
