/*
 * Builds and caches the ItemStack shown for a shop product, keyed by item id, encoded data and
 * count. The LRU cache holds at most 256 entries and is cleared when the client's level object
 * changes. On a miss, decode returns an empty stack for unknown ids. It returns a plain stack when
 * there is no level or no data. Otherwise it uses the registry-aware decoder, which also gives
 * empty on failure.
 */
package net.teldania.avecoins.client.gui;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.teldania.avecoins.shop.ShopData;
import net.teldania.avecoins.shop.ShopItemStacks;

final class ProductDisplayStack {
	private static final int CACHE_LIMIT = 256;
	/**
	 * Access order plus removeEldestEntry evicts the least recently used entry once a 257th is
	 * inserted.
	 */
	private static final Map<Key, ItemStack> CACHE = new LinkedHashMap<>(32, 0.75F, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Key, ItemStack> eldest) {
			return size() > CACHE_LIMIT;
		}
	};
	private static Object cachedLevel;

	private ProductDisplayStack() {}

	static ItemStack create(ShopData.Product product) {
		Minecraft client = Minecraft.getInstance();
		// Decoded stacks depend on the current level's registries, so the cache is reset when the level changes.
		if (cachedLevel != client.level) {
			CACHE.clear();
			cachedLevel = client.level;
		}
		Key key = new Key(product.itemId, product.itemData, product.itemCount);
		// Empty results are cached too, and the same instance is returned to every caller with an
		// equal key.
		return CACHE.computeIfAbsent(key, ignored -> decode(product, client));
	}

	private static ItemStack decode(ShopData.Product product, Minecraft client) {
		Identifier itemId = Identifier.tryParse(product.itemId);
		if (itemId == null || !BuiltInRegistries.ITEM.containsKey(itemId)) return ItemStack.EMPTY;
		Item expectedItem = BuiltInRegistries.ITEM.getValue(itemId);
		if (client.level == null || product.itemData == null || product.itemData.isBlank())
			return new ItemStack(expectedItem, product.itemCount);
		return ShopItemStacks.decodeExpected(client.level.registryAccess(), product.itemData, expectedItem)
				.map(stack -> stack.copyWithCount(product.itemCount)).orElse(ItemStack.EMPTY);
	}

	private record Key(String itemId, String itemData, int itemCount) {}
}
