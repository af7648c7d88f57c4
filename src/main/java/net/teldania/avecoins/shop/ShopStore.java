/*
 * Keeps the shop configuration as three JSON files for categories, products and purchase history,
 * all stamped with one shared revision, plus an in-memory combined ShopData that get returns.
 * Every write is journaled. The whole validated ShopData goes to a transaction file first, then to
 * each part file, and the journal is deleted only after all three part writes succeed. If a run
 * stops partway, the next initialize, save or reload replays the journal through
 * recoverPendingTransaction. initialize migrates a single legacy shop.json when no part file
 * exists yet, then recovers and loads. All public methods synchronize on the class.
 */
package net.teldania.avecoins.shop;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.teldania.avecoins.AvecoinsMod;
import net.teldania.avecoins.config.AtomicJsonStore;

public final class ShopStore {
    /**
     * In-memory snapshot returned by get. It holds defaults until initialize or reload combines
     * the files. save replaces it as soon as the journal is written, even if a part-file write
     * then fails.
     */
    private static ShopData current = ShopData.defaults();

    /**
     * Nested holder class, so the config-dir paths and stores are resolved on first use of a
     * Production member rather than when ShopStore loads.
     */
    private static final class Production {
        private static final Path ROOT = FabricLoader.getInstance()
                .getConfigDir().resolve("avecoins").toAbsolutePath().normalize();
        private static final Path SHOP_DIRECTORY = ROOT.resolve("shop");
        private static final Path LEGACY_FILE = ROOT.resolve("shop.json");
        /**
         * The transaction file lives inside the shop directory, and its existence marks a save
         * whose part files may not all be written.
         */
        private static final Path TRANSACTION_FILE = SHOP_DIRECTORY.resolve(".transaction.json");
        /**
         * Each store pairs one file with its type, a default factory and a validator; the
         * validators below rebuild their input rather than mutate it.
         */
        private static final AtomicJsonStore<CategoriesFile> CATEGORIES = new AtomicJsonStore<>(
                SHOP_DIRECTORY.resolve("categories.json"), CategoriesFile.class,
                CategoriesFile::defaults, CategoriesFile::validate);
        private static final AtomicJsonStore<ProductsFile> PRODUCTS = new AtomicJsonStore<>(
                SHOP_DIRECTORY.resolve("products.json"), ProductsFile.class,
                ProductsFile::defaults, ProductsFile::validate);
        private static final AtomicJsonStore<HistoryFile> HISTORY = new AtomicJsonStore<>(
                SHOP_DIRECTORY.resolve("history.json"), HistoryFile.class,
                HistoryFile::defaults, HistoryFile::validate);
        private static final AtomicJsonStore<ShopData> TRANSACTION = new AtomicJsonStore<>(
                TRANSACTION_FILE, ShopData.class, ShopData::defaults, ShopData::validate);
    }

    /**
     * The order matters: migrate first, then replay any journal, then load, so the loads see
     * replayed content. A failed migration is only logged, but a failed recovery aborts startup.
     */
    public static synchronized void initialize() {
        migrateLegacyFile();
        if (!recoverPendingTransaction()) {
            throw new IllegalStateException("Could not recover AVECOINS shop configuration");
        }
        Production.CATEGORIES.load();
        Production.PRODUCTS.load();
        Production.HISTORY.load();
        // combine throws IllegalStateException on mismatched revisions, and that exception
        // propagates out of initialize.
        current = combine(Production.CATEGORIES.get(), Production.PRODUCTS.get(), Production.HISTORY.get());
    }

    public static synchronized ShopData get() {
        return current;
    }

    public static synchronized boolean save(ShopData data) {
        // A journal left over from an earlier failure is replayed first, which refreshes current,
        // so the new revision is computed against the recovered state.
        if (Files.exists(Production.TRANSACTION_FILE) && !reload()) return false;
        ShopData validated;
        try {
            validated = ShopData.validate(data);
        } catch (RuntimeException exception) {
            AvecoinsMod.LOGGER.warn("Rejected invalid AVECOINS shop configuration: {}",
                    exception.getMessage());
            return false;
        }
        // The revision never goes backward. For example, with current at 5, an incoming 3 becomes
        // 6 and an incoming 10 stays 10.
        long revision = Math.max(current.revision + 1L, validated.revision);
        validated.revision = revision;

        CategoriesFile categories = new CategoriesFile(revision, validated.categories);
        ProductsFile products = new ProductsFile(revision, validated.products);
        HistoryFile history = new HistoryFile(revision, validated.history);
        // If the journal write fails, nothing on disk or in memory has changed yet.
        if (!Production.TRANSACTION.save(validated)) return false;

        // Publishing here is consistent because a later recovery replays this same journal.
        current = validated;
        // The && short-circuits, so a failed categories write skips the other two. The journal
        // stays, and recovery rewrites all three later; the method still returns true.
        if (Production.CATEGORIES.save(categories)
                && Production.PRODUCTS.save(products)
                && Production.HISTORY.save(history)) {
            removeTransactionFile();
        } else {
            AvecoinsMod.LOGGER.warn("AVECOINS shop transaction {} remains journaled for recovery", revision);
        }
        return true;
    }

    /**
     * All three reloads are attempted even when an earlier one fails. On any failure current keeps
     * its previous value.
     */
    public static synchronized boolean reload() {
        if (!recoverPendingTransaction()) return false;
        boolean categoriesLoaded = Production.CATEGORIES.reload();
        boolean productsLoaded = Production.PRODUCTS.reload();
        boolean historyLoaded = Production.HISTORY.reload();
        if (!categoriesLoaded || !productsLoaded || !historyLoaded) return false;
        try {
            current = combine(Production.CATEGORIES.get(), Production.PRODUCTS.get(), Production.HISTORY.get());
            return true;
        } catch (RuntimeException exception) {
            AvecoinsMod.LOGGER.error("Could not combine AVECOINS shop configuration files", exception);
            return false;
        }
    }

    /**
     * Example: categories at 4, products at 4 and history at 3 throws, so files written at
     * different revisions are never merged. The lists are copied, and the whole result is
     * validated again, which also checks product contents that ProductsFile.validate leaves alone.
     */
    private static ShopData combine(CategoriesFile categories, ProductsFile products, HistoryFile history) {
        if (categories.revision != products.revision || products.revision != history.revision) {
            throw new IllegalStateException("Shop files have different revisions");
        }
        ShopData data = new ShopData();
        data.revision = categories.revision;
        data.categories = new ArrayList<>(categories.categories);
        data.products = new ArrayList<>(products.products);
        data.history = new ArrayList<>(history.history);
        return ShopData.validate(data);
    }

    /**
     * Runs only while the legacy file exists and none of the three part files exist, so after one
     * successful migration it is skipped. The journal is written first; if a later part write
     * fails, the exception path keeps shop.json, and the journal left behind is replayed by the
     * recovery step in initialize.
     */
    private static void migrateLegacyFile() {
        if (Files.notExists(Production.LEGACY_FILE) || Files.exists(Production.CATEGORIES.path())
                || Files.exists(Production.PRODUCTS.path()) || Files.exists(Production.HISTORY.path())) return;
        try {
            String json = Files.readString(Production.LEGACY_FILE, StandardCharsets.UTF_8);
            AtomicJsonStore.requireStrictJson(json);
            ShopData legacy = ShopData.validate(AtomicJsonStore.gson()
                    .fromJson(json, ShopData.class));
            if (!Production.TRANSACTION.save(legacy)
                    || !Production.CATEGORIES.save(new CategoriesFile(legacy.revision, legacy.categories))
                    || !Production.PRODUCTS.save(new ProductsFile(legacy.revision, legacy.products))
                    || !Production.HISTORY.save(new HistoryFile(legacy.revision, legacy.history))) {
                throw new IllegalStateException("Could not save migrated shop files");
            }
            removeTransactionFile();
            // The legacy file is deleted only after all parts are written and the journal is
            // removed.
            Files.deleteIfExists(Production.LEGACY_FILE);
            AvecoinsMod.LOGGER.info("Migrated AVECOINS shop.json to config/avecoins/shop/");
        } catch (Exception exception) {
            AvecoinsMod.LOGGER.error("Could not migrate legacy AVECOINS shop.json; keeping the original file", exception);
        }
    }

    private static boolean recoverPendingTransaction() {
        return recoverPendingTransaction(Production.TRANSACTION_FILE, Production.TRANSACTION,
                Production.CATEGORIES, Production.PRODUCTS, Production.HISTORY);
    }

    /**
     * Takes the file and stores as parameters, so the same replay logic runs against any set of
     * stores. Returns true when there is no journal. The journal is reread from disk, and its
     * revision is written into each part file. A failed or short-circuited write returns false and
     * keeps the journal for the next attempt.
     */
    static boolean recoverPendingTransaction(
            Path transactionFile,
            AtomicJsonStore<ShopData> transaction,
            AtomicJsonStore<CategoriesFile> categories,
            AtomicJsonStore<ProductsFile> products,
            AtomicJsonStore<HistoryFile> history) {
        if (Files.notExists(transactionFile)) return true;
        try {
            if (!transaction.reload()) return false;
            ShopData pending = transaction.get();
            long revision = pending.revision;
            if (!categories.save(new CategoriesFile(revision, pending.categories))
                    || !products.save(new ProductsFile(revision, pending.products))
                    || !history.save(new HistoryFile(revision, pending.history))) return false;
            // If removal fails it is only logged and true is still returned. The next call then
            // rewrites the same data again.
            removeTransactionFile(transactionFile);
            AvecoinsMod.LOGGER.info("Recovered an interrupted AVECOINS shop save");
            return true;
        } catch (RuntimeException exception) {
            AvecoinsMod.LOGGER.error("Could not recover the pending AVECOINS shop transaction", exception);
            return false;
        }
    }

    private static void removeTransactionFile() {
        removeTransactionFile(Production.TRANSACTION_FILE);
    }

    /**
     * A deletion failure is logged, not thrown, so callers carry on as if the save completed.
     */
    private static void removeTransactionFile(Path transactionFile) {
        try {
            Files.deleteIfExists(transactionFile);
        } catch (IOException exception) {
            AvecoinsMod.LOGGER.warn("Could not remove completed AVECOINS shop transaction file {}",
                    transactionFile, exception);
        }
    }

    /**
     * Gson-facing shape of categories.json, with public fields and a public no-argument
     * constructor.
     */
    public static final class CategoriesFile {
        public int schemaVersion = ShopData.SCHEMA_VERSION;
        public long revision;
        public List<ShopData.Category> categories = new ArrayList<>();

        public CategoriesFile() {}

        /**
         * Copies the list, so later edits to the caller's list do not reach the file object.
         */
        CategoriesFile(long revision, List<ShopData.Category> categories) {
            this.revision = revision;
            this.categories = new ArrayList<>(categories);
        }

        static CategoriesFile defaults() {
            return new CategoriesFile();
        }

        /**
         * Builds a fresh object, so schemaVersion always becomes the current constant whatever the
         * input held. A negative revision is clamped, so -3 becomes 0. Categories are checked by
         * running ShopData.validate on a default ShopData that carries only them; a null list is
         * passed on as null for that validator to handle.
         */
        static CategoriesFile validate(CategoriesFile input) {
            CategoriesFile output = new CategoriesFile();
            output.revision = Math.max(0L, input.revision);
            ShopData data = ShopData.defaults();
            data.categories = input.categories == null ? null : new ArrayList<>(input.categories);
            output.categories = ShopData.validate(data).categories;
            return output;
        }
    }

    public static final class ProductsFile {
        public int schemaVersion = ShopData.SCHEMA_VERSION;
        public long revision;
        public List<ShopData.Product> products = new ArrayList<>();

        public ProductsFile() {}

        ProductsFile(long revision, List<ShopData.Product> products) {
            this.revision = revision;
            this.products = new ArrayList<>(products);
        }

        static ProductsFile defaults() {
            return new ProductsFile();
        }

        /**
         * Only the product count is checked here, and a null list becomes empty. Per-product
         * checks happen when combine validates the merged ShopData.
         */
        static ProductsFile validate(ProductsFile input) {
            ProductsFile output = new ProductsFile();
            output.revision = Math.max(0L, input.revision);
            output.products = input.products == null ? new ArrayList<>() : new ArrayList<>(input.products);
            if (output.products.size() > ShopData.MAX_PRODUCTS) {
                throw new IllegalArgumentException("Too many shop products");
            }
            return output;
        }
    }

    public static final class HistoryFile {
        public int schemaVersion = ShopData.SCHEMA_VERSION;
        public long revision;
        public List<ShopData.PurchaseRecord> history = new ArrayList<>();

        public HistoryFile() {}

        HistoryFile(long revision, List<ShopData.PurchaseRecord> history) {
            this.revision = revision;
            this.history = new ArrayList<>(history);
        }

        static HistoryFile defaults() {
            return new HistoryFile();
        }

        /**
         * History entries go through ShopData.validate the same way as categories, but a null list
         * is turned into an empty one first.
         */
        static HistoryFile validate(HistoryFile input) {
            HistoryFile output = new HistoryFile();
            output.revision = Math.max(0L, input.revision);
            ShopData data = ShopData.defaults();
            data.history = input.history == null ? new ArrayList<>() : new ArrayList<>(input.history);
            output.history = ShopData.validate(data).history;
            return output;
        }
    }

    private ShopStore() {}
}
