/*
 * Holds a shop catalogue of categories and products plus a purchase and sale history, and turns
 * arbitrary input into a checked copy. validate builds a fresh ShopData field by field and throws
 * IllegalArgumentException on the first bad value, so a caller either gets a fully checked result
 * or an exception; the input object is only read, never modified. Categories are checked before
 * products because each product must name a category id from the same input. copy makes a deep
 * copy of the lists and nested records so two instances can be changed independently, and product
 * looks up a product by exact id.
 */
package net.teldania.avecoins.shop;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.teldania.avecoins.config.CraftingConfig;

public final class ShopData {
    /**
     * Written into every validated result whatever the input carried.
     */
    public static final int SCHEMA_VERSION = 3;
    /**
     * Too many categories or products rejects the whole input, whereas history longer than
     * MAX_HISTORY is trimmed instead.
     */
    public static final int MAX_CATEGORIES = 64;
    public static final int MAX_PRODUCTS = 512;
    public static final int MAX_HISTORY = 1000;
    /**
     * Per-product limit in UTF-8 bytes of itemData; ShopItemStacks.decode applies the same limit
     * before parsing.
     */
    public static final int MAX_ITEM_DATA = 32768;
    /**
     * Catalogue-wide byte budget, equal to four products at the per-item maximum.
     */
    public static final int MAX_TOTAL_ITEM_DATA = 131072;
    /**
     * Ids after trimming and lowercasing: 1 to 48 characters of lowercase letters, digits,
     * underscore and hyphen.
     */
    private static final Pattern STABLE_ID = Pattern.compile("[a-z0-9_-]{1,48}");
    /**
     * Namespace and path joined by one colon, e.g. minecraft:chest; only the path part may contain
     * slashes.
     */
    private static final Pattern RESOURCE_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");

    public int schemaVersion = SCHEMA_VERSION;
    public long revision = 0L;
    public List<Category> categories = new ArrayList<>();
    public List<Product> products = new ArrayList<>();
    public List<PurchaseRecord> history = new ArrayList<>();

    public static ShopData defaults() { return new ShopData(); }

    /**
     * The input must be non-null, since its revision is read straight away.
     */
    public static ShopData validate(ShopData input) {
        ShopData output = new ShopData();
        output.schemaVersion = SCHEMA_VERSION;
        // A negative revision is clamped to 0 rather than rejected.
        output.revision = Math.max(0L, input.revision);
        // A null list fails this check as well.
        if (input.categories == null || input.categories.size() > MAX_CATEGORIES) {
            throw new IllegalArgumentException("Too many shop categories");
        }
        if (input.products == null || input.products.size() > MAX_PRODUCTS) {
            throw new IllegalArgumentException("Too many shop products");
        }

        // Filled completely before any product is read, so a product may only refer to a category
        // listed in the same input.
        Set<String> categoryIds = new LinkedHashSet<>();
        for (Category source : input.categories) {
            if (source == null) throw new IllegalArgumentException("Shop categories cannot be null");
            Category category = new Category();
            category.id = stableId(source.id, "category");
            // Duplicates are found after normalisation, so Tools and " tools " collide.
            if (!categoryIds.add(category.id)) throw new IllegalArgumentException("Duplicate category: " + category.id);
            // A null name falls back to the id; an empty string is kept as it is.
            category.name = bounded(source.name, category.id, 48);
            category.description = bounded(source.description, "", 160);
            category.iconItem = itemId(source.iconItem, "minecraft:chest");
            category.sortOrder = boundedInt(source.sortOrder, 0, 10_000, "category order");
            output.categories.add(category);
        }

        Set<String> productIds = new LinkedHashSet<>();
        // Keys are itemId, a NUL character and itemData, so two sellable products clash only when
        // both parts are equal.
        Set<String> sellFingerprints = new LinkedHashSet<>();
        int totalItemData = 0;
        for (Product source : input.products) {
            if (source == null) throw new IllegalArgumentException("Shop products cannot be null");
            Product product = new Product();
            product.id = stableId(source.id, "product");
            if (!productIds.add(product.id)) throw new IllegalArgumentException("Duplicate product: " + product.id);
            product.categoryId = stableId(source.categoryId, "category");
            if (!categoryIds.contains(product.categoryId)) throw new IllegalArgumentException("Unknown product category: " + product.categoryId);
            product.name = bounded(source.name, product.id, 64);
            product.itemId = itemId(source.itemId, null);
            // The character count checked here does not bound the UTF-8 size: 20,000 two-byte
            // characters pass this call but give 40,000 bytes and fail the next check.
            product.itemData = bounded(source.itemData, "", MAX_ITEM_DATA);
            int itemDataBytes = product.itemData.getBytes(StandardCharsets.UTF_8).length;
            if (itemDataBytes > MAX_ITEM_DATA) throw new IllegalArgumentException("Product item data exceeds the per-item limit");
            // addExact throws ArithmeticException instead of wrapping; the running total is
            // checked after each product, so the product that crosses the budget is the one that
            // fails.
            totalItemData = Math.addExact(totalItemData, itemDataBytes);
            if (totalItemData > MAX_TOTAL_ITEM_DATA) throw new IllegalArgumentException("Shop item data exceeds the catalogue limit");
            product.itemCount = boundedInt(source.itemCount, 1, 64, "product item count");
            // Null or blank falls back to the copper coin id, and the result must still be one of
            // the managed currencies.
            product.currencyId = itemId(source.currencyId, "avecoins:coppercoin");
            if (!CraftingConfig.MANAGED_RESULTS.contains(product.currencyId)) {
                throw new IllegalArgumentException("Unsupported shop currency: " + product.currencyId);
            }
            product.price = boundedInt(source.price, 1, 1_000_000_000, "product price");
            // Null means no discount; a set value must lie between 1 and price minus 1, e.g. price
            // 100 accepts 1 to 99.
            product.discountPrice = source.discountPrice;
            if (product.discountPrice != null && (product.discountPrice < 1 || product.discountPrice >= product.price)) {
                throw new IllegalArgumentException("Discount price must be lower than the normal price");
            }
            // Accepted range is -1 to 1,000,000,000; -1 is also the Product default.
            if (source.stock < -1 || source.stock > 1_000_000_000) throw new IllegalArgumentException("Product stock is out of range");
            product.stock = source.stock;
            product.enabled = source.enabled;
            product.sellEnabled = source.sellEnabled;
            // Dropped when selling is disabled, so a selling price never survives validation on a
            // product that cannot be sold.
            product.sellingPrice = product.sellEnabled ? source.sellingPrice : null;
            // Checked against effectivePrice, so a discount tightens the cap: price 100 with
            // discount 80 rejects a selling price of 90 but accepts 80.
            if (product.sellingPrice != null && (product.sellingPrice < 1
                    || product.sellingPrice > product.effectivePrice())) {
                throw new IllegalArgumentException("Selling price must not exceed the buying price");
            }
            // Only one sellable product may match a given item id and item data.
            if (product.sellEnabled && !sellFingerprints.add(product.itemId + '\0' + product.itemData)) {
                throw new IllegalArgumentException("Duplicate sellable product item: " + product.itemId);
            }
            product.sortOrder = boundedInt(source.sortOrder, 0, 10_000, "product order");
            output.products.add(product);
        }

        // A null history is accepted and yields an empty one.
        if (input.history != null) {
            // Keep only the most recent MAX_HISTORY records.
            int start = Math.max(0, input.history.size() - MAX_HISTORY);
            // E.g. 1,500 records give start 500, keeping indexes 500 to 1,499; null entries are
            // dropped after trimming, so fewer than MAX_HISTORY may remain.
            for (int index = start; index < input.history.size(); index++) {
                PurchaseRecord record = input.history.get(index);
                if (record != null) output.history.add(validateRecord(record));
            }
        }
        return output;
    }

    /**
     * The three lists and every nested record, line, conversion and map are new objects, while
     * strings and boxed numbers are shared because they are immutable. No validation is done.
     */
    public ShopData copy() {
        ShopData copy = new ShopData();
        copy.schemaVersion = schemaVersion;
        copy.revision = revision;
        categories.forEach(value -> copy.categories.add(copyCategory(value)));
        products.forEach(value -> copy.products.add(copyProduct(value)));
        history.forEach(value -> copy.history.add(copyRecord(value)));
        return copy;
    }

    /**
     * Exact, case-sensitive match; returns the first product with that id, or null when none has
     * it.
     */
    public Product product(String id) {
        return products.stream().filter(product -> product.id.equals(id)).findFirst().orElse(null);
    }

    /**
     * Unlike categories and products, missing text fields here fall back to placeholders such as
     * unknown instead of failing, but out-of-range numbers, negative amounts and unmanaged
     * currencies still throw.
     */
    private static PurchaseRecord validateRecord(PurchaseRecord source) {
        PurchaseRecord output = new PurchaseRecord();
        output.transactionId = bounded(source.transactionId, "unknown", 64);
        output.timestamp = Math.max(0L, source.timestamp);
        output.playerUuid = bounded(source.playerUuid, "unknown", 64);
        output.playerName = bounded(source.playerName, "unknown", 32);
        output.success = source.success;
        output.reason = bounded(source.reason, "", 160);
        output.type = source.type == null ? TransactionType.PURCHASE : source.type;
        output.paymentDestination = source.paymentDestination == null ? PaymentDestination.INVENTORY : source.paymentDestination;
        output.lines = new ArrayList<>();
        if (source.lines != null) {
            // Only the first 64 entries are read; null entries count toward that limit and are
            // then skipped.
            for (PurchaseLine sourceLine : source.lines.stream().limit(64).toList()) {
                if (sourceLine == null) continue;
                PurchaseLine line = new PurchaseLine();
                line.productId = bounded(sourceLine.productId, "unknown", 48);
                line.productName = bounded(sourceLine.productName, "unknown", 64);
                // A null or blank item id becomes minecraft:air rather than failing.
                line.itemId = itemId(sourceLine.itemId, "minecraft:air");
                // Quantity may be 0 here, while item count must still be at least 1.
                line.quantity = boundedInt(sourceLine.quantity, 0, 4_096, "history quantity");
                line.itemCount = boundedInt(sourceLine.itemCount, 1, 64, "history item count");
                line.currencyId = itemId(sourceLine.currencyId, "avecoins:coppercoin");
                line.unitPrice = boundedInt(sourceLine.unitPrice, 0, 1_000_000_000, "history unit price");
                // Only the sign of lineTotal is checked.
                if (sourceLine.lineTotal < 0L) {
                    throw new IllegalArgumentException("History total cannot be negative");
                }
                line.lineTotal = sourceLine.lineTotal;
                output.lines.add(line);
            }
        }
        // Zero totals are kept here, whereas validateCurrencyAmounts omits them.
        output.totals = new LinkedHashMap<>();
        if (source.totals != null) {
            for (Map.Entry<String, Long> total : source.totals.entrySet()) {
                String currency = itemId(total.getKey(), null);
                if (!CraftingConfig.MANAGED_RESULTS.contains(currency)
                        || total.getValue() == null || total.getValue() < 0L) {
                    throw new IllegalArgumentException("Invalid history currency total");
                }
                output.totals.put(currency, total.getValue());
            }
        }
        output.inventoryDebits = validateCurrencyAmounts(source.inventoryDebits, "inventory debit");
        output.walletDebits = validateCurrencyAmounts(source.walletDebits, "wallet debit");
        output.inventoryChange = validateCurrencyAmounts(source.inventoryChange, "inventory change");
        output.walletChange = validateCurrencyAmounts(source.walletChange, "wallet change");
        output.conversions = new ArrayList<>();
        if (source.conversions != null) {
            for (ConversionRecord sourceConversion : source.conversions.stream().limit(64).toList()) {
                if (sourceConversion == null) continue;
                ConversionRecord conversion = new ConversionRecord();
                // Both sides must be in CraftingConfig.COINS, not the MANAGED_RESULTS set used for
                // totals and debits.
                conversion.sourceCurrency = coinId(sourceConversion.sourceCurrency);
                conversion.targetCurrency = coinId(sourceConversion.targetCurrency);
                if (sourceConversion.sourceAmount < 0L || sourceConversion.targetAmount < 0L) {
                    throw new IllegalArgumentException("History conversion amounts cannot be negative");
                }
                conversion.sourceAmount = sourceConversion.sourceAmount;
                conversion.targetAmount = sourceConversion.targetAmount;
                // Null falls back to INVENTORY; the comparison below is case-sensitive after
                // trimming, so wallet in lowercase is rejected.
                conversion.location = bounded(sourceConversion.location, "INVENTORY", 16);
                if (!conversion.location.equals("INVENTORY") && !conversion.location.equals("WALLET")) {
                    throw new IllegalArgumentException("Invalid history conversion location");
                }
                output.conversions.add(conversion);
            }
        }
        return output;
    }

    /**
     * Returns a new map of positive amounts only: a null source gives an empty map, zero amounts
     * are left out, and a null or negative amount or an unmanaged currency throws with the label
     * in the message.
     */
    private static Map<String, Long> validateCurrencyAmounts(Map<String, Long> source, String label) {
        Map<String, Long> output = new LinkedHashMap<>();
        if (source == null) return output;
        for (Map.Entry<String, Long> entry : source.entrySet()) {
            String currency = itemId(entry.getKey(), null);
            if (!CraftingConfig.MANAGED_RESULTS.contains(currency)
                    || entry.getValue() == null || entry.getValue() < 0L) {
                throw new IllegalArgumentException("Invalid history " + label);
            }
            if (entry.getValue() > 0L) output.put(currency, entry.getValue());
        }
        return output;
    }

    /**
     * Null or blank input has no fallback and always throws.
     */
    private static String coinId(String value) {
        String currency = itemId(value, null);
        if (!CraftingConfig.COINS.contains(currency)) {
            throw new IllegalArgumentException("Invalid coin conversion currency");
        }
        return currency;
    }

    private static Category copyCategory(Category source) {
        Category copy = new Category();
        copy.id = source.id; copy.name = source.name; copy.description = source.description;
        copy.iconItem = source.iconItem; copy.sortOrder = source.sortOrder;
        return copy;
    }

    private static Product copyProduct(Product source) {
        Product copy = new Product();
        copy.id = source.id; copy.categoryId = source.categoryId; copy.name = source.name;
        copy.itemId = source.itemId; copy.itemData = source.itemData; copy.itemCount = source.itemCount;
        copy.currencyId = source.currencyId; copy.price = source.price;
        copy.discountPrice = source.discountPrice; copy.stock = source.stock;
        copy.enabled = source.enabled; copy.sellEnabled = source.sellEnabled;
        copy.sellingPrice = source.sellingPrice; copy.sortOrder = source.sortOrder;
        return copy;
    }

    /**
     * Expects non-null maps and lists in source, which validateRecord always supplies.
     */
    private static PurchaseRecord copyRecord(PurchaseRecord source) {
        PurchaseRecord copy = new PurchaseRecord();
        copy.transactionId = source.transactionId; copy.timestamp = source.timestamp;
        copy.playerUuid = source.playerUuid; copy.playerName = source.playerName;
        copy.success = source.success; copy.reason = source.reason;
        copy.type = source.type; copy.paymentDestination = source.paymentDestination;
        copy.totals = new LinkedHashMap<>(source.totals);
        copy.inventoryDebits = new LinkedHashMap<>(source.inventoryDebits);
        copy.walletDebits = new LinkedHashMap<>(source.walletDebits);
        copy.inventoryChange = new LinkedHashMap<>(source.inventoryChange);
        copy.walletChange = new LinkedHashMap<>(source.walletChange);
        source.conversions.forEach(value -> copy.conversions.add(copyConversion(value)));
        source.lines.forEach(value -> copy.lines.add(copyLine(value)));
        return copy;
    }

    private static ConversionRecord copyConversion(ConversionRecord source) {
        ConversionRecord copy = new ConversionRecord();
        copy.sourceCurrency = source.sourceCurrency;
        copy.targetCurrency = source.targetCurrency;
        copy.sourceAmount = source.sourceAmount;
        copy.targetAmount = source.targetAmount;
        copy.location = source.location;
        return copy;
    }

    private static PurchaseLine copyLine(PurchaseLine source) {
        PurchaseLine copy = new PurchaseLine();
        copy.productId = source.productId; copy.productName = source.productName;
        copy.itemId = source.itemId; copy.quantity = source.quantity; copy.itemCount = source.itemCount;
        copy.currencyId = source.currencyId; copy.unitPrice = source.unitPrice; copy.lineTotal = source.lineTotal;
        return copy;
    }

    /**
     * Null becomes the empty string, which the pattern rejects, so an id is always required; e.g.
     * " Tools " normalises to tools.
     */
    private static String stableId(String value, String label) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!STABLE_ID.matcher(normalized).matches()) {
            throw new IllegalArgumentException("Invalid " + label + " id: " + normalized);
        }
        return normalized;
    }

    /**
     * Null or blank input takes the fallback, and a null fallback makes the value mandatory. Input
     * is trimmed but not lowercased, so an id with capitals fails the pattern.
     */
    private static String itemId(String value, String fallback) {
        String normalized = value == null || value.isBlank() ? fallback : value.trim();
        if (normalized == null || normalized.length() > 128 || !RESOURCE_ID.matcher(normalized).matches()) {
            throw new IllegalArgumentException("Invalid item id: " + normalized);
        }
        return normalized;
    }

    /**
     * Only null takes the fallback; an empty or all-whitespace value trims to the empty string and
     * is kept. The limit counts UTF-16 chars after trimming.
     */
    private static String bounded(String value, String fallback, int max) {
        String normalized = value == null ? fallback : value.trim();
        if (normalized == null || normalized.length() > max) {
            throw new IllegalArgumentException("Text exceeds maximum length " + max);
        }
        return normalized;
    }

    /**
     * Inclusive range check; returns the value unchanged.
     */
    private static int boundedInt(int value, int min, int max, String label) {
        if (value < min || value > max) throw new IllegalArgumentException(label + " is out of range");
        return value;
    }

    public enum TransactionType { PURCHASE, SALE }

    public enum PaymentDestination { INVENTORY, WALLET, MIXED }

    public static final class Category {
        public String id = ""; public String name = ""; public String description = "";
        public String iconItem = "minecraft:chest"; public int sortOrder = 0;
    }

    public static final class Product {
        public String id = ""; public String categoryId = ""; public String name = "";
        public String itemId = "minecraft:stone"; public String itemData = "";
        public int itemCount = 1; public String currencyId = "avecoins:coppercoin";
        public int price = 1; public Integer discountPrice = null; public int stock = -1;
        public boolean enabled = true; public boolean sellEnabled = false;
        public Integer sellingPrice = null; public int sortOrder = 0;

        /**
         * The price a buyer pays: the discount when set, otherwise the normal price.
         */
        public int effectivePrice() { return discountPrice == null ? price : discountPrice; }

        /**
         * Falls back to the buying price when no selling price is set.
         */
        public int effectiveSellingPrice() {
            return sellingPrice == null ? effectivePrice() : sellingPrice;
        }
    }

    public static final class PurchaseRecord {
        public String transactionId = ""; public long timestamp = 0L;
        public String playerUuid = ""; public String playerName = "";
        public boolean success = false; public String reason = "";
        public TransactionType type = TransactionType.PURCHASE;
        public PaymentDestination paymentDestination = PaymentDestination.INVENTORY;
        public List<PurchaseLine> lines = new ArrayList<>(); public Map<String, Long> totals = new LinkedHashMap<>();
        public Map<String, Long> inventoryDebits = new LinkedHashMap<>();
        public Map<String, Long> walletDebits = new LinkedHashMap<>();
        public Map<String, Long> inventoryChange = new LinkedHashMap<>();
        public Map<String, Long> walletChange = new LinkedHashMap<>();
        public List<ConversionRecord> conversions = new ArrayList<>();
    }

    public static final class ConversionRecord {
        public String sourceCurrency = ""; public String targetCurrency = "";
        public long sourceAmount = 0L; public long targetAmount = 0L;
        public String location = "INVENTORY";
    }

    public static final class PurchaseLine {
        public String productId = ""; public String productName = ""; public String itemId = "";
        public int quantity = 0; public int itemCount = 1; public String currencyId = "";
        public int unitPrice = 0; public long lineTotal = 0L;
    }
}
