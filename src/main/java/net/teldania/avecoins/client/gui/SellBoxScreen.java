/*
 * Client screen for a sell box. It checks the menu's sell container against the snapshot's
 * enabled, sell-enabled products, shows payout cards per currency and a count of leftover items,
 * and sends the sale to the server. totals, remainingItems and hasSellableProduct rebuild their
 * result from the container through matchingProduct on every call, so nothing is cached between
 * frames. The destination toggle changes only local state and button styling until confirmSale
 * sends it. applyResult takes the server's reply, swapping the snapshot and storing a message
 * code. Confirm is active only while totals is non-empty, rechecked in init, applyResult and
 * beforeResponsiveRender.
 */
package net.teldania.avecoins.client.gui;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.teldania.avecoins.network.ClientNetworking;
import net.teldania.avecoins.network.ServerboundAvecoinsPayload;
import net.teldania.avecoins.shop.SellBoxMenu;
import net.teldania.avecoins.shop.ShopData;
import net.teldania.avecoins.shop.ShopItemStacks;
import net.teldania.avecoins.shop.ShopService;

public final class SellBoxScreen extends ResponsiveContainerScreen<SellBoxMenu> {
	/**
	 * Pixel offsets relative to leftPos/topPos; the right column spans RIGHT_LEFT to RIGHT_LEFT +
	 * 294 and is centred on RIGHT_CENTER (245 + 147 = 392), and the footer band starts at
	 * BODY_HEIGHT.
	 */
	private static final int BODY_HEIGHT = 312;
	private static final int HEADER_HEIGHT = 30;
	private static final int DIVIDER_X = 224;
	private static final int LEFT_CENTER = 112;
	private static final int GRID_LEFT = 31;
	private static final int LEFT_CONTENT_OFFSET = 15;
	private static final int RIGHT_LEFT = 245;
	private static final int RIGHT_CENTER = 392;
	private static final int SUMMARY_TITLE_Y = 63;
	private static final int SUMMARY_HELP_Y = 79;
	private static final int SUMMARY_AREA_TOP = 91;
	private static final int SUMMARY_AREA_HEIGHT = 83;
	private static final int SUMMARY_ROW_STEP = 24;
	private static final int SUMMARY_COLUMN_STEP = 154;
	private static final int SUMMARY_CARD_WIDTH = 140;
	private static final int SUMMARY_CARD_HEIGHT = 22;
	private static final int SECTION_DIVIDER_Y = 186;
	private static final int DESTINATION_TITLE_Y = 200;
	private static final int DESTINATION_HELP_Y = 214;
	private static final int DESTINATION_BUTTON_Y = 231;
	private static final int CONFIRM_BUTTON_Y = 268;
	/**
	 * Starts false, matching the inventory button being created as SELECTED.
	 */
	private boolean depositInWallet;
	/**
	 * Suffix of a message.avecoins translation key from the server; empty means no message.
	 */
	private String result = "";
	private PanelButton inventoryDestinationButton;
	private PanelButton walletDestinationButton;
	private PanelButton confirmButton;

	public SellBoxScreen(SellBoxMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title, 560, 342);
		titleLabelX = 0;
		titleLabelY = 0;
		inventoryLabelX = GRID_LEFT;
		// Places the inventory label 13 px above the grid backgrounds drawn at y 202.
		inventoryLabelY = 189;
	}

	@Override protected void init() {
		super.init();
		addRenderableWidget(new PanelButton(leftPos + 8, topPos + 6, 64, 18,
				Component.literal("< ").append(Component.translatable("gui.avecoins.back")), PanelButton.Variant.DANGER, button -> backToShop()));
		// The wallet button sits one summary column (154 px) to the right of this one.
		inventoryDestinationButton = new PanelButton(leftPos + RIGHT_LEFT, topPos + DESTINATION_BUTTON_Y, SUMMARY_CARD_WIDTH, SUMMARY_CARD_HEIGHT, Component.literal("◆ ").append(Component.translatable("gui.avecoins.sell_box.inventory")), PanelButton.Variant.SELECTED, button -> selectDestination(false));
		walletDestinationButton = new PanelButton(leftPos + RIGHT_LEFT + SUMMARY_COLUMN_STEP, topPos + DESTINATION_BUTTON_Y, SUMMARY_CARD_WIDTH, SUMMARY_CARD_HEIGHT, Component.literal("¤ ").append(Component.translatable("gui.avecoins.sell_box.wallet")), PanelButton.Variant.SECONDARY, button -> selectDestination(true));
		addRenderableWidget(inventoryDestinationButton);
		addRenderableWidget(walletDestinationButton);
		confirmButton = new PanelButton(leftPos + RIGHT_CENTER - 70, topPos + CONFIRM_BUTTON_Y, 140, 22, Component.translatable("gui.avecoins.sell_box.confirm"), PanelButton.Variant.SUCCESS, button -> confirmSale());
		confirmButton.active = !totals().isEmpty();
		addRenderableWidget(confirmButton);
	}

	/**
	 * Restyles both buttons so exactly one shows SELECTED, whichever was clicked.
	 */
	private void selectDestination(boolean wallet) {
		depositInWallet = wallet;
		inventoryDestinationButton.setVariant(wallet ? PanelButton.Variant.SECONDARY : PanelButton.Variant.SELECTED);
		walletDestinationButton.setVariant(wallet ? PanelButton.Variant.SELECTED : PanelButton.Variant.SECONDARY);
	}

	private void confirmSale() {
		// The body is built by concatenation, so the boolean prints as a JSON literal, e.g.
		// {"wallet":true}.
		ClientNetworking.send(new ServerboundAvecoinsPayload("confirm_sale", "{\"wallet\":" + depositInWallet + "}"));
	}

	private void backToShop() {
		// Closing the container and opening ShopScreen with the current snapshot happen only when
		// a player exists; request_shop is sent in either case.
		if (minecraft.player != null) {
			minecraft.player.closeContainer();
			minecraft.gui.setScreen(new ShopScreen(menu.snapshot()));
		}
		ClientNetworking.send(new ServerboundAvecoinsPayload("request_shop", "{}"));
	}

	public void applyResult(ShopService.ShopSnapshot snapshot, String code) {
		menu.updateSnapshot(snapshot);
		// A null code is stored as "", which extractLabels treats as no message.
		result = code == null ? "" : code;
		confirmButton.active = !totals().isEmpty();
	}

	@Override protected void extractPanelBackground(GuiGraphicsExtractor graphics, float partialTick, int mouseX, int mouseY) {
		graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, GuiTheme.BORDER);
		graphics.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + imageHeight - 1, GuiTheme.PANEL);
		graphics.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + HEADER_HEIGHT, GuiTheme.HEADER);
		graphics.fill(leftPos + 1, topPos + BODY_HEIGHT, leftPos + imageWidth - 1, topPos + imageHeight - 1, GuiTheme.HEADER);

		// Vertical divider between the two halves, running from y 40 to y 299 (BODY_HEIGHT - 13).
		graphics.fill(leftPos + DIVIDER_X, topPos + 40, leftPos + DIVIDER_X + 1, topPos + BODY_HEIGHT - 13, GuiTheme.DIVIDER);
		graphics.fill(leftPos + GRID_LEFT, topPos + 157 + LEFT_CONTENT_OFFSET, leftPos + GRID_LEFT + 162, topPos + 158 + LEFT_CONTENT_OFFSET, GuiTheme.DIVIDER);
		graphics.fill(leftPos + RIGHT_LEFT, topPos + SECTION_DIVIDER_Y, leftPos + RIGHT_LEFT + 294, topPos + SECTION_DIVIDER_Y + 1, GuiTheme.DIVIDER);

		// Two 9x3 grids at y 102 and 202 and one 9-slot row at y 260, all on an 18 px pitch.
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 9; column++) {
				slotBackground(graphics, GRID_LEFT + column * 18, 102 + row * 18);
				slotBackground(graphics, GRID_LEFT + column * 18, 202 + row * 18);
			}
		}
		for (int column = 0; column < 9; column++) slotBackground(graphics, GRID_LEFT + column * 18, 260);

		Map<String, Long> totals = totals();
		// The card count is 0, 6 or 8 regardless of how many totals exist, so unused cards are
		// drawn empty.
		int cardCount = summaryCardCount(totals.size(), hasSellableProduct());
		int summaryTop = summaryCardsTop(cardCount);
		for (int index = 0; index < cardCount; index++) {
			int column = index % 2;
			int row = index / 2;
			int x = leftPos + RIGHT_LEFT + column * SUMMARY_COLUMN_STEP;
			int y = topPos + summaryTop + row * SUMMARY_ROW_STEP;
			// Rows alternate between two fill colours.
			graphics.fill(x, y, x + SUMMARY_CARD_WIDTH, y + SUMMARY_CARD_HEIGHT, (row & 1) == 0 ? GuiTheme.SURFACE : 0xFF1C2023);
		}

		graphics.centeredText(font, "ExampleDev © 2026", leftPos + imageWidth / 2, topPos + imageHeight + 7, GuiTheme.MUTED);
	}

	private void slotBackground(GuiGraphicsExtractor graphics, int x, int y) {
		// An 18x18 border fill overdrawn by a 16x16 surface leaves a 1 px frame around the slot.
		graphics.fill(leftPos + x - 1, topPos + y - 1, leftPos + x + 17, topPos + y + 17, GuiTheme.BORDER);
		graphics.fill(leftPos + x, topPos + y, leftPos + x + 16, topPos + y + 16, GuiTheme.SURFACE);
	}

	protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		Component heading = Component.literal("¤ " + title.getString().toUpperCase(Locale.ROOT)).withStyle(ChatFormatting.BOLD);
		graphics.centeredText(font, heading, imageWidth / 2, 10, GuiTheme.TEXT);
		graphics.centeredText(font, Component.translatable("gui.avecoins.sell_box.contents").withStyle(ChatFormatting.BOLD), LEFT_CENTER, 65, GuiTheme.TEXT);
		GuiTextLayout.drawCenteredFitted(graphics, font, Component.translatable("gui.avecoins.sell_box.contents_help"), LEFT_CENTER, 79, 180, GuiTheme.MUTED);
		graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, GuiTheme.MUTED, false);

		Map<String, Long> totals = totals();
		boolean hasSellableProduct = hasSellableProduct();
		int summaryTop = summaryCardsTop(summaryCardCount(totals.size(), hasSellableProduct));
		graphics.centeredText(font, Component.translatable("gui.avecoins.sell_box.summary").withStyle(ChatFormatting.BOLD), RIGHT_CENTER, SUMMARY_TITLE_Y, GuiTheme.TEXT);
		graphics.centeredText(font, Component.translatable("gui.avecoins.sell_box.summary_help"), RIGHT_CENTER, SUMMARY_HELP_Y, GuiTheme.MUTED);
		int index = 0;
		// Cards fill left to right, two per row; the cap of 8 matches the largest card count, so
		// further currencies are not drawn.
		for (var total : totals.entrySet()) {
			if (index >= 8) break;
			int column = index % 2;
			int row = index / 2;
			int x = RIGHT_LEFT + 6 + column * SUMMARY_COLUMN_STEP;
			int y = summaryTop + 3 + row * SUMMARY_ROW_STEP;
			// Keys are currency item ids; an id not in the item registry gets only its amount,
			// with no icon or name.
			Identifier id = Identifier.tryParse(total.getKey());
			String amount = total.getValue() + "x";
			if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
				ItemStack currency = new ItemStack(BuiltInRegistries.ITEM.getValue(id));
				graphics.item(currency, x, y);
				// The name narrows as the amount widens but never below 40 px; an amount 30 px
				// wide leaves 74 px.
				int nameWidth = Math.max(40, 104 - font.width(amount));
				graphics.text(font, font.plainSubstrByWidth(currency.getHoverName().getString(), nameWidth), x + 20, y + 4, GuiTheme.TEXT, false);
			}
			// Right-aligns the amount 12 px inside the card's right edge.
			graphics.text(font, amount, x + SUMMARY_CARD_WIDTH - 12 - font.width(amount), y + 4, GuiTheme.SUCCESS, false);
			index++;
		}
		if (!hasSellableProduct) graphics.centeredText(font, Component.translatable("gui.avecoins.sell_box.empty"), RIGHT_CENTER, 128, GuiTheme.MUTED);

		graphics.centeredText(font, Component.translatable("gui.avecoins.sell_box.destination").withStyle(ChatFormatting.BOLD), RIGHT_CENTER, DESTINATION_TITLE_Y, GuiTheme.TEXT);
		graphics.centeredText(font, Component.translatable("gui.avecoins.sell_box.destination_help"), RIGHT_CENTER, DESTINATION_HELP_Y, GuiTheme.MUTED);

		int remaining = remainingItems();
		// A server result takes priority and is drawn in the error colour; otherwise a leftover
		// count is drawn as a warning, and with neither nothing is drawn.
		Component feedback = !result.isBlank() ? Component.translatable("message.avecoins." + result) :
			remaining > 0 ? Component.translatable("gui.avecoins.sell_box.remaining", remaining) : Component.empty();
		if (!feedback.getString().isBlank()) {
			int color = !result.isBlank() ? GuiTheme.ERROR : GuiTheme.WARNING;
			graphics.centeredText(font, font.plainSubstrByWidth(feedback.getString(), 294), RIGHT_CENTER, 296, color);
		}
	}

	@Override protected void beforeResponsiveRender() {
		confirmButton.active = !totals().isEmpty();
	}

	/**
	 * Centres the card rows in the 83 px area: 6 cards make 3 rows, 2*24+22 = 70 px tall, so the
	 * top is 91 + (83-70)/2 = 97. Four rows are 94 px, taller than the area, so they are pinned
	 * one pixel above it at 90.
	 */
	private int summaryCardsTop(int totalCount) {
		int rows = (totalCount + 1) / 2;
		if (rows == 0) return SUMMARY_AREA_TOP;
		if (rows == 4) return SUMMARY_AREA_TOP - 1;
		int cardsHeight = (rows - 1) * SUMMARY_ROW_STEP + SUMMARY_CARD_HEIGHT;
		return SUMMARY_AREA_TOP + (SUMMARY_AREA_HEIGHT - cardsHeight) / 2;
	}

	/**
	 * Returns only 0, 6 or 8.
	 */
	private int summaryCardCount(int totalCount, boolean hasSellableProduct) {
		if (!hasSellableProduct) return 0;
		// Always reserve at least three rows of cards, four when more currencies are listed.
		return totalCount <= 6 ? 6 : 8;
	}

	/**
	 * The first pass sums stack counts per matched product id across all slots; the second turns
	 * each sum into whole packs by integer division and adds price times packs per currency. E.g.
	 * 70 items with itemCount 16 and price 5 give 4 packs, so 20 of that currency; the other 6 are
	 * reported by remainingItems. addExact throws ArithmeticException on long overflow.
	 */
	private Map<String, Long> totals() {
		Map<String, Integer> offered = new LinkedHashMap<>();
		for (int slot = 0; slot < menu.sellContainer().getContainerSize(); slot++) {
			ItemStack stack = menu.sellContainer().getItem(slot);
			ShopData.Product product = matchingProduct(stack);
			if (product != null) offered.merge(product.id, stack.getCount(), Integer::sum);
		}

		Map<String, Long> totals = new LinkedHashMap<>();
		for (var entry : offered.entrySet()) {
			ShopData.Product product = product(entry.getKey());
			if (product == null) continue;
			int quantity = entry.getValue() / product.itemCount;
			if (quantity > 0) totals.merge(product.currencyId, (long) product.effectiveSellingPrice() * quantity, Math::addExact);
		}
		return totals;
	}

	private int remainingItems() {
		// Counts unmatched items plus leftovers that do not fill a whole product pack.
		Map<String, Integer> matched = new LinkedHashMap<>();
		int remaining = 0;
		for (int slot = 0; slot < menu.sellContainer().getContainerSize(); slot++) {
			ItemStack stack = menu.sellContainer().getItem(slot);
			ShopData.Product product = matchingProduct(stack);
			if (product == null) remaining += stack.getCount();
			else matched.merge(product.id, stack.getCount(), Integer::sum);
		}
		for (var entry : matched.entrySet()) {
			ShopData.Product product = product(entry.getKey());
			// Adds the part that does not fill a whole pack, e.g. 70 % 16 = 6.
			if (product != null) remaining += entry.getValue() % product.itemCount;
		}
		return remaining;
	}

	private boolean hasSellableProduct() {
		// Stops at the first match and ignores pack size, so a single item short of a full pack
		// still counts as sellable: cards are drawn while totals is empty and confirm stays
		// disabled.
		for (int slot = 0; slot < menu.sellContainer().getContainerSize(); slot++) if (matchingProduct(menu.sellContainer().getItem(slot)) != null) return true;
		return false;
	}

	private ShopData.Product product(String id) {
		// Linear scan returning the first product whose id is equal, or null.
		return menu.snapshot().products.stream().filter(candidate -> candidate.id.equals(id)).findFirst().orElse(null);
	}

	/**
	 * Returns the first enabled, sell-enabled product whose expected stack has the same item and
	 * components as the offered one; stack count is not compared. A blank itemData means the plain
	 * item. Data that fails to decode yields EMPTY, so that product is skipped. Returns null with
	 * no level loaded.
	 */
	private ShopData.Product matchingProduct(ItemStack offered) {
		if (offered.isEmpty() || minecraft.level == null) return null;
		for (ShopData.Product product : menu.snapshot().products) {
			if (!product.enabled || !product.sellEnabled) continue;
			Identifier id = Identifier.tryParse(product.itemId);
			if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) continue;
			Item item = BuiltInRegistries.ITEM.getValue(id);
			ItemStack expected = product.itemData == null || product.itemData.isBlank() ? new ItemStack(item) :
					ShopItemStacks.decode(minecraft.level.registryAccess(), product.itemData).orElse(ItemStack.EMPTY);
			if (!expected.isEmpty() && ItemStack.isSameItemSameComponents(expected, offered)) return product;
		}
		return null;
	}
}
