/*
 * Static helpers that draw the payment part of a receipt, with each currency shown as an item icon
 * and a count. combine sums two id-to-amount maps. row draws a bold label followed by the amounts.
 * change draws an icon, a label, then the paid amounts, an arrow and the returned amounts. row and
 * change both shrink their amount strip with a pose scale so it fits the width left after the
 * label column that labelWidth sizes.
 */
package net.teldania.avecoins.client.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.teldania.avecoins.config.CraftingConfig;

final class PaymentReceipt {
	private PaymentReceipt() {}

	/**
	 * Null maps are skipped, and entries with the same id are summed. Baseline ids keep their
	 * place first, so {a:3} and {a:2, b:1} give {a:5, b:1}.
	 */
	static Map<String, Long> combine(Map<String, Long> baseline, Map<String, Long> current) {
		Map<String, Long> result = new LinkedHashMap<>();
		if (baseline != null) baseline.forEach((id, amount) -> result.merge(id, amount, Long::sum));
		if (current != null) current.forEach((id, amount) -> result.merge(id, amount, Long::sum));
		return result;
	}

	static Component info(String key) {
		Component marker = Component.literal("[i]").withStyle(style -> style.withBold(true).withColor(0xE5CF83));
		return Component.empty().append(marker).append(Component.literal(" ")).append(Component.translatable(key));
	}

	static void row(GuiGraphicsExtractor graphics, Font font, String labelKey, Map<String, Long> amounts, int cursor, int y, int labelWidth, int availableWidth) {
		Component label = Component.translatable(labelKey).withStyle(ChatFormatting.BOLD);
		// labelWidth includes 8 pixels of padding, so the label is scaled to fit labelWidth - 8.
		// The scale is capped at 1 so it never enlarges the label.
		graphics.pose().pushMatrix(); graphics.pose().translate(cursor, y + 5); float labelScale = Math.min(1F, (labelWidth - 8) / (float) Math.max(1, font.width(label))); graphics.pose().scale(labelScale, labelScale);
		graphics.text(font, label, 0, 0, GuiTheme.TEXT, false); graphics.pose().popMatrix();
		Map<String, Long> displayed = new LinkedHashMap<>();
		// Positive coins from the configured list go first, in reversed order. putIfAbsent on the
		// next line then appends any other positive ids without moving the coins already placed.
		for (String id : CraftingConfig.COINS.reversed()) if (amounts.getOrDefault(id, 0L) > 0) displayed.put(id, amounts.get(id));
		amounts.forEach((id, amount) -> { if (amount > 0) displayed.putIfAbsent(id, amount); });
		// Each entry takes 28 pixels plus its text width, the same step the drawing loop uses. For
		// example, with availableWidth 200, labelWidth 60 and estimated 175, the scale is 140/175
		// = 0.8.
		int estimated = displayed.values().stream().mapToInt(amount -> 28 + font.width(amount.toString())).sum();
		float scale = Math.min(1F, (availableWidth - labelWidth) / (float) Math.max(1, estimated)); graphics.pose().pushMatrix(); graphics.pose().translate(cursor + labelWidth, y); graphics.pose().scale(scale, scale);
		int amountX = 0;
		for (Map.Entry<String, Long> entry : displayed.entrySet()) {
			Identifier itemId = Identifier.tryParse(entry.getKey());
			// Ids that do not resolve to a registered item get no icon, but their count is still
			// drawn.
			if (itemId != null && BuiltInRegistries.ITEM.containsKey(itemId)) graphics.item(new ItemStack(BuiltInRegistries.ITEM.getValue(itemId)), amountX, 0);
			graphics.text(font, entry.getValue().toString(), amountX + 20, 5, GuiTheme.TEXT, false); amountX += 28 + font.width(entry.getValue().toString());
		}
		if (displayed.isEmpty()) graphics.text(font, "—", 0, 5, GuiTheme.MUTED, false);
		graphics.pose().popMatrix();
	}

	static int labelWidth(Font font) {
		return 8 + Math.max(font.width(Component.translatable("gui.avecoins.cart.total").withStyle(ChatFormatting.BOLD)),
				font.width(Component.translatable("gui.avecoins.receipt.change").withStyle(ChatFormatting.BOLD)));
	}

	static void change(GuiGraphicsExtractor graphics, Font font, Map<String, Long> paid, Map<String, Long> returned, int cursor, int y, int availableWidth) {
		GuiIconRenderer.blit(graphics, Identifier.fromNamespaceAndPath("avecoins", "textures/gui/icons/change.png"), cursor, y + 1, 14, 14, 32, 32);
		graphics.text(font, Component.translatable("gui.avecoins.receipt.change").withStyle(ChatFormatting.BOLD), cursor + 20, y + 5, GuiTheme.TEXT, false);
		// The extra 20 pixels cover the change icon drawn ahead of the label.
		int labelWidth = 20 + labelWidth(font);
		// The 22 pixels reserve the arrow gap that separates paid from returned.
		int estimated = amountWidth(font, paid) + 22 + amountWidth(font, returned);
		float scale = Math.min(1F, (availableWidth - labelWidth) / (float) Math.max(1, estimated)); graphics.pose().pushMatrix(); graphics.pose().translate(cursor + labelWidth, y); graphics.pose().scale(scale, scale);
		// amounts returns the x just past its last entry, so the arrow and the returned amounts
		// are placed from there.
		int next = amounts(graphics, font, paid, 0);
		graphics.text(font, "→", next + 3, 5, GuiTheme.MUTED, false);
		amounts(graphics, font, returned, next + 22);
		graphics.pose().popMatrix();
	}

	private static int amountWidth(Font font, Map<String, Long> amounts) {
		return amounts.values().stream().filter(value -> value > 0).mapToInt(value -> 28 + font.width(value.toString())).sum();
	}

	/**
	 * Only ids in the reversed coin list followed by the ticket list are drawn, and only when
	 * their amount is positive. The cursor comes back unchanged when nothing is drawn.
	 */
	private static int amounts(GuiGraphicsExtractor graphics, Font font, Map<String, Long> amounts, int cursor) {
		List<String> currencyOrder = new ArrayList<>(CraftingConfig.COINS.reversed());
		currencyOrder.addAll(CraftingConfig.TICKETS);
		for (String id : currencyOrder) {
			long amount = amounts.getOrDefault(id, 0L);
			if (amount <= 0) continue;
			Identifier itemId = Identifier.parse(id);
			graphics.item(new ItemStack(BuiltInRegistries.ITEM.getValue(itemId)), cursor, 0);
			graphics.text(font, Long.toString(amount), cursor + 20, 5, GuiTheme.TEXT, false);
			cursor += 28 + font.width(Long.toString(amount));
		}
		return cursor;
	}
}
