/*
 * Shop product card of fixed height that shows the item, name, price, stock and badges. When the
 * quantity is above zero it adds a minus/count/plus strip near the bottom and a red remove square
 * in the top-right corner. Drawing and mouseClicked use the same geometry helpers, so each hit
 * area matches its drawn box. Every action goes to one of four Runnables from the caller.
 * renderPreview draws a throwaway card with no-op callbacks under a scaled pose.
 */
package net.teldania.avecoins.client.gui;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.teldania.avecoins.shop.ShopData;

final class ProductCardButton extends AbstractButton {
	static final int HEIGHT = 88;
	/**
	 * The strip is minus, count, plus, with 2-pixel gaps between them. CONTROL_HEIGHT is also the
	 * side length of the remove square.
	 */
	private static final int CONTROL_HEIGHT = 14;
	private static final int CONTROL_GAP = 2;
	private static final int[] CONTROL_WIDTHS = {20, 28, 20};
	private final ShopData.Product product;
	private final ItemStack displayStack;
	private final int quantity;
	private final Runnable add;
	private final Runnable decrement;
	private final Runnable increment;
	private final Runnable remove;

	ProductCardButton(int x, int y, int width, ShopData.Product product, int quantity, Runnable add, Runnable decrement, Runnable increment, Runnable remove) {
		super(x, y, width, HEIGHT, Component.literal(product.name));
		this.product = product; this.displayStack = ProductDisplayStack.create(product); this.quantity = quantity; this.add = add; this.decrement = decrement; this.increment = increment; this.remove = remove;
		// A card is clickable only when the product is enabled and its stock is nonzero. Negative
		// stock stands for unlimited and stays active.
		this.active = product.enabled && product.stock != 0;
	}

	@Override
	public void onPress(InputWithModifiers input) { if (active) add.run(); }

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		double mouseX = event.x(), mouseY = event.y();
		// Only the left button counts. The remove square is tested first because it lies inside
		// the card's own bounds.
		if (!visible || event.button() != 0 || !isMouseOver(mouseX, mouseY)) return false;
		if (quantity > 0 && mouseX >= removeX() && mouseX < removeX() + CONTROL_HEIGHT && mouseY >= getY() + 3 && mouseY < getY() + 3 + CONTROL_HEIGHT) {
			remove.run();
			playDownSound(Minecraft.getInstance().getSoundManager());
			return true;
		}
		// Inside the strip's row, a click on a gap returns -1 and is not consumed, so it never
		// falls through to add. A click on the count box is consumed with a sound but runs
		// nothing. Plus does nothing on an inactive card.
		if (quantity > 0 && mouseY >= controlY() && mouseY < controlY() + CONTROL_HEIGHT) {
			int control = controlAt(mouseX);
			if (control == 0) decrement.run();
			else if (control == 2 && active) increment.run();
			else if (control != 1) return false;
			playDownSound(Minecraft.getInstance().getSoundManager());
			return true;
		}
		// A selected but inactive card can still be decremented or removed through the checks
		// above. A click on any other part of it is ignored.
		if (!active) return false;
		playDownSound(Minecraft.getInstance().getSoundManager());
		onPress(event);
		return true;
	}

	/**
	 * With width 120 the strip is 72 wide and starts 24 pixels in. The boxes span x+24 to 44, x+46
	 * to 74 and x+76 to 96. x+44 and x+45 fall in a gap and give -1.
	 */
	private int controlAt(double mouseX) {
		int cursor = controlX();
		for (int index = 0; index < CONTROL_WIDTHS.length; index++) {
			if (mouseX >= cursor && mouseX < cursor + CONTROL_WIDTHS[index]) return index;
			cursor += CONTROL_WIDTHS[index] + CONTROL_GAP;
		}
		return -1;
	}

	@Override
	protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		Minecraft client = Minecraft.getInstance();
		int background = isHoveredOrFocused() && active ? GuiTheme.SURFACE_HOVER : GuiTheme.SURFACE;
		int outline = quantity > 0 ? GuiTheme.SELECTED_ACCENT : GuiTheme.BORDER;
		graphics.fill(getX(), getY(), getX() + width, getY() + height, outline);
		graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, background);
		boolean selected = quantity > 0;
		// The layout moves up when selected to make room for the strip at controlY. With height
		// 88, the strip sits 68 pixels down, which is where the stock line is when unselected.
		int iconY = selected ? 3 : 9, nameY = selected ? 29 : 37, priceY = selected ? 42 : 51, stockY = selected ? 56 : 68;
		if (!active) { renderUnavailable(graphics, displayStack, selected, iconY, nameY, mouseX, mouseY); return; }
		// A 16-pixel item drawn at scale 1.5 is 24 wide, so subtracting 12 from the centre puts it
		// in the middle.
		if (!displayStack.isEmpty()) { graphics.pose().pushMatrix(); graphics.pose().translate(getX() + width / 2F - 12, getY() + iconY); graphics.pose().scale(1.5F, 1.5F); graphics.item(displayStack, 0, 0); graphics.pose().popMatrix(); }
		String name = client.font.plainSubstrByWidth(product.name, width - 10);
		graphics.centeredText(client.font, Component.literal(name).withStyle(ChatFormatting.BOLD), getX() + width / 2, getY() + nameY, GuiTheme.TEXT);
		renderPrice(graphics, priceY);

		Component stockLabel = product.stock < 0 ? Component.translatable("gui.avecoins.shop.stock_unlimited")
				: Component.translatable("gui.avecoins.shop.stock_level", Component.literal(product.stock + "x").withStyle(style -> style.withColor((product.stock <= 3 ? GuiTheme.ERROR : product.stock <= 10 ? GuiTheme.SOFT_WARNING : GuiTheme.MUTED) & 0xFFFFFF)));
		graphics.centeredText(client.font, stockLabel, getX() + width / 2, getY() + stockY, GuiTheme.MUTED);
		renderBadges(graphics);
		if (selected) { renderQuantityControls(graphics, mouseX, mouseY); renderRemoveControl(graphics, mouseX, mouseY); }
	}

	ItemStack displayStack() { return displayStack; }

	/**
	 * An unavailable card paints a dark fill over the background and shows a ribbon in place of
	 * the price, stock and badges. Selected cards still get their controls so the quantity can be
	 * lowered or removed.
	 */
	private void renderUnavailable(GuiGraphicsExtractor g, ItemStack stack, boolean selected, int iconY, int nameY, int mouseX, int mouseY) {
		Minecraft client = Minecraft.getInstance(); g.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xFF111315);
		if (!stack.isEmpty()) { g.pose().pushMatrix(); g.pose().translate(getX() + width / 2F - 12, getY() + iconY); g.pose().scale(1.5F, 1.5F); g.item(stack, 0, 0); g.pose().popMatrix(); }
		String name = client.font.plainSubstrByWidth(product.name, width - 14); g.centeredText(client.font, Component.literal(name).withStyle(ChatFormatting.BOLD), getX() + width / 2, getY() + nameY, GuiTheme.TEXT);
		// Stock of zero shows the sold-out ribbon. A nonzero stock here means the product is
		// disabled.
		int ribbonY = getY() + (selected ? 43 : 53), ribbon = product.stock == 0 ? GuiTheme.DANGER : GuiTheme.SURFACE_SELECTED;
		g.fill(getX() + 12, ribbonY, getX() + width - 12, ribbonY + 16, ribbon);
		g.centeredText(client.font, Component.translatable(product.stock == 0 ? "gui.avecoins.shop.sold_out" : "gui.avecoins.shop.unavailable").withStyle(ChatFormatting.BOLD), getX() + width / 2, ribbonY + 4, GuiTheme.TEXT);
		if (selected) { renderQuantityControls(g, mouseX, mouseY); renderRemoveControl(g, mouseX, mouseY); }
	}

	private void renderBadges(GuiGraphicsExtractor g) {
		int x = getX() + 4;
		// The count badge only appears for bundles of more than one item. The discount badge is
		// pushed right by its width plus 3 pixels.
		if (product.itemCount > 1) x += renderBadge(g, product.itemCount + "x", x, GuiTheme.SURFACE_SELECTED) + 3;
		if (product.discountPrice != null) {
			// Price 200 with a discount price of 150 gives round(50 * 100 / 200) = 25, so the
			// badge reads "25%". A price of 0 shows 0%.
			int percent = product.price > 0 ? Math.round((product.price - product.discountPrice) * 100F / product.price) : 0;
			renderBadge(g, percent + "%", x, GuiTheme.SUCCESS_BOX);
		}
	}

	static void renderPreview(GuiGraphicsExtractor graphics, int x, int y, int width, ShopData.Product product, float scale) {
		graphics.pose().pushMatrix(); graphics.pose().translate(x, y); graphics.pose().scale(scale, scale);
		// Quantity 0 hides the controls. Mouse coordinates of -1 keep the preview from showing
		// hover colours.
		ProductCardButton preview = new ProductCardButton(0, 0, width, product, 0, () -> {}, () -> {}, () -> {}, () -> {});
		preview.extractContents(graphics, -1, -1, 0F);
		graphics.pose().popMatrix();
	}

	/**
	 * Returns the badge width so the caller can place the next badge after it.
	 */
	private int renderBadge(GuiGraphicsExtractor g, String text, int x, int background) {
		int badgeWidth = Minecraft.getInstance().font.width(text) + 6;
		g.fill(x, getY() + 4, x + badgeWidth, getY() + 17, background);
		g.centeredText(Minecraft.getInstance().font, text, x + badgeWidth / 2, getY() + 7, GuiTheme.TEXT);
		return badgeWidth;
	}

	private void renderPrice(GuiGraphicsExtractor graphics, int y) {
		Minecraft client = Minecraft.getInstance();
		Identifier currencyId = Identifier.tryParse(product.currencyId);
		ItemStack currency = currencyId != null && BuiltInRegistries.ITEM.containsKey(currencyId)
				? new ItemStack(BuiltInRegistries.ITEM.getValue(currencyId)) : ItemStack.EMPTY;
		Component priceText;
		if (product.discountPrice != null) {
			Component oldPrice = Component.literal(Integer.toString(product.price)).withStyle(style -> style.withColor(0xA1A6AB).withStrikethrough(true));
			Component arrow = Component.literal("  →  ").withStyle(style -> style.withColor(0xA1A6AB));
			Component newPrice = Component.literal(Integer.toString(product.discountPrice)).withStyle(style -> style.withColor(0x72D08B).withBold(true));
			priceText = Component.empty().append(oldPrice).append(arrow).append(newPrice);
		} else priceText = Component.literal(Integer.toString(product.price));
		// 18 pixels for the icon are reserved only when the currency id resolves to a registered
		// item. With width 120, text 30 and an icon, groupX is 36 pixels in.
		int textWidth = client.font.width(priceText), iconWidth = currency.isEmpty() ? 0 : 18;
		int groupX = getX() + (width - (iconWidth + textWidth)) / 2;
		// The item is drawn 4 pixels above the text so the 16-pixel icon lines up with the text
		// line.
		if (!currency.isEmpty()) graphics.item(currency, groupX, getY() + y - 4);
		graphics.text(client.font, priceText, groupX + iconWidth, getY() + y, GuiTheme.TEXT, false);
	}

	private void renderQuantityControls(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		String[] labels = {"−", Integer.toString(quantity), "+"};
		int cursor = controlX();
		for (int index = 0; index < CONTROL_WIDTHS.length; index++) {
			boolean hovered = mouseX >= cursor && mouseX < cursor + CONTROL_WIDTHS[index] && mouseY >= controlY() && mouseY < controlY() + CONTROL_HEIGHT;
			// An inactive card shows plus greyed out, which matches the click handler refusing
			// increment.
			int fill = index == 2 && !active ? GuiTheme.SURFACE : hovered ? GuiTheme.SURFACE_SELECTED : GuiTheme.HEADER_BUTTON;
			g.fill(cursor, controlY(), cursor + CONTROL_WIDTHS[index], controlY() + CONTROL_HEIGHT, fill);
			int color = index == 2 && !active ? GuiTheme.DISABLED : GuiTheme.TEXT;
			g.centeredText(Minecraft.getInstance().font, labels[index], cursor + CONTROL_WIDTHS[index] / 2, controlY() + 4, color);
			cursor += CONTROL_WIDTHS[index] + CONTROL_GAP;
		}
	}

	private void renderRemoveControl(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		boolean hovered = mouseX >= removeX() && mouseX < removeX() + CONTROL_HEIGHT && mouseY >= getY() + 3 && mouseY < getY() + 3 + CONTROL_HEIGHT;
		graphics.fill(removeX(), getY() + 3, removeX() + CONTROL_HEIGHT, getY() + 3 + CONTROL_HEIGHT, hovered ? GuiTheme.DANGER_HOVER : GuiTheme.DANGER);
		graphics.centeredText(Minecraft.getInstance().font, "×", removeX() + CONTROL_HEIGHT / 2, getY() + 6, GuiTheme.TEXT);
	}

	private int controlX() {
		// Sums the three widths and the two gaps, then centres the strip in the card.
		int total = 0; for (int value : CONTROL_WIDTHS) total += value; total += CONTROL_GAP * (CONTROL_WIDTHS.length - 1);
		return getX() + (getWidth() - total) / 2;
	}

	/**
	 * The strip ends 6 pixels above the bottom edge.
	 */
	private int controlY() { return getY() + getHeight() - CONTROL_HEIGHT - 6; }
	private int removeX() { return getX() + getWidth() - CONTROL_HEIGHT - 3; }

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
}
