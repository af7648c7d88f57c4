/*
 * Draws the wallet container screen, with storage slots and the player inventory on the left and
 * eight currency cards on the right showing how many of each coin or ticket the wallet holds. The
 * backgrounds and labels draw on each frame, and walletTotals recomputes the counts from the
 * menu's wallet container. The back button closes the container, reopens the shop from the menu's
 * snapshot, then asks the server for fresh shop data.
 */
package net.teldania.avecoins.client.gui;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.teldania.avecoins.network.ClientNetworking;
import net.teldania.avecoins.network.ServerboundAvecoinsPayload;
import net.teldania.avecoins.shop.WalletData;
import net.teldania.avecoins.shop.WalletMenu;

/** Wallet storage screen with a summary of the currencies held in the wallet. */
public final class WalletScreen extends ResponsiveContainerScreen<WalletMenu> {
    /**
     * The body ends here; from y 312 down to the 342 px image height a footer strip is drawn in
     * the header colour.
     */
    private static final int BODY_HEIGHT = 312;
    private static final int HEADER_HEIGHT = 30;
    private static final int DIVIDER_X = 224;
    private static final int LEFT_CENTER = 112;
    private static final int GRID_LEFT = 31;
    private static final int RIGHT_LEFT = 245;
    private static final int RIGHT_CENTER = 392;
    private static final int SUMMARY_COLUMN_STEP = 154;
    private static final int SUMMARY_CARD_WIDTH = 140;
    /**
     * The order sets the layout: the index is column * 4 + row, so the first four fill the left
     * card column and, for example, index 5 (goldticket) is column 1, row 1.
     */
    private static final List<String> CURRENCIES = List.of(
            "avecoins:coppercoin", "avecoins:ironcoin", "avecoins:goldcoin",
            "avecoins:diamondcoin", "avecoins:netheritecoin", "avecoins:goldticket",
            "avecoins:diamondticket", "avecoins:netheriteticket");

    public WalletScreen(WalletMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 560, 342);
        titleLabelX = 0;
        titleLabelY = 0;
        inventoryLabelX = GRID_LEFT;
        // 13 px above the player inventory rows, which start at y 202.
        inventoryLabelY = 189;
    }

    @Override
    protected void init() {
        super.init();
        addRenderableWidget(new PanelButton(leftPos + 8, topPos + 6, 64, 18,
                Component.literal("< ").append(Component.translatable("gui.avecoins.back")),
                PanelButton.Variant.DANGER, button -> backToShop()));
    }

    private void backToShop() {
        // The container is closed and the shop reopened only when a player exists, but the refresh
        // request is sent either way.
        if (minecraft.player != null) {
            minecraft.player.closeContainer();
            // The shop opens at once from the menu's last snapshot, and the request below asks for
            // current data.
            minecraft.gui.setScreen(new ShopScreen(menu.snapshot()));
        }
        ClientNetworking.send(new ServerboundAvecoinsPayload("request_shop", "{}"));
    }

    @Override
    protected void extractPanelBackground(GuiGraphicsExtractor graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, GuiTheme.BORDER);
        graphics.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + imageHeight - 1, GuiTheme.PANEL);
        graphics.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + HEADER_HEIGHT, GuiTheme.HEADER);
        graphics.fill(leftPos + 1, topPos + BODY_HEIGHT, leftPos + imageWidth - 1, topPos + imageHeight - 1, GuiTheme.HEADER);
        graphics.fill(leftPos + DIVIDER_X, topPos + 40, leftPos + DIVIDER_X + 1, topPos + BODY_HEIGHT - 13, GuiTheme.DIVIDER);
        // A rule under the storage grid, 162 px wide = 9 slots × 18 px.
        graphics.fill(leftPos + GRID_LEFT, topPos + 172, leftPos + GRID_LEFT + 162, topPos + 173, GuiTheme.DIVIDER);
        graphics.centeredText(font, "Modmaker © 2026", leftPos + imageWidth / 2,
                topPos + imageHeight + 7, GuiTheme.MUTED);

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Offsets are relative to the panel; storage rows start at y 102 and player
                // inventory rows at y 202.
                slotBackground(graphics, GRID_LEFT + column * 18, 102 + row * 18);
                slotBackground(graphics, GRID_LEFT + column * 18, 202 + row * 18);
            }
        }
        for (int column = 0; column < 9; column++) {
            // The hotbar row sits at 260 = 202 + 3 × 18 + 4, leaving a 4 px gap.
            slotBackground(graphics, GRID_LEFT + column * 18, 260);
        }
        for (int column = 0; column < 2; column++) {
            for (int row = 0; row < 4; row++) {
                int x = leftPos + RIGHT_LEFT + column * SUMMARY_COLUMN_STEP;
                int y = topPos + 126 + row * 34;
                // Card shades alternate by row parity: rows 0 and 2 use SURFACE, rows 1 and 3 the
                // darker fill.
                graphics.fill(x, y, x + SUMMARY_CARD_WIDTH, y + 28,
                        (row & 1) == 0 ? GuiTheme.SURFACE : 0xFF1C2023);
            }
        }
    }

    private void slotBackground(GuiGraphicsExtractor graphics, int x, int y) {
        // An 18×18 border square with the 16×16 slot face drawn inside it.
        graphics.fill(leftPos + x - 1, topPos + y - 1, leftPos + x + 17, topPos + y + 17, GuiTheme.BORDER);
        graphics.fill(leftPos + x, topPos + y, leftPos + x + 16, topPos + y + 16, GuiTheme.SURFACE);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Uppercasing with Locale.ROOT keeps the heading the same whatever the player's system
        // locale is.
        Component heading = Component.literal("¤ " + title.getString().toUpperCase(Locale.ROOT))
                .withStyle(ChatFormatting.BOLD);
        graphics.centeredText(font, heading, imageWidth / 2, 10, GuiTheme.TEXT);
        graphics.centeredText(font, Component.translatable("gui.avecoins.wallet.storage")
                .withStyle(ChatFormatting.BOLD), LEFT_CENTER, 65, GuiTheme.TEXT);
        GuiTextLayout.drawCenteredFitted(graphics, font, Component.translatable("gui.avecoins.wallet.storage_help"),
                LEFT_CENTER, 79, 180, GuiTheme.MUTED);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY,
                GuiTheme.MUTED, false);
        graphics.centeredText(font, Component.translatable("gui.avecoins.wallet.summary")
                .withStyle(ChatFormatting.BOLD), RIGHT_CENTER, 85, GuiTheme.TEXT);
        graphics.centeredText(font, Component.translatable("gui.avecoins.wallet.summary_help"),
                RIGHT_CENTER, 101, GuiTheme.MUTED);
        Map<String, Long> totals = walletTotals();
        for (int column = 0; column < 2; column++) {
            for (int row = 0; row < 4; row++) {
                String currency = CURRENCIES.get(column * 4 + row);
                Identifier id = Identifier.tryParse(currency);
                // A currency not found in the item registry is skipped, leaving its card blank.
                if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
                    continue;
                }
                // Label coordinates are panel-relative; the icon sits 6 px inside its card, whose
                // top is 126 + row × 34.
                int x = RIGHT_LEFT + 6 + column * SUMMARY_COLUMN_STEP;
                int y = 132 + row * 34;
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(id));
                graphics.item(stack, x, y);
                // The name is cut to 104 px so it fits beside the icon inside the 140 px card.
                graphics.text(font, font.plainSubstrByWidth(stack.getHoverName().getString(), 104),
                        x + 20, y - 2, GuiTheme.TEXT, false);
                // A currency missing from the wallet shows "× 0".
                graphics.text(font, Component.literal("× " + totals.getOrDefault(currency, 0L)),
                        x + 20, y + 9, GuiTheme.MUTED, false);
            }
        }
    }

    /**
     * Sums stack counts per item id over every wallet slot, so stacks of 40 and 24 copper coins
     * give 64. Items outside CURRENCIES are counted too but never shown.
     */
    private Map<String, Long> walletTotals() {
        Map<String, Long> totals = new LinkedHashMap<>();
        for (int slot = 0; slot < WalletData.SLOT_COUNT; slot++) {
            ItemStack stack = menu.walletContainer().getItem(slot);
            if (!stack.isEmpty()) {
                totals.merge(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(),
                        (long) stack.getCount(), Long::sum);
            }
        }
        return totals;
    }
}
