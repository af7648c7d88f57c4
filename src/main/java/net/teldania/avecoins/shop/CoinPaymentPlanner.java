/*
 * plan works on private copies of the balances. It pays non-coin currencies exactly, then pays
 * each coin tier from the largest down, breaking larger coins where allowed. Each conversion
 * mutates the working copy and records a Conversion. At the end the snapshots are compared with
 * the working copies to produce net debits and change. Any ArithmeticException from the exact
 * arithmetic turns into a failure plan.
 */
package net.teldania.avecoins.shop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.teldania.avecoins.config.CraftingConfig;

/**
 * Plans a payment on copies of the supplied balances; the caller's maps are never modified.
 *
 * Each required currency is taken from the inventory first, then the wallet. If a coin tier
 * is short and automatic conversion is allowed, larger coins are broken down to cover the
 * shortfall and any change is returned as smaller coins. Smaller coins are never promoted.
 */
public final class CoinPaymentPlanner {
    /**
     * Records which balance supplied the broken coins and received their change.
     */
    public enum PaymentLocation {
        INVENTORY,
        WALLET
    }

    /**
     * One planned coin conversion: how many source coins were broken and their value
     * in the target coin.
     */
    public record Conversion(
            String sourceCurrency,
            String targetCurrency,
            long sourceAmount,
            long targetAmount,
            PaymentLocation location) {}

    /**
     * An immutable payment result with the debits and returned change for the inventory
     * and the wallet. Instances are created through the success/failure factories.
     */
    public static final class PaymentPlan {
        public final boolean payable;
        /**
         * Empty for success; plan uses "insufficient_funds" or "currency_value_overflow" for
         * failures, and every map and list in a failure is empty.
         */
        public final String failureReason;
        public final Map<String, Long> inventoryDebits;
        public final Map<String, Long> walletDebits;
        public final Map<String, Long> inventoryChange;
        public final Map<String, Long> walletChange;
        public final List<Conversion> conversions;

        private PaymentPlan(boolean payable,
                            String failureReason,
                            Map<String, Long> inventoryDebits,
                            Map<String, Long> walletDebits,
                            Map<String, Long> inventoryChange,
                            Map<String, Long> walletChange,
                            List<Conversion> conversions) {
            this.payable = payable;
            this.failureReason = failureReason;
            // Copying into a LinkedHashMap keeps the given order and detaches the plan from later
            // changes to the argument maps.
            this.inventoryDebits = immutable(inventoryDebits);
            this.walletDebits = immutable(walletDebits);
            this.inventoryChange = immutable(inventoryChange);
            this.walletChange = immutable(walletChange);
            this.conversions = List.copyOf(conversions);
        }

        public static PaymentPlan success(Map<String, Long> inventoryDebits,
                                          Map<String, Long> walletDebits,
                                          Map<String, Long> inventoryChange,
                                          Map<String, Long> walletChange,
                                          List<Conversion> conversions) {
            return new PaymentPlan(
                    true,
                    "",
                    inventoryDebits,
                    walletDebits,
                    inventoryChange,
                    walletChange,
                    conversions);
        }

        public static PaymentPlan failure(String reason) {
            return new PaymentPlan(
                    false,
                    reason,
                    Map.of(),
                    Map.of(),
                    Map.of(),
                    Map.of(),
                    List.of());
        }

        private static Map<String, Long> immutable(Map<String, Long> balances) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(balances));
        }
    }

    /**
     * Plans a payment against snapshots of the given balances.
     *
     * @param totals required amounts keyed by currency id
     * @param inventoryBalances balances held in the inventory, keyed by currency id
     * @param walletBalances balances stored in the wallet, keyed by currency id
     * @param activeRates coin exchange rates to use for conversions
     * @param autoExchange whether larger coins may be broken down when a coin tier is short
     */
    public static PaymentPlan plan(Map<String, Long> totals,
                                   Map<String, Long> inventoryBalances,
                                   Map<String, Long> walletBalances,
                                   CoinExchangeRates activeRates,
                                   boolean autoExchange) {
        // balances() rejects null or negative amounts and drops zeros, so the snapshots hold only
        // positive amounts. The snapshots stay untouched for the final diff while the copies below
        // are mutated.
        Map<String, Long> sourceInventory = balances(inventoryBalances);
        Map<String, Long> sourceWallet = balances(walletBalances);
        Map<String, Long> inventory = new LinkedHashMap<>(sourceInventory);
        Map<String, Long> wallet = new LinkedHashMap<>(sourceWallet);
        List<Conversion> conversions = new ArrayList<>();

        try {
            for (Map.Entry<String, Long> total : totals.entrySet()) {
                // Coin totals are skipped here and handled per tier below. A null or negative
                // total throws IllegalArgumentException, which the catch below does not handle, so
                // it reaches the caller.
                if (!activeRates.isCoin(total.getKey()) && !payExact(total.getKey(), required(total), inventory, wallet)) {
                    return PaymentPlan.failure("insufficient_funds");
                }
            }

            // A higher index is a larger coin, so a large tier's own demand is settled before any
            // smaller tier can break those coins.
            for (int target = CraftingConfig.COINS.size() - 1; target >= 0; target--) {
                String targetCurrency = CraftingConfig.COINS.get(target);
                long needed = required(totals.getOrDefault(targetCurrency, 0L));
                long paid = take(targetCurrency, needed, inventory);
                // Only the part still owed after the inventory is asked of the wallet.
                paid = Math.addExact(paid, take(targetCurrency, needed - paid, wallet));
                long missing = needed - paid;
                if (missing == 0) continue;
                // Returning discards the partial takes made on the working copies.
                if (!autoExchange) return PaymentPlan.failure("insufficient_funds");

                // Break larger coins, nearest tier first, until the shortfall is covered.
                for (int source = target + 1; source < CraftingConfig.COINS.size() && missing > 0; source++) {
                    String sourceCurrency = CraftingConfig.COINS.get(source);
                    // A zero value, from a zero or unknown downgrade count, makes convertAndPay
                    // skip this tier.
                    long unitValue = activeRates.valueIn(sourceCurrency, targetCurrency);
                    missing = convertAndPay(sourceCurrency, targetCurrency, unitValue, missing,
                            inventory, conversions, PaymentLocation.INVENTORY, activeRates);
                    missing = convertAndPay(sourceCurrency, targetCurrency, unitValue, missing,
                            wallet, conversions, PaymentLocation.WALLET, activeRates);
                }
                if (missing > 0) return PaymentPlan.failure("insufficient_funds");
            }
        } catch (ArithmeticException e) {
            // Overflow anywhere, including inside valueIn or a change merge, fails the whole plan.
            return PaymentPlan.failure("currency_value_overflow");
        }

        // The maps are net per-currency differences, so a coin that was both spent and later
        // refilled by change shows only the net amount.
        return PaymentPlan.success(
                decreases(sourceInventory, inventory),
                decreases(sourceWallet, wallet),
                increases(sourceInventory, inventory),
                increases(sourceWallet, wallet),
                conversions);
    }

    /**
     * Breaks just enough source coins from one supply to cover the shortfall and returns the
     * shortfall left. Example: unitValue 40, missing 90, 5 available: needed = 89 / 40 + 1 = 3, so
     * 3 coins worth 120 are broken, 90 is applied and 30 is change. With a middle tier worth 10,
     * the change comes back as 3 middle coins and the method returns 0.
     */
    private static long convertAndPay(String source,
                                      String target,
                                      long unitValue,
                                      long missing,
                                      Map<String, Long> supply,
                                      List<Conversion> conversions,
                                      PaymentLocation location,
                                      CoinExchangeRates activeRates) {
        long available = supply.getOrDefault(source, 0L);
        // Returning early here keeps zero-coin conversions out of the list.
        if (available == 0 || missing == 0) return missing;
        if (unitValue <= 0) return missing;

        // Convert only the source coins needed; the change goes back into the same
        // balances as the largest fitting smaller coins.
        long needed = Math.addExact(((missing - 1) / unitValue), 1L);
        // If the supply is short, every coin is broken and the rest of the shortfall goes on to
        // the next supply or tier.
        long converted = Math.min(available, needed);
        long convertedValue = Math.multiplyExact(converted, unitValue);
        supply.put(source, available - converted);
        long appliedValue = Math.min(missing, convertedValue);
        long change = convertedValue - appliedValue;

        int targetRank = CraftingConfig.COINS.indexOf(target);
        // The change is paid greedily as the largest coins that fit. Every value here is positive
        // because unitValue > 0 means no count in the chain is zero. The target rank has value 1,
        // so any remainder lands there and change always ends at 0.
        for (int rank = CraftingConfig.COINS.indexOf(source) - 1; rank >= targetRank; rank--) {
            String currency = CraftingConfig.COINS.get(rank);
            long value = activeRates.valueIn(currency, target);
            long count = change / value;
            if (count > 0) supply.merge(currency, count, Math::addExact);
            change %= value;
        }
        // targetAmount is the full broken value, including the part returned as change.
        conversions.add(new Conversion(source, target, converted, convertedValue, location));
        return missing - appliedValue;
    }

    /**
     * Pays from the inventory first, then the wallet. If their combined balance is short it
     * returns false, and the partial takes stay in the working copies that plan then discards.
     */
    private static boolean payExact(String currency,
                                    long required,
                                    Map<String, Long> inventory,
                                    Map<String, Long> wallet) {
        long paid = take(currency, required, inventory);
        paid = Math.addExact(paid, take(currency, required - paid, wallet));
        return paid == required;
    }

    /**
     * Never drives a balance below zero. A request of zero or less returns 0, which covers the
     * case where the inventory already paid everything.
     */
    private static long take(String currency, long required, Map<String, Long> supply) {
        if (required <= 0) return 0L;
        long available = supply.getOrDefault(currency, 0L);
        long paid = Math.min(required, available);
        if (paid > 0) supply.put(currency, available - paid);
        return paid;
    }

    private static long required(Map.Entry<String, Long> total) {
        return required(total.getValue());
    }

    /**
     * The null check covers a key mapped to null, which getOrDefault returns as-is.
     */
    private static long required(Long value) {
        if (value == null || value < 0) {
            throw new IllegalArgumentException("Payment totals cannot be negative");
        }
        return value;
    }

    private static Map<String, Long> balances(Map<String, Long> input) {
        Map<String, Long> output = new LinkedHashMap<>();
        input.forEach((currency, amount) -> {
            if (amount == null || amount < 0) throw new IllegalArgumentException("Balances cannot be negative");
            if (amount > 0L) output.put(currency, amount);
        });
        return output;
    }

    /**
     * Walks the snapshot's keys, so a currency absent afterwards counts as fully spent: before 12,
     * after 5 gives a debit of 7.
     */
    private static Map<String, Long> decreases(Map<String, Long> before,
                                               Map<String, Long> after) {
        Map<String, Long> output = new LinkedHashMap<>();
        before.forEach((currency, amount) -> {
            long delta = amount - after.getOrDefault(currency, 0L);
            if (delta > 0) output.put(currency, delta);
        });
        return output;
    }

    /**
     * Walks the final keys, so change in a coin not held before appears at its full amount.
     */
    private static Map<String, Long> increases(Map<String, Long> before,
                                               Map<String, Long> after) {
        Map<String, Long> output = new LinkedHashMap<>();
        after.forEach((currency, amount) -> {
            long delta = amount - before.getOrDefault(currency, 0L);
            if (delta > 0) output.put(currency, delta);
        });
        return output;
    }

    private CoinPaymentPlanner() {}
}
