/*
 * Runs a per-player shopping cart, purchase checkout, sell-back from a container and catalog
 * administration on top of the ShopData held by ShopStore and the WalletData held by WalletStore.
 * A purchase resolves cart lines into priced item stacks and asks CoinPaymentPlanner for a plan.
 * It simulates whether everything fits, applies the wallet part to a copy, moves physical coins
 * and delivers items, and only then saves the wallet and shop copies, putting back an inventory
 * backup when a later step fails. Catalog edits copy ShopData, change the copy, increment revision
 * and save it. Carts live only in a static in-memory map keyed by player UUID; removeSession and
 * clearSessions drop entries from it.
 */
package net.teldania.avecoins.shop;

import java.nio.charset.StandardCharsets;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.teldania.avecoins.config.AtomicJsonStore;
import net.teldania.avecoins.config.ModConfigManager;
import net.teldania.avecoins.permission.PermissionService;

public final class ShopService {
    /**
     * A cart may hold at most this many distinct product lines; updateCart only applies this limit
     * when a new line is added.
     */
    public static final int MAX_CART_LINES = 64;
    /**
     * Upper bound on the bundle quantity of one product line, checked both when the cart is edited
     * and again at checkout.
     */
    public static final int MAX_QUANTITY_PER_PRODUCT = 1024;
    /**
     * Number of history records per administration page in snapshot.
     */
    public static final int HISTORY_PAGE_SIZE = 20;

    /**
     * Carts keyed by player UUID, each mapping product id to bundle quantity in the order lines
     * were first added; held in memory only and never written to ShopStore.
     */
    private static final Map<UUID, LinkedHashMap<String, Integer>> CARTS = new LinkedHashMap<>();

    private ShopService() {}

    /**
     * Builds the client view from the current store data, config, the player's cart, balances and
     * a dry-run payment quote; history is filled only when includeAdministration is true and
     * historyPage is not negative, otherwise the snapshot keeps its empty default list.
     */
    public static ShopSnapshot snapshot(ServerPlayer player, boolean includeAdministration, int historyPage) {
        ShopData data = ShopStore.get();
        ShopSnapshot snapshot = new ShopSnapshot();
        snapshot.revision = data.revision;
        snapshot.enabled = ModConfigManager.general().shopEnabled;
        snapshot.shopName = ModConfigManager.general().shopName;
        snapshot.categories = data.categories.stream().sorted(Comparator.comparingInt(category -> category.sortOrder)).toList();
        snapshot.products = data.products.stream().sorted(Comparator.comparingInt(product -> product.sortOrder)).toList();
        // Copied so the snapshot, which is serialized later, does not hold the live cart map.
        snapshot.cart = new LinkedHashMap<>(cart(player));
        snapshot.inventoryBalances = WalletService.inventoryBalances(player);
        snapshot.walletBalances = WalletService.walletBalances(player);
        snapshot.balances = WalletService.combinedBalances(player);
        snapshot.paymentQuote = paymentQuote(player, data);
        snapshot.administrator = PermissionService.isAdministrator(player);
        snapshot.administrationMode = includeAdministration;
        // A negative page is reported as 0 even though the branch below then skips history.
        snapshot.historyPage = Math.max(0, historyPage);
        // Page 0 is the newest records. With 45 records and page 0: fromEnd 0, end 45, start 25,
        // so records 25 to 44 are shown newest first and historyPages is 3. Page 2 gives fromEnd
        // 40, end 5, start 0, so 5 records. A page past the end clamps fromEnd to 45, giving an
        // empty page.
        if (includeAdministration && historyPage >= 0) {
            int total = data.history.size();
            snapshot.historyPages = Math.max(1, (total + HISTORY_PAGE_SIZE - 1) / HISTORY_PAGE_SIZE);
            int fromEnd = Math.min(total, snapshot.historyPage * HISTORY_PAGE_SIZE);
            int endExclusive = total - fromEnd;
            int startInclusive = Math.max(0, endExclusive - HISTORY_PAGE_SIZE);
            // Copied before reversing so the store's own history list keeps its oldest-first
            // order.
            List<ShopData.PurchaseRecord> page = new ArrayList<>(data.history.subList(startInclusive, endExclusive));
            Collections.reverse(page);
            snapshot.history = page;
        }
        return snapshot;
    }

    /**
     * Serializes the snapshot with the shared Gson instance from AtomicJsonStore.
     */
    public static String snapshotJson(ServerPlayer player, boolean includeAdministration, int historyPage) {
        return AtomicJsonStore.gson().toJson(snapshot(player, includeAdministration, historyPage));
    }

    /**
     * Looks the product up in the live store and delegates; the cart map is changed in place.
     */
    public static OperationResult setCartQuantity(ServerPlayer player, String productId, int quantity) {
        LinkedHashMap<String, Integer> cart = cart(player);
        return updateCart(cart, ShopStore.get().product(productId), productId, quantity);
    }

    /**
     * Takes the cart and product explicitly so it works on any map. A quantity of zero or less
     * always removes the line, even for a product that no longer exists, which is why removal is
     * checked before availability.
     */
    static OperationResult updateCart(LinkedHashMap<String, Integer> cart, ShopData.Product product, String productId, int quantity) {
        if (quantity <= 0) {
            cart.remove(productId);
            return OperationResult.success("cart_updated");
        }
        if (product == null || !product.enabled) {
            return OperationResult.failure("product_unavailable");
        }
        if (quantity > MAX_QUANTITY_PER_PRODUCT) return OperationResult.failure("quantity_limit");
        // Replacing the quantity of an existing line is allowed even when the cart is at
        // MAX_CART_LINES; only a new line is refused.
        if (!cart.containsKey(productId) && cart.size() >= MAX_CART_LINES) {
            return OperationResult.failure("cart_limit");
        }
        // A negative stock means unlimited; otherwise the requested bundles may not exceed the
        // current stock.
        if (product.stock >= 0 && quantity > product.stock) return OperationResult.failure("stock_changed");
        cart.put(productId, quantity);
        return OperationResult.success("cart_updated");
    }

    /**
     * Every validation failure after the cart check goes through rejected, which also appends a
     * failed PURCHASE record to shop history. The cart is cleared only on success, so a failed
     * checkout leaves it as it was.
     */
    public static OperationResult checkout(ServerPlayer player) {
        if (!ModConfigManager.general().shopEnabled) return OperationResult.failure("shop_disabled");
        LinkedHashMap<String, Integer> cart = cart(player);
        if (cart.isEmpty()) return OperationResult.failure("cart_empty");

        ShopData current = ShopStore.get();
        List<ResolvedLine> lines = new ArrayList<>();
        Map<String, Long> totals = new LinkedHashMap<>();
        // Re-validates each line against the current catalog, because products may have been
        // disabled, removed or restocked since the cart was edited.
        for (Map.Entry<String, Integer> entry : cart.entrySet()) {
            ShopData.Product product = current.product(entry.getKey());
            int quantity = entry.getValue();
            if (quantity < 1 || quantity > MAX_QUANTITY_PER_PRODUCT) {
                return rejected(player, current, lines, totals, "quantity_limit");
            }
            if (product == null || !product.enabled) return rejected(player, current, lines, totals, "product_unavailable");
            if (product.stock >= 0 && product.stock < quantity) return rejected(player, current, lines, totals, "stock_changed");
            ItemStack productStack = resolveProductStack(player, product);
            Item currency = resolveItem(product.currencyId);
            if (productStack == null || currency == null) {
                return rejected(player, current, lines, totals, "invalid_catalog_item");
            }
            // Example: effective price 25 and quantity 3 give a line total of 75, merged into the
            // total for that line's currency. multiplyExact and addExact throw ArithmeticException
            // instead of wrapping.
            long lineTotal = Math.multiplyExact((long) product.effectivePrice(), quantity);
            totals.merge(product.currencyId, lineTotal, Math::addExact);
            lines.add(new ResolvedLine(product, productStack, currency, quantity, product.effectivePrice(), lineTotal));
        }

        // The planner receives per-currency totals, both balance sources, the active exchange
        // rates and the config flag for automatic conversion, and decides which coins come from
        // inventory or wallet and what change is returned.
        CoinPaymentPlanner.PaymentPlan payment = CoinPaymentPlanner.plan(
                totals,
                WalletService.inventoryBalances(player),
                WalletService.walletBalances(player),
                CoinExchangeService.activeRates(),
                ModConfigManager.general().automaticCoinConversion
        );
        if (!payment.payable) return rejected(player, current, lines, totals, payment.failureReason);
        // Simulated on copies of the inventory before anything is changed, so a full inventory
        // rejects the purchase without any rollback.
        if (!canFitAfterPayment(player, lines, payment)) {
            return rejected(player, current, lines, totals, "inventory_full");
        }

        Inventory inventory = player.getInventory();
        // Backups taken before the first change; the inventory backup is what every later failure
        // path puts back.
        List<ItemStack> inventoryBackup = copyInventory(inventory);
        WalletData walletBackup = WalletStore.get().copy();
        WalletData walletCandidate = walletBackup.copy();
        // When the plan neither debits nor credits the wallet, no wallet save happens at all.
        boolean walletChanged = !payment.walletDebits.isEmpty() || !payment.walletChange.isEmpty();
        try {
            // Applied to a copy, so the stored wallet is untouched until WalletStore.save below; a
            // failure here needs no restore because nothing has changed yet.
            if (!applyWalletPayment(walletCandidate, player.getUUID(), payment)) {
                return rejected(player, current, lines, totals, "insufficient_funds");
            }
        } catch (ArithmeticException | IllegalArgumentException exception) {
            return rejected(player, current, lines, totals, "wallet_limit");
        }
        for (Map.Entry<String, Long> debit : payment.inventoryDebits.entrySet()) {
            Item currency = resolveItem(debit.getKey());
            // removePhysical reports the amount it could not remove; anything above zero means the
            // inventory no longer matches the plan.
            if (currency == null || WalletService.removePhysical(player, currency, debit.getValue()) != 0L) {
                restoreInventory(player, inventoryBackup);
                return rejected(player, current, lines, totals, "inventory_changed");
            }
        }
        // Change coins owed by the plan are added to the inventory before the purchased items.
        if (!addCurrencyPayments(player, payment.inventoryChange)) {
            restoreInventory(player, inventoryBackup);
            return rejected(player, current, lines, totals, "inventory_changed");
        }
        // Delivers itemCount times quantity items split into max-size stacks. Example: itemCount
        // 16 and quantity 5 give 80 items, delivered as 64 then 16 for an item stacking to 64. A
        // refused or partly added stack rolls back the whole inventory.
        for (ResolvedLine line : lines) {
            int remaining = Math.multiplyExact(line.product.itemCount, line.quantity);
            while (remaining > 0) {
                int amount = Math.min(remaining, line.template.getMaxStackSize());
                ItemStack delivery = line.template.copyWithCount(amount);
                if (!inventory.add(delivery) || !delivery.isEmpty()) {
                    restoreInventory(player, inventoryBackup);
                    return rejected(player, current, lines, totals, "inventory_changed");
                }
                remaining -= amount;
            }
        }

        // Stock is reduced on a copy of the data read at the start of checkout; products with
        // negative (unlimited) stock are left alone.
        ShopData candidate = current.copy();
        for (ResolvedLine line : lines) {
            ShopData.Product target = candidate.product(line.product.id);
            if (target.stock >= 0) target.stock -= line.quantity;
        }
        candidate.revision++;
        ShopData.PurchaseRecord record = createRecord(
                player, lines, totals, true, "completed", ShopData.TransactionType.PURCHASE, paymentDestination(payment));
        // The record keeps the full payment plan so history shows where each coin came from and
        // what change was given.
        record.inventoryDebits.putAll(payment.inventoryDebits);
        record.walletDebits.putAll(payment.walletDebits);
        record.inventoryChange.putAll(payment.inventoryChange);
        record.walletChange.putAll(payment.walletChange);
        // Each planner conversion is stored as a ShopData.ConversionRecord, with its location kept
        // as the enum name string.
        for (CoinPaymentPlanner.Conversion conversion : payment.conversions) {
            ShopData.ConversionRecord converted = new ShopData.ConversionRecord();
            converted.sourceCurrency = conversion.sourceCurrency();
            converted.targetCurrency = conversion.targetCurrency();
            converted.sourceAmount = conversion.sourceAmount();
            converted.targetAmount = conversion.targetAmount();
            converted.location = conversion.location().name();
            record.conversions.add(converted);
        }
        candidate.history.add(record);
        trimHistory(candidate);
        // The wallet is saved before the shop data. If the wallet save fails, the shop data is
        // never saved and only the inventory is put back.
        if (walletChanged && !WalletStore.save(walletCandidate)) {
            restoreInventory(player, inventoryBackup);
            return OperationResult.failure("persistence_error");
        }
        // If the shop save fails after the wallet was saved, the earlier wallet copy is saved
        // again and the inventory restored.
        if (!ShopStore.save(candidate)) {
            if (walletChanged) WalletStore.save(walletBackup);
            restoreInventory(player, inventoryBackup);
            return OperationResult.failure("persistence_error");
        }

        // Reached only after both saves succeeded; the cart is cleared last.
        inventory.setChanged();
        player.containerMenu.broadcastChanges();
        cart.clear();
        return OperationResult.success("purchase_completed");
    }

    /**
     * Inserts or replaces a category by id. The icon item must resolve in the item registry, an
     * existing category keeps its position, and a new one goes after all others.
     */
    public static OperationResult saveCategory(ShopData.Category category) {
        if (resolveItem(category.iconItem) == null) return OperationResult.failure("invalid_catalog_item");
        ShopData candidate = ShopStore.get().copy();
        ShopData.Category previous = candidate.categories.stream()
                .filter(existing -> existing.id.equals(category.id)).findFirst().orElse(null);
        // For a new category appendCategoryOrder also renumbers the copy's categories; with three
        // existing they become 10, 20, 30 and the new one gets 40.
        category.sortOrder = previous == null ? appendCategoryOrder(candidate) : previous.sortOrder;
        candidate.categories.removeIf(existing -> existing.id.equals(category.id));
        candidate.categories.add(category);
        candidate.revision++;
        return ShopStore.save(candidate) ? OperationResult.success("category_saved") : OperationResult.failure("persistence_error");
    }

    /**
     * Refuses while any product still references the category, so products never point at a
     * deleted category through this method.
     */
    public static OperationResult deleteCategory(String categoryId) {
        ShopData candidate = ShopStore.get().copy();
        if (candidate.products.stream().anyMatch(product -> product.categoryId.equals(categoryId))) {
            return OperationResult.failure("category_not_empty");
        }
        boolean removed = candidate.categories.removeIf(category -> category.id.equals(categoryId));
        if (!removed) return OperationResult.failure("category_missing");
        candidate.revision++;
        return ShopStore.save(candidate) ? OperationResult.success("category_deleted") : OperationResult.failure("persistence_error");
    }

    /**
     * Inserts or replaces a product by id after making its item data match the held item, checking
     * that the stack resolves, that the category exists and that no other sell-enabled product
     * resolves to the same item and components.
     */
    public static OperationResult saveProduct(ServerPlayer player, ShopData.Product product) {
        ShopData.Product previous = ShopStore.get().product(product.id);
        // previous is read from the live store, not the copy made below, to compare the submitted
        // item data with what was saved before.
        if (!makeItemDataAuthoritative(player, product, previous)) {
            return OperationResult.failure("invalid_catalog_item");
        }
        ItemStack productStack = resolveProductStack(player, product);
        if (productStack == null) return OperationResult.failure("invalid_catalog_item");
        ShopData candidate = ShopStore.get().copy();
        if (candidate.categories.stream().noneMatch(category -> category.id.equals(product.categoryId))) {
            return OperationResult.failure("category_missing");
        }
        // Sell-enabled products must be distinct by item and components, because sell refuses any
        // offered stack that matches more than one product.
        if (product.sellEnabled) {
            for (ShopData.Product other : candidate.products) {
                if (other.id.equals(product.id) || !other.sellEnabled) continue;
                ItemStack otherStack = resolveProductStack(player, other);
                if (otherStack != null && ItemStack.isSameItemSameComponents(productStack, otherStack)) {
                    return OperationResult.failure("duplicate_sell_product");
                }
            }
        }
        // The product keeps its position when its category is unchanged; a new product or one
        // moved to another category is placed last in the target category.
        product.sortOrder = previous != null && previous.categoryId.equals(product.categoryId)
                ? previous.sortOrder : appendProductOrder(candidate, product.categoryId);
        // Removing by id and then adding replaces the old entry while keeping one entry per id.
        candidate.products.removeIf(existing -> existing.id.equals(product.id));
        candidate.products.add(product);
        candidate.revision++;
        return ShopStore.save(candidate) ? OperationResult.success("product_saved") : OperationResult.failure("persistence_error");
    }

    /**
     * Sells the container's matching items in whole bundles. Payment goes into the wallet or as
     * coins into the inventory, and stock is raised for finite-stock products. Items that match no
     * product, or that do not make up a full bundle, stay in the container.
     */
    public static OperationResult sell(ServerPlayer player, Container sellBox, boolean depositInWallet) {
        if (!ModConfigManager.general().shopEnabled) return OperationResult.failure("shop_disabled");

        ShopData current = ShopStore.get();
        Map<String, MatchedSale> matches = new LinkedHashMap<>();
        // Each non-empty slot is compared with every enabled, sell-enabled product; a slot
        // matching two products fails the whole sale before anything is removed.
        for (int slot = 0; slot < sellBox.getContainerSize(); slot++) {
            ItemStack offered = sellBox.getItem(slot);
            if (offered.isEmpty()) continue;
            ShopData.Product match = null;
            ItemStack template = ItemStack.EMPTY;
            for (ShopData.Product product : current.products) {
                if (!product.enabled || !product.sellEnabled) continue;
                ItemStack candidate = resolveProductStack(player, product);
                if (candidate == null || !ItemStack.isSameItemSameComponents(candidate, offered)) continue;
                if (match != null) return OperationResult.failure("duplicate_sell_product");
                match = product;
                template = candidate;
            }
            if (match == null) continue;
            MatchedSale sale = matches.get(match.id);
            if (sale == null) {
                sale = new MatchedSale(match, template);
                matches.put(match.id, sale);
            }
            // Counts are summed per product across all slots, so partial stacks in several slots
            // can form bundles together.
            sale.offered = Math.addExact(sale.offered, offered.getCount());
        }

        List<ResolvedLine> lines = new ArrayList<>();
        Map<String, Long> totals = new LinkedHashMap<>();
        for (MatchedSale match : matches.values()) {
            // Integer division keeps only whole bundles. Example: itemCount 16 and 40 offered
            // items give quantity 2, so 32 items are taken and 8 stay in the container.
            int quantity = match.offered / match.product.itemCount;
            if (quantity <= 0) continue;
            // Finite stock may not exceed one billion after the sale; the check is done in long to
            // avoid int overflow.
            if (match.product.stock >= 0L && (long) match.product.stock + quantity > 1_000_000_000L) {
                return OperationResult.failure("stock_limit");
            }
            int unitPrice = match.product.effectiveSellingPrice();
            long lineTotal = Math.multiplyExact((long) unitPrice, quantity);
            Item currency = resolveItem(match.product.currencyId);
            if (currency == null) return OperationResult.failure("invalid_catalog_item");
            totals.merge(match.product.currencyId, lineTotal, Math::addExact);
            lines.add(new ResolvedLine(match.product, match.template, currency, quantity, unitPrice, lineTotal));
        }
        if (lines.isEmpty()) return OperationResult.failure("nothing_to_sell");
        // For inventory payment the coin stacks are simulated first, so a full inventory fails
        // before the container is touched.
        if (!depositInWallet && !canFitCurrencyPayments(player, totals)) {
            return OperationResult.failure("sale_payment_inventory_full");
        }

        List<ItemStack> boxBackup = copyContainer(sellBox);
        List<ItemStack> inventoryBackup = copyInventory(player.getInventory());
        WalletData walletBackup = WalletStore.get().copy();
        WalletData walletCandidate = walletBackup.copy();
        // Takes exactly itemCount times quantity items per line, scanning slots in order and
        // shrinking matching stacks in place.
        for (ResolvedLine line : lines) {
            int remaining = Math.multiplyExact(line.product.itemCount, line.quantity);
            for (int slot = 0; slot < sellBox.getContainerSize() && remaining > 0; slot++) {
                ItemStack offered = sellBox.getItem(slot);
                if (offered.isEmpty() || !ItemStack.isSameItemSameComponents(line.template, offered)) continue;
                int removed = Math.min(remaining, offered.getCount());
                offered.shrink(removed);
                remaining -= removed;
                sellBox.setChanged();
            }
        }
        // Wallet credits go to a copy first; a credit failure or failed save puts the container
        // back from its backup.
        if (depositInWallet) {
            try {
                totals.forEach((currency, amount) -> walletCandidate.credit(player.getUUID(), currency, amount));
            } catch (ArithmeticException | IllegalArgumentException exception) {
                restoreContainer(sellBox, boxBackup);
                return OperationResult.failure("wallet_limit");
            }
            if (!WalletStore.save(walletCandidate)) {
                restoreContainer(sellBox, boxBackup);
                return OperationResult.failure("persistence_error");
            }
        } else if (!addCurrencyPayments(player, totals)) {
            restoreContainer(sellBox, boxBackup);
            restoreInventory(player, inventoryBackup);
            return OperationResult.failure("sale_payment_inventory_full");
        }

        // Finite stock grows by the sold bundle count; unlimited stock stays negative.
        ShopData candidate = current.copy();
        for (ResolvedLine line : lines) {
            ShopData.Product target = candidate.product(line.product.id);
            if (target.stock >= 0) target.stock += line.quantity;
        }
        candidate.revision++;
        candidate.history.add(createRecord(player, lines, totals, true, "sale_completed",
                ShopData.TransactionType.SALE, depositInWallet
                ? ShopData.PaymentDestination.WALLET : ShopData.PaymentDestination.INVENTORY));
        trimHistory(candidate);
        // If the shop save fails, the wallet backup is saved again for wallet sales, and both the
        // container and the inventory are restored.
        if (!ShopStore.save(candidate)) {
            if (depositInWallet) WalletStore.save(walletBackup);
            restoreContainer(sellBox, boxBackup);
            restoreInventory(player, inventoryBackup);
            return OperationResult.failure("persistence_error");
        }
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        return OperationResult.success(depositInWallet ? "sale_completed_wallet" : "sale_completed_inventory");
    }

    /**
     * Moves a category one step up or down; only the sign of direction counts. Example: order A,
     * B, C and moving C with -1 gives index 2, destination 1, order A, C, B, renumbered 10, 20,
     * 30. Moving past either end, or an unknown id, fails with order_limit.
     */
    public static OperationResult moveCategory(String categoryId, int direction) {
        ShopData candidate = ShopStore.get().copy();
        List<ShopData.Category> ordered = new ArrayList<>(candidate.categories);
        ordered.sort(Comparator.comparingInt(value -> value.sortOrder));
        int index = indexOfCategory(ordered, categoryId);
        int destination = index + Integer.signum(direction);
        if (index < 0 || destination < 0 || destination >= ordered.size()) {
            return OperationResult.failure("order_limit");
        }
        ShopData.Category moved = ordered.remove(index);
        ordered.add(destination, moved);
        for (int position = 0; position < ordered.size(); position++)
            ordered.get(position).sortOrder = (position + 1) * 10;
        candidate.revision++;
        return ShopStore.save(candidate) ? OperationResult.success("order_updated") : OperationResult.failure("persistence_error");
    }

    /**
     * Same one-step move as moveCategory, but only among products of the moved product's category,
     * whose sort orders are renumbered 10, 20, 30 and so on.
     */
    public static OperationResult moveProduct(String productId, int direction) {
        ShopData candidate = ShopStore.get().copy();
        ShopData.Product product = candidate.product(productId);
        if (product == null) return OperationResult.failure("product_missing");
        List<ShopData.Product> ordered = candidate.products.stream()
                .filter(value -> value.categoryId.equals(product.categoryId))
                .sorted(Comparator.comparingInt(value -> value.sortOrder))
                .collect(Collectors.toCollection(ArrayList::new));
        int index = indexOfProduct(ordered, productId);
        int destination = index + Integer.signum(direction);
        if (index < 0 || destination < 0 || destination >= ordered.size()) {
            return OperationResult.failure("order_limit");
        }
        ShopData.Product moved = ordered.remove(index);
        ordered.add(destination, moved);
        for (int position = 0; position < ordered.size(); position++)
            ordered.get(position).sortOrder = (position + 1) * 10;
        candidate.revision++;
        return ShopStore.save(candidate) ? OperationResult.success("order_updated") : OperationResult.failure("persistence_error");
    }

    /**
     * Lines for the deleted product are removed from every cart only after the save succeeds.
     */
    public static OperationResult deleteProduct(String productId) {
        ShopData candidate = ShopStore.get().copy();
        boolean removed = candidate.products.removeIf(product -> product.id.equals(productId));
        if (!removed) return OperationResult.failure("product_missing");
        candidate.revision++;
        if (!ShopStore.save(candidate)) return OperationResult.failure("persistence_error");
        CARTS.values().forEach(cart -> cart.remove(productId));
        return OperationResult.success("product_deleted");
    }

    /**
     * Drops one player's cart; clearSessions drops every cart.
     */
    public static void removeSession(UUID playerId) { CARTS.remove(playerId); }
    public static void clearSessions() { CARTS.clear(); }

    /**
     * Dry-run of checkout for the snapshot. It repeats the per-line checks and the payment plan,
     * then tries the wallet part on a throwaway copy and simulates inventory fit. The first
     * failing line ends the quote with its reason, and overflow while totalling is reported as
     * currency_value_overflow instead of being thrown.
     */
    private static PaymentQuote paymentQuote(ServerPlayer player, ShopData data) {
        PaymentQuote quote = new PaymentQuote();
        Map<String, Long> totals = new LinkedHashMap<>();
        List<ResolvedLine> lines = new ArrayList<>();
        try {
            for (Map.Entry<String, Integer> entry : cart(player).entrySet()) {
                ShopData.Product product = data.product(entry.getKey());
                // A non-positive quantity is reported as product_unavailable here, while checkout
                // reports quantity_limit.
                if (product == null || !product.enabled || entry.getValue() <= 0) {
                    quote.payable = false;
                    quote.reason = "product_unavailable";
                    return quote;
                }
                if (product.stock >= 0 && product.stock < entry.getValue()) {
                    quote.payable = false;
                    quote.reason = "stock_changed";
                    return quote;
                }
                ItemStack productStack = resolveProductStack(player, product);
                Item currency = resolveItem(product.currencyId);
                if (productStack == null || currency == null) {
                    quote.payable = false;
                    quote.reason = "invalid_catalog_item";
                    return quote;
                }
                long lineTotal = Math.multiplyExact((long) product.effectivePrice(), entry.getValue());
                totals.merge(product.currencyId, lineTotal, Math::addExact);
                lines.add(new ResolvedLine(product, productStack, currency, entry.getValue(), product.effectivePrice(), lineTotal));
            }
            CoinPaymentPlanner.PaymentPlan plan = CoinPaymentPlanner.plan(
                    totals,
                    WalletService.inventoryBalances(player),
                    WalletService.walletBalances(player),
                    CoinExchangeService.activeRates(),
                    ModConfigManager.general().automaticCoinConversion
            );
            quote.payable = plan.payable;
            quote.reason = plan.failureReason;
            quote.inventoryDebits.putAll(plan.inventoryDebits);
            quote.walletDebits.putAll(plan.walletDebits);
            quote.inventoryChange.putAll(plan.inventoryChange);
            quote.walletChange.putAll(plan.walletChange);
            quote.conversions = plan.conversions;
            if (plan.payable) {
                // Uses a copy of the stored wallet so the quote never changes balances.
                WalletData wallet = WalletStore.get().copy();
                try {
                    if (!applyWalletPayment(wallet, player.getUUID(), plan)) {
                        quote.payable = false;
                        quote.reason = "insufficient_funds";
                    } else if (!canFitAfterPayment(player, lines, plan)) {
                        quote.payable = false;
                        quote.reason = "inventory_full";
                    }
                } catch (ArithmeticException | IllegalArgumentException exception) {
                    quote.payable = false;
                    quote.reason = "wallet_limit";
                }
            }
        } catch (ArithmeticException exception) {
            quote.payable = false;
            quote.reason = "currency_value_overflow";
        }
        return quote;
    }

    /**
     * Applies debits, then credits change, to the given wallet. It returns false at the first
     * debit the wallet refuses, leaving earlier debits applied, so callers pass a copy. Exceptions
     * from debit or credit propagate to the caller.
     */
    static boolean applyWalletPayment(
            WalletData wallet, UUID playerId, CoinPaymentPlanner.PaymentPlan payment) {
        for (Map.Entry<String, Long> debit : payment.walletDebits.entrySet()) {
            if (!wallet.debit(playerId, debit.getKey(), debit.getValue())) return false;
        }
        for (Map.Entry<String, Long> change : payment.walletChange.entrySet()) {
            wallet.credit(playerId, change.getKey(), change.getValue());
        }
        return true;
    }

    /**
     * MIXED when coins came from both inventory and wallet, WALLET when only from the wallet, and
     * INVENTORY otherwise, including a plan with no debits at all.
     */
    private static ShopData.PaymentDestination paymentDestination(
            CoinPaymentPlanner.PaymentPlan payment) {
        boolean inventory = !payment.inventoryDebits.isEmpty();
        boolean wallet = !payment.walletDebits.isEmpty();
        if (inventory && wallet) return ShopData.PaymentDestination.MIXED;
        return wallet ? ShopData.PaymentDestination.WALLET
                : ShopData.PaymentDestination.INVENTORY;
    }

    /**
     * Writes a failed PURCHASE record with the lines resolved so far, saves it, and returns the
     * failure code. The save result is not checked and revision is not incremented.
     */
    private static OperationResult rejected(
            ServerPlayer player, ShopData current, List<ResolvedLine> lines,
            Map<String, Long> totals, String reason) {
        ShopData candidate = current.copy();
        candidate.history.add(createRecord(
                player, lines, totals, false, reason,
                ShopData.TransactionType.PURCHASE, ShopData.PaymentDestination.INVENTORY));
        trimHistory(candidate);
        ShopStore.save(candidate);
        return OperationResult.failure(reason);
    }

    /**
     * Builds one history record with a random transaction id and a millisecond timestamp; totals
     * are copied, and each resolved line becomes a PurchaseLine with its unit price and line
     * total.
     */
    private static ShopData.PurchaseRecord createRecord(
            ServerPlayer player, List<ResolvedLine> lines, Map<String, Long> totals,
            boolean success, String reason, ShopData.TransactionType type,
            ShopData.PaymentDestination destination) {
        ShopData.PurchaseRecord record = new ShopData.PurchaseRecord();
        record.transactionId = UUID.randomUUID().toString();
        record.timestamp = System.currentTimeMillis();
        record.playerUuid = player.getUUID().toString();
        record.playerName = player.getScoreboardName();
        record.success = success;
        record.reason = reason;
        record.type = type;
        record.paymentDestination = destination;
        record.totals = new LinkedHashMap<>(totals);
        for (ResolvedLine resolved : lines) {
            ShopData.PurchaseLine line = new ShopData.PurchaseLine();
            line.productId = resolved.product.id;
            line.productName = resolved.product.name;
            line.itemId = resolved.product.itemId;
            line.quantity = resolved.quantity;
            line.itemCount = resolved.product.itemCount;
            line.currencyId = resolved.product.currencyId;
            line.unitPrice = resolved.unitPrice;
            line.lineTotal = resolved.lineTotal;
            record.lines.add(line);
        }
        return record;
    }

    /**
     * Drops the oldest records from the front until the list is no longer than
     * ShopData.MAX_HISTORY.
     */
    private static void trimHistory(ShopData data) {
        while (data.history.size() > ShopData.MAX_HISTORY) data.history.removeFirst();
    }

    /**
     * Creates an empty cart on first access, so every caller receives a live map stored in CARTS.
     */
    private static LinkedHashMap<String, Integer> cart(ServerPlayer player) {
        return CARTS.computeIfAbsent(player.getUUID(), ignored -> new LinkedHashMap<>());
    }

    /**
     * Returns null for an id that does not parse or is not registered, rather than asking the
     * registry for a value under an unknown id.
     */
    private static Item resolveItem(String idValue) {
        Identifier id = Identifier.tryParse(idValue);
        return id == null || !BuiltInRegistries.ITEM.containsKey(id)
                ? null : BuiltInRegistries.ITEM.getValue(id);
    }

    /**
     * A blank itemData means a plain one-item stack. Otherwise the stored data is decoded and must
     * be of the expected item, and null is returned when decoding yields nothing.
     */
    private static ItemStack resolveProductStack(ServerPlayer player, ShopData.Product product) {
        Item expected = resolveItem(product.itemId);
        if (expected == null) return null;
        if (product.itemData == null || product.itemData.isBlank()) return new ItemStack(expected);
        return ShopItemStacks.decodeExpected(player.registryAccess(), product.itemData, expected)
                .orElse(null);
    }

    /**
     * Decides which item data a saved product carries. Blank data is stored as an empty string;
     * data identical to the previous save for the same item id is kept. Any other data is replaced
     * with an encoding of the player's main-hand item, which must have the product's item id and
     * encode within MAX_ITEM_DATA UTF-8 bytes.
     */
    private static boolean makeItemDataAuthoritative(
            ServerPlayer player, ShopData.Product product, ShopData.Product previous) {
        if (product.itemData == null || product.itemData.isBlank()) {
            product.itemData = "";
            return true;
        }
        if (previous != null && product.itemId.equals(previous.itemId)
                && product.itemData.equals(previous.itemData)) return true;
        ItemStack held = player.getMainHandItem();
        Identifier heldId = held.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(held.getItem());
        if (heldId == null || !heldId.toString().equals(product.itemId)) return false;
        try {
            String encoded = ShopItemStacks.encode(player.registryAccess(), held);
            if (encoded.isBlank() || encoded.getBytes(StandardCharsets.UTF_8).length
                    > ShopData.MAX_ITEM_DATA) return false;
            product.itemData = encoded;
            return true;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Builds one delivery stack per line holding the full item count, which may exceed a stack's
     * max size; the overload below splits it.
     */
    private static boolean canFitAfterPayment(
            ServerPlayer player, List<ResolvedLine> lines,
            CoinPaymentPlanner.PaymentPlan payment) {
        List<ItemStack> deliveries = lines.stream().map(line -> line.template.copyWithCount(
                Math.multiplyExact(line.product.itemCount, line.quantity))).toList();
        return canFitAfterPayment(player.getInventory().getNonEquipmentItems(),
                payment, deliveries, ShopService::resolveItem);
    }

    /**
     * Simulates payment and delivery on copies of the given stacks: debited coins are removed
     * first to free slots, then change coins and deliveries are added in stack-sized pieces. It
     * returns false at the first piece that does not fit.
     */
    static boolean canFitAfterPayment(
            List<ItemStack> inventory, CoinPaymentPlanner.PaymentPlan payment,
            List<ItemStack> deliveries, Function<String, Item> currencies) {
        List<ItemStack> simulated = copyStacks(inventory);
        for (Map.Entry<String, Long> debit : payment.inventoryDebits.entrySet()) {
            Item currency = currencies.apply(debit.getKey());
            removeFromStacks(simulated, currency, debit.getValue());
        }
        for (Map.Entry<String, Long> change : payment.inventoryChange.entrySet()) {
            Item currency = currencies.apply(change.getKey());
            long remaining = change.getValue();
            while (remaining > 0L) {
                // Change coins are split by the item's default max stack size before being added.
                int amount = (int) Math.min(remaining, currency.getDefaultMaxStackSize());
                if (!simulateAdd(simulated, new ItemStack(currency, amount))) return false;
                remaining -= amount;
            }
        }
        for (ItemStack delivery : deliveries) {
            int remaining = delivery.getCount();
            while (remaining > 0) {
                int amount = Math.min(remaining, delivery.getMaxStackSize());
                if (!simulateAdd(simulated, delivery.copyWithCount(amount))) return false;
                remaining -= amount;
            }
        }
        return true;
    }

    /**
     * Tops up matching partial stacks first, then puts the remainder into the first empty slot. It
     * mutates both the list and incoming and assumes incoming is no larger than one stack, which
     * every caller ensures by splitting.
     */
    private static boolean simulateAdd(List<ItemStack> inventory, ItemStack incoming) {
        for (ItemStack existing : inventory) {
            if (ItemStack.isSameItemSameComponents(existing, incoming)
                    && existing.getCount() < existing.getMaxStackSize()) {
                int moved = Math.min(incoming.getCount(), existing.getMaxStackSize() - existing.getCount());
                existing.grow(moved);
                incoming.shrink(moved);
                if (incoming.isEmpty()) return true;
            }
        }
        for (int index = 0; index < inventory.size(); index++) {
            if (inventory.get(index).isEmpty()) {
                inventory.set(index, incoming.copy());
                incoming.setCount(0);
                return true;
            }
        }
        return incoming.isEmpty();
    }

    /**
     * Checks that sale proceeds paid as coins would fit in the non-equipment slots; an
     * unresolvable currency counts as not fitting.
     */
    private static boolean canFitCurrencyPayments(ServerPlayer player, Map<String, Long> totals) {
        List<ItemStack> simulated = copyStacks(player.getInventory().getNonEquipmentItems());
        for (Map.Entry<String, Long> total : totals.entrySet()) {
            Item currency = resolveItem(total.getKey());
            if (currency == null) return false;
            long remaining = total.getValue();
            while (remaining > 0L) {
                int amount = (int) Math.min(remaining, currency.getDefaultMaxStackSize());
                if (!simulateAdd(simulated, new ItemStack(currency, amount))) return false;
                remaining -= amount;
            }
        }
        return true;
    }

    /**
     * Adds coins to the real inventory in stack-sized pieces. It can return false after some
     * pieces were already added, so callers restore an inventory backup on failure.
     */
    private static boolean addCurrencyPayments(ServerPlayer player, Map<String, Long> totals) {
        for (Map.Entry<String, Long> total : totals.entrySet()) {
            Item currency = resolveItem(total.getKey());
            if (currency == null) return false;
            long remaining = total.getValue();
            while (remaining > 0L) {
                int amount = (int) Math.min(remaining, currency.getDefaultMaxStackSize());
                ItemStack stack = new ItemStack(currency, amount);
                if (!player.getInventory().add(stack) || !stack.isEmpty()) return false;
                remaining -= amount;
            }
        }
        return true;
    }

    /**
     * Copies every slot so restoreContainer can put the container back exactly.
     */
    private static List<ItemStack> copyContainer(Container container) {
        List<ItemStack> copy = new ArrayList<>(container.getContainerSize());
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            copy.add(container.getItem(slot).copy());
        }
        return copy;
    }

    /**
     * Writes copies back so the backup list itself is never placed into the container and can be
     * reused.
     */
    private static void restoreContainer(Container container, List<ItemStack> backup) {
        for (int slot = 0; slot < backup.size(); slot++) {
            container.setItem(slot, backup.get(slot).copy());
        }
        container.setChanged();
    }

    /**
     * Removes up to amount of the item from the stacks in order and returns what could not be
     * removed. Example: stacks of 10 and 5 with amount 12 leave 0 and 3 and return 0.
     */
    static long removeFromStacks(List<ItemStack> stacks, Item item, long amount) {
        long remaining = amount;
        for (ItemStack stack : stacks) {
            if (remaining == 0L) break;
            if (!stack.is(item)) continue;
            int removed = (int) Math.min(remaining, stack.getCount());
            stack.shrink(removed);
            remaining -= removed;
        }
        return remaining;
    }

    /**
     * Copies each stack with ItemStack::copy through MutableListCopies, so simulations never
     * change real stacks.
     */
    static List<ItemStack> copyStacks(List<ItemStack> stacks) {
        return MutableListCopies.copy(stacks, ItemStack::copy);
    }

    /**
     * Snapshots every slot exposed by inventoryView, which covers all getContainerSize slots of
     * the inventory.
     */
    private static List<ItemStack> copyInventory(Inventory inventory) {
        return MutableListCopies.copy(inventoryView(inventory), ItemStack::copy);
    }

    /**
     * Returns -1 when the id is absent, which the move methods turn into order_limit.
     */
    private static int indexOfCategory(List<ShopData.Category> categories, String id) {
        for (int index = 0; index < categories.size(); index++)
            if (categories.get(index).id.equals(id)) return index;
        return -1;
    }

    private static int indexOfProduct(List<ShopData.Product> products, String id) {
        for (int index = 0; index < products.size(); index++)
            if (products.get(index).id.equals(id)) return index;
        return -1;
    }

    /**
     * Renumbers the categories of data to 10, 20, 30 and so on as a side effect and returns the
     * next free value after the last one.
     */
    private static int appendCategoryOrder(ShopData data) {
        List<ShopData.Category> ordered = new ArrayList<>(data.categories);
        ordered.sort(Comparator.comparingInt(value -> value.sortOrder));
        for (int index = 0; index < ordered.size(); index++)
            ordered.get(index).sortOrder = (index + 1) * 10;
        return (ordered.size() + 1) * 10;
    }

    /**
     * Same as appendCategoryOrder, limited to the products of one category.
     */
    private static int appendProductOrder(ShopData data, String categoryId) {
        List<ShopData.Product> ordered = data.products.stream()
                .filter(value -> value.categoryId.equals(categoryId))
                .sorted(Comparator.comparingInt(value -> value.sortOrder))
                .collect(Collectors.toCollection(ArrayList::new));
        for (int index = 0; index < ordered.size(); index++)
            ordered.get(index).sortOrder = (index + 1) * 10;
        return (ordered.size() + 1) * 10;
    }

    /**
     * Writes the backup back slot by slot, then marks the inventory changed and pushes the open
     * menu's contents to the client.
     */
    private static void restoreInventory(ServerPlayer player, List<ItemStack> backup) {
        Inventory inventory = player.getInventory();
        MutableListCopies.restore(inventoryView(inventory), backup, ItemStack::copy);
        inventory.setChanged();
        player.containerMenu.broadcastChanges();
    }

    /**
     * A fixed-size List view over the inventory whose get and set go straight to the inventory
     * slots; add and remove are not supported.
     */
    private static List<ItemStack> inventoryView(Inventory inventory) {
        return new AbstractList<>() {
            @Override public ItemStack get(int index) { return inventory.getItem(index); }
            @Override public ItemStack set(int index, ItemStack value) {
                ItemStack previous = inventory.getItem(index);
                inventory.setItem(index, value);
                return previous;
            }
            @Override public int size() { return inventory.getContainerSize(); }
        };
    }

    /**
     * One validated cart or sale line: template is the product's resolved stack, and unitPrice is
     * the buy price for purchases or the selling price for sales.
     */
    private record ResolvedLine(
            ShopData.Product product, ItemStack template, Item currency,
            int quantity, int unitPrice, long lineTotal) {}

    /**
     * Groups the offered items of one product across container slots; offered is the summed item
     * count, not bundles.
     */
    private static final class MatchedSale {
        private final ShopData.Product product;
        private final ItemStack template;
        private int offered;

        private MatchedSale(ShopData.Product product, ItemStack template) {
            this.product = product;
            this.template = template;
        }
    }

    /**
     * Outcome of every public operation; code is a fixed key such as cart_updated or
     * persistence_error.
     */
    public record OperationResult(boolean success, String code) {
        public static OperationResult success(String code) { return new OperationResult(true, code); }
        public static OperationResult failure(String code) { return new OperationResult(false, code); }
    }

    /**
     * Payment preview sent in the snapshot, filled by paymentQuote from the planner's result and
     * the dry-run checks.
     */
    public static final class PaymentQuote {
        public boolean payable = true;
        public String reason = "";
        public Map<String, Long> inventoryDebits = new LinkedHashMap<>();
        public Map<String, Long> walletDebits = new LinkedHashMap<>();
        public Map<String, Long> inventoryChange = new LinkedHashMap<>();
        public Map<String, Long> walletChange = new LinkedHashMap<>();
        public List<CoinPaymentPlanner.Conversion> conversions = List.of();
    }

    /**
     * Gson-serialized view returned by snapshot; history stays an empty list unless administration
     * history was requested.
     */
    public static final class ShopSnapshot {
        public long revision;
        public boolean enabled;
        public String shopName;
        public boolean administrator;
        public boolean administrationMode;
        public List<ShopData.Category> categories = List.of();
        public List<ShopData.Product> products = List.of();
        public Map<String, Integer> cart = new LinkedHashMap<>();
        public Map<String, Long> balances = new LinkedHashMap<>();
        public Map<String, Long> inventoryBalances = new LinkedHashMap<>();
        public Map<String, Long> walletBalances = new LinkedHashMap<>();
        public PaymentQuote paymentQuote = new PaymentQuote();
        public int historyPage;
        public int historyPages = 1;
        public List<ShopData.PurchaseRecord> history = List.of();
    }
}
