/*
 * Receives client AVECOINS requests, each an action name plus a JSON string, and turns them into
 * shop, wallet, sell-box, configuration and recipe operations. handle moves the work onto the
 * server thread. There handleOnServer applies a per-player throttle, checks the JSON and passes it
 * to dispatch. dispatch reads fields through the small validators at the bottom, checks
 * permissions, calls the shop and config services and replies through ModNetworking. Validation
 * and permission failures are thrown as exceptions, which handleOnServer turns into a failure
 * reply. Three per-player timestamp maps are shared state; removeSession clears one player's
 * entries and clearSessions clears them all.
 */
package net.teldania.avecoins.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.teldania.avecoins.AvecoinsMod;
import net.teldania.avecoins.config.AtomicJsonStore;
import net.teldania.avecoins.config.CraftingConfig;
import net.teldania.avecoins.config.GeneralConfig;
import net.teldania.avecoins.config.ModConfigManager;
import net.teldania.avecoins.config.RecipeDefinition;
import net.teldania.avecoins.config.RecipesConfig;
import net.teldania.avecoins.permission.PermissionNodes;
import net.teldania.avecoins.permission.PermissionService;
import net.teldania.avecoins.shop.SellBoxMenu;
import net.teldania.avecoins.shop.ShopData;
import net.teldania.avecoins.shop.ShopService;
import net.teldania.avecoins.shop.WalletStore;

public final class ServerPayloadHandler {
	/**
	 * Holds the last accepted packet time per player in System.nanoTime units, used for the 50 ms
	 * throttle; LAST_CHECKOUT and LAST_SALE do the same for the 750 ms checkout and sale limits.
	 */
	private static final Map<UUID, Long> LAST_ACTION = new HashMap<>();
	private static final Map<UUID, Long> LAST_CHECKOUT = new HashMap<>();
	private static final Map<UUID, Long> LAST_SALE = new HashMap<>();

	public static void handle(ServerboundAvecoinsPayload payload, ServerPlayNetworking.Context context) {
		ServerPlayer player = context.player();
		// The player is read from the context now, and the rest runs as a task on the server
		// thread, so dispatch and these maps are used from that thread.
		context.server().execute(() -> handleOnServer(payload, player, context.server()));
	}

	private static void handleOnServer(ServerboundAvecoinsPayload payload, ServerPlayer player,
			MinecraftServer server) {
		long now = System.nanoTime();
		long previous = LAST_ACTION.getOrDefault(player.getUUID(), 0L);
		// 50_000_000 ns is 50 ms, so a packet that arrives 30 ms after the last accepted one is
		// dropped with no reply. A dropped packet does not update the timestamp, so repeated spam
		// does not extend the window.
		if (now - previous < 50_000_000L) {
			return;
		}
		LAST_ACTION.put(player.getUUID(), now);

		try {
			// Every action's data passes the store's strict check before dispatch, and anything it
			// throws is reported like any other rejected request.
			AtomicJsonStore.requireStrictJson(payload.data());
			dispatch(player, server, payload.action(), payload.data());
		} catch (SecurityException e) {
			AvecoinsMod.LOGGER.warn("Denied AVECOINS action '{}' from {}", payload.action(),
					player.getScoreboardName());
			ModNetworking.send(player, "operation_result", resultJson(false, "permission_denied"));
		} catch (RuntimeException e) {
			AvecoinsMod.LOGGER.warn("Rejected AVECOINS action '{}' from {}", payload.action(),
					player.getScoreboardName(), e);
			ModNetworking.send(player, "operation_result", resultJson(false, "invalid_request"));
		}
	}

	/**
	 * Drops all three throttle timestamps for one player, so the next packet from that id is not
	 * throttled.
	 */
	public static void removeSession(UUID playerId) {
		LAST_ACTION.remove(playerId);
		LAST_CHECKOUT.remove(playerId);
		LAST_SALE.remove(playerId);
	}

	public static void clearSessions() {
		LAST_ACTION.clear();
		LAST_CHECKOUT.clear();
		LAST_SALE.clear();
	}

	/**
	 * Each case reads its data with object, which rejects any field it is not given; a call with
	 * no names requires an empty JSON object. Permission checks throw SecurityException, so a
	 * denied case stops before any change is made.
	 */
	private static void dispatch(ServerPlayer player, MinecraftServer server, String action, String data) {
		switch (action) {
			case "request_dashboard" -> {
				object(data);
				require(player, PermissionNodes.GUI);
				ModNetworking.openDashboard(player, "");
			}
			case "reload_config" -> {
				object(data);
				require(player, PermissionNodes.CONFIG_RELOAD);
				// The && short-circuits, so a failed config reload skips the wallet reload; the
				// shop state is broadcast either way.
				boolean loaded = ModConfigManager.reload() && WalletStore.reload();
				ModNetworking.broadcastShopState(server);
				ModNetworking.openDashboard(player, loaded ? "configuration_reloaded" : "persistence_error");
			}
			case "request_shop" -> {
				object(data);
				require(player, PermissionNodes.SHOP_USE);
				if (!ModConfigManager.general().shopEnabled) {
					ModNetworking.send(player, "operation_result", resultJson(false, "shop_disabled"));
					return;
				}
				ModNetworking.openShop(player, false, 0);
			}
			case "request_wallet" -> {
				object(data);
				require(player, PermissionNodes.SHOP_USE);
				if (!ModConfigManager.general().shopEnabled) {
					ModNetworking.send(player, "operation_result", resultJson(false, "shop_disabled"));
					return;
				}
				ModNetworking.openWallet(player);
			}
			case "request_sell_box" -> {
				object(data);
				require(player, PermissionNodes.SHOP_USE);
				if (!ModConfigManager.general().shopEnabled) {
					ModNetworking.send(player, "operation_result", resultJson(false, "shop_disabled"));
					return;
				}
				ModNetworking.openSellBox(player);
			}
			case "confirm_sale" -> {
				require(player, PermissionNodes.SHOP_USE);
				// The sale timestamp is written before the menu and data checks, so even a sale
				// rejected as invalid_request uses up the 750 ms window.
				long now = System.nanoTime();
				long previous = LAST_SALE.getOrDefault(player.getUUID(), 0L);
				if (now - previous < 750_000_000L) {
					ModNetworking.syncSale(player, ShopService.OperationResult.failure("rate_limited"));
					return;
				}
				LAST_SALE.put(player.getUUID(), now);
				// Selling works only while the player has the sell box menu open, and that menu's
				// container is what gets passed to ShopService.sell.
				if (!(player.containerMenu instanceof SellBoxMenu menu)) {
					ModNetworking.syncSale(player, ShopService.OperationResult.failure("invalid_request"));
					return;
				}
				// wallet defaults to false when the field is absent.
				boolean wallet = booleanField(object(data, "wallet"), "wallet", false);
				ShopService.OperationResult result = ShopService.sell(player, menu.sellContainer(), wallet);
				// broadcastChanges pushes the container's contents after the sale to the client
				// before the result is synced.
				menu.broadcastChanges();
				ModNetworking.syncSale(player, result);
			}
			case "request_shop_admin" -> {
				requireAdministrator(player);
				var json = object(data, "history", "page");
				// The page is read only when history is true. {"history":true,"page":3} gives 3,
				// while {} or {"history":false,"page":3} give -1, and the page must lie in 0..49.
				int historyPage = booleanField(json, "history", false) ? intField(json, "page", 0, 49) : -1;
				ModNetworking.openShop(player, true, historyPage);
			}
			case "save_general" -> {
				require(player, PermissionNodes.CONFIG_SHOP);
				// The whole payload is the new config. It is validated before saving, and the
				// broadcast goes out only when the save succeeds.
				GeneralConfig candidate = GeneralConfig.validate(
						AtomicJsonStore.parseStrict(data, GeneralConfig.class));
				boolean saved = ModConfigManager.generalStore().save(candidate);
				if (saved) {
					ModNetworking.broadcastShopState(server);
				}
				ModNetworking.openConfiguration(player, "shop", saved ? "settings_saved" : "persistence_error");
			}
			case "save_crafting_coins", "save_crafting_tickets" -> {
				// Parsing comes before the permission check because requireCraftingPermission
				// compares this candidate with the current config to decide which nodes are
				// needed. Both actions save the same CraftingConfig; the action only picks which
				// tab reopens.
				CraftingConfig candidate = CraftingConfig.validate(
						AtomicJsonStore.parseStrict(data, CraftingConfig.class));
				requireCraftingPermission(player, candidate);
				boolean saved = ModConfigManager.craftingStore().save(candidate);
				ModNetworking.openConfiguration(player,
						action.equals("save_crafting_coins") ? "coins" : "tickets",
						saved ? "crafting_restart_required" : "persistence_error");
			}
			case "save_custom_recipe" -> {
				var json = object(data, "resultId", "recipe");
				// The id is checked against the managed set before it selects a permission node,
				// so an unknown id is rejected as invalid_request.
				String resultId = managedResultId(json);
				requireRecipePermission(player, resultId);
				// The nested recipe object is serialized back to a string so it goes through the
				// same strict parser as whole payloads.
				RecipeDefinition definition = AtomicJsonStore.parseStrict(json.get("recipe").toString(),
						RecipeDefinition.class);
				validateRecipeItems(definition);
				// Edits a copy taken from the current recipes, validates the whole set and writes
				// it to the store; the reply code says a restart is required.
				RecipesConfig candidate = ModConfigManager.recipes().copy();
				candidate.customRecipes.put(resultId, definition);
				candidate = RecipesConfig.validate(candidate);
				boolean saved = saveRecipesForNextStart(candidate);
				ModNetworking.send(player, "operation_result",
						resultJson(saved, saved ? "crafting_restart_required" : "persistence_error"));
			}
			case "restore_custom_recipe" -> {
				var json = object(data, "resultId");
				String resultId = managedResultId(json);
				requireRecipePermission(player, resultId);
				RecipesConfig candidate = ModConfigManager.recipes().copy();
				candidate.customRecipes.remove(resultId);
				candidate = RecipesConfig.validate(candidate);
				boolean saved = saveRecipesForNextStart(candidate);
				ModNetworking.send(player, "operation_result",
						resultJson(saved, saved ? "crafting_restart_required" : "persistence_error"));
			}
			case "save_downgrade_recipe" -> {
				var json = object(data, "sourceId", "count");
				// Only sources listed in RecipesConfig.DOWNGRADE_RESULTS are accepted, and count
				// must be 1..64. Every downgrade edit needs the coin configuration node.
				String sourceId = managedDowngradeSource(json);
				require(player, PermissionNodes.CONFIG_COINS);
				RecipesConfig candidate = ModConfigManager.recipes().copy();
				candidate.downgradeCounts.put(sourceId, intField(json, "count", 1, 64));
				candidate = RecipesConfig.validate(candidate);
				boolean saved = saveRecipesForNextStart(candidate);
				ModNetworking.send(player, "operation_result",
						resultJson(saved, saved ? "crafting_restart_required" : "persistence_error"));
			}
			case "restore_downgrade_recipe" -> {
				var json = object(data, "sourceId");
				String sourceId = managedDowngradeSource(json);
				require(player, PermissionNodes.CONFIG_COINS);
				RecipesConfig candidate = ModConfigManager.recipes().copy();
				// Removing a source that has no entry is not an error, and the unchanged set is
				// still validated and saved.
				candidate.downgradeCounts.remove(sourceId);
				candidate = RecipesConfig.validate(candidate);
				boolean saved = saveRecipesForNextStart(candidate);
				ModNetworking.send(player, "operation_result",
						resultJson(saved, saved ? "crafting_restart_required" : "persistence_error"));
			}
			case "cart_quantity" -> {
				require(player, PermissionNodes.SHOP_USE);
				var json = object(data, "productId", "quantity");
				ShopService.OperationResult result = ShopService.setCartQuantity(player,
						stringField(json, "productId", 48), intField(json, "quantity", 0, ShopService.MAX_QUANTITY_PER_PRODUCT));
				ModNetworking.syncShop(player, false, 0, result.code());
			}
			case "checkout" -> {
				object(data);
				require(player, PermissionNodes.SHOP_USE);
				long now = System.nanoTime();
				long previous = LAST_CHECKOUT.getOrDefault(player.getUUID(), 0L);
				// A throttled checkout still gets a purchase_result with the current snapshot.
				// Only an attempt that gets past this check stamps LAST_CHECKOUT.
				if (now - previous < 750_000_000L) {
					var response = new JsonObject();
					response.addProperty("success", false);
					response.addProperty("code", "rate_limited");
					response.add("snapshot", AtomicJsonStore.gson().toJsonTree(
							ShopService.snapshot(player, false, 0)));
					ModNetworking.send(player, "purchase_result", AtomicJsonStore.gson().toJson(response));
					return;
				}
				LAST_CHECKOUT.put(player.getUUID(), now);
				ShopService.OperationResult result = ShopService.checkout(player);
				var response = new JsonObject();
				response.addProperty("success", result.success());
				response.addProperty("code", result.code());
				response.add("snapshot", AtomicJsonStore.gson().toJsonTree(
						ShopService.snapshot(player, false, 0)));
				ModNetworking.send(player, "purchase_result", AtomicJsonStore.gson().toJson(response));
			}
			// Admin edits reply by resyncing the admin shop view with history page -1, the same
			// value request_shop_admin uses when history is off.
			case "save_category" -> {
				requireAdministrator(player);
				ShopData.Category category = AtomicJsonStore.parseStrict(data, ShopData.Category.class);
				ShopService.OperationResult result = ShopService.saveCategory(category);
				ModNetworking.syncShop(player, true, -1, result.code());
			}
			case "move_category" -> {
				requireAdministrator(player);
				var json = object(data, "id", "direction");
				// direction accepts only -1, 0 or 1, so a value of 2 is rejected as out of range.
				ShopService.OperationResult result = ShopService.moveCategory(stringField(json, "id", 48),
						intField(json, "direction", -1, 1));
				ModNetworking.syncShop(player, true, -1, result.code());
			}
			case "delete_category" -> {
				requireAdministrator(player);
				ShopService.OperationResult result = ShopService.deleteCategory(
						stringField(object(data, "id"), "id", 48));
				ModNetworking.syncShop(player, true, -1, result.code());
			}
			case "save_product" -> {
				requireAdministrator(player);
				ShopData.Product product = AtomicJsonStore.parseStrict(data, ShopData.Product.class);
				ShopService.OperationResult result = ShopService.saveProduct(player, product);
				ModNetworking.syncShop(player, true, -1, result.code());
			}
			case "move_product" -> {
				requireAdministrator(player);
				var json = object(data, "id", "direction");
				ShopService.OperationResult result = ShopService.moveProduct(stringField(json, "id", 48),
						intField(json, "direction", -1, 1));
				ModNetworking.syncShop(player, true, -1, result.code());
			}
			case "delete_product" -> {
				requireAdministrator(player);
				ShopService.OperationResult result = ShopService.deleteProduct(
						stringField(object(data, "id"), "id", 48));
				ModNetworking.syncShop(player, true, -1, result.code());
			}
			default -> throw new IllegalArgumentException("Unknown action");
		}
	}

	/**
	 * The permission helpers throw instead of returning false, so a denial aborts the whole case
	 * and handleOnServer sends permission_denied.
	 */
	private static void require(ServerPlayer player, String node) {
		if (!PermissionService.has(player, node)) {
			throw new SecurityException("Permission denied");
		}
	}

	private static void requireAdministrator(ServerPlayer player) {
		if (!PermissionService.isAdministrator(player)) {
			throw new SecurityException("Permission denied");
		}
	}

	private static void requireCraftingPermission(ServerPlayer player, CraftingConfig candidate) {
		CraftingConfig current = ModConfigManager.crafting();
		// Only the sections that differ from the live config need their node. A candidate that
		// changes only the ticket settings needs CONFIG_TICKETS, and one identical to the current
		// config needs neither.
		boolean coinsChanged = current.coinCraftingEnabled != candidate.coinCraftingEnabled
				|| !current.coins.equals(candidate.coins);
		boolean ticketsChanged = current.ticketCraftingEnabled != candidate.ticketCraftingEnabled
				|| !current.tickets.equals(candidate.tickets);
		if (coinsChanged && !PermissionService.has(player, PermissionNodes.CONFIG_COINS)) {
			throw new SecurityException("Coin configuration permission denied");
		}
		if (ticketsChanged && !PermissionService.has(player, PermissionNodes.CONFIG_TICKETS)) {
			throw new SecurityException("Ticket configuration permission denied");
		}
	}

	private static void requireRecipePermission(ServerPlayer player, String resultId) {
		// Results listed in CraftingConfig.COINS need the coin node, and every other result needs
		// the ticket node.
		require(player, CraftingConfig.COINS.contains(resultId)
				? PermissionNodes.CONFIG_COINS
				: PermissionNodes.CONFIG_TICKETS);
	}

	private static String managedResultId(JsonObject json) {
		String resultId = stringField(json, "resultId", 128);
		if (!CraftingConfig.MANAGED_RESULTS.contains(resultId)) {
			throw new IllegalArgumentException("Unsupported recipe result");
		}
		return resultId;
	}

	private static String managedDowngradeSource(JsonObject json) {
		String sourceId = stringField(json, "sourceId", 128);
		if (!RecipesConfig.DOWNGRADE_RESULTS.containsKey(sourceId)) {
			throw new IllegalArgumentException("Unsupported downgrade recipe source");
		}
		return sourceId;
	}

	private static boolean saveRecipesForNextStart(RecipesConfig candidate) {
		return ModConfigManager.recipesStore().save(candidate);
	}

	private static void validateRecipeItems(RecipeDefinition definition) {
		if (definition.grid == null) {
			throw new IllegalArgumentException("Recipe grid is missing");
		}
		// Null or blank grid cells are treated as empty slots and skipped; any other cell must
		// parse as an identifier and name a registered item.
		for (String value : definition.grid) {
			if (value == null || value.isBlank()) {
				continue;
			}
			var id = Identifier.tryParse(value);
			if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
				throw new IllegalArgumentException("Unknown recipe ingredient");
			}
		}
	}

	private static JsonObject object(String data, String... allowedFields) {
		// getAsJsonObject throws for arrays or primitives, which ends as invalid_request. Missing
		// fields pass here because only extra ones are rejected; the typed readers check that
		// required fields are present.
		JsonObject object = JsonParser.parseString(data).getAsJsonObject();
		Set<String> allowed = Set.of(allowedFields);
		if (!allowed.containsAll(object.keySet())) {
			throw new IllegalArgumentException("Unexpected request field");
		}
		return object;
	}

	private static int integerField(String data, String field, int min, int max) {
		return intField(object(data), field, min, max);
	}

	private static int intField(JsonObject object, String field, int min, int max) {
		// Bounds are inclusive, and the field must be present and a JSON number, so the string "3"
		// is rejected.
		if (!object.has(field)
				|| !object.get(field).isJsonPrimitive()
				|| !object.getAsJsonPrimitive(field).isNumber()) {
			throw new IllegalArgumentException("Expected numeric request field");
		}
		int value = object.get(field).getAsInt();
		if (value < min || value > max) {
			throw new IllegalArgumentException("Integer out of range");
		}
		return value;
	}

	private static boolean booleanField(JsonObject object, String field, boolean fallback) {
		// An absent field gives the fallback, but a present non-boolean, such as "true" written as
		// a string, is an error rather than the fallback.
		if (!object.has(field)) {
			return fallback;
		}
		if (!object.get(field).isJsonPrimitive() || !object.getAsJsonPrimitive(field).isBoolean()) {
			throw new IllegalArgumentException("Expected boolean request field");
		}
		return object.get(field).getAsBoolean();
	}

	private static String stringField(JsonObject object, String field, int max) {
		if (!object.has(field)
				|| !object.get(field).isJsonPrimitive()
				|| !object.getAsJsonPrimitive(field).isString()) {
			throw new IllegalArgumentException("Expected text request field");
		}
		String value = object.get(field).getAsString();
		// Length counts UTF-16 chars, so a 49-character id fails a limit of 48; whitespace-only
		// text fails as well.
		if (value.isBlank() || value.length() > max) {
			throw new IllegalArgumentException("Invalid text field");
		}
		return value;
	}

	private static String resultJson(boolean success, String code) {
		// Builds the success and code body shared by operation_result replies.
		JsonObject result = new JsonObject();
		result.addProperty("success", success);
		result.addProperty("code", code);
		return AtomicJsonStore.gson().toJson(result);
	}

	private ServerPayloadHandler() {
	}
}
