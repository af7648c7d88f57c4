/*
 * Holds, for each coin tier, how many coins of the next smaller tier one coin breaks into, read
 * once from the recipes config. valueIn multiplies those counts along the tier order in
 * CraftingConfig.COINS to price one coin in a smaller or equal one. Upward or unknown pairs are
 * worth zero, which callers treat as not convertible.
 */
package net.teldania.avecoins.shop;

import java.util.LinkedHashMap;
import java.util.Map;

import net.teldania.avecoins.config.CraftingConfig;
import net.teldania.avecoins.config.RecipesConfig;

/**
 * Immutable downgrade counts between coin tiers.
 */
public final class CoinExchangeRates {
    /**
     * The keys are exactly the sources in RecipesConfig.DOWNGRADE_RESULTS.
     */
    private final Map<String, Integer> downgradeCounts;

    private CoinExchangeRates(Map<String, Integer> downgradeCounts) {
        this.downgradeCounts = Map.copyOf(downgradeCounts);
    }

    public static CoinExchangeRates from(RecipesConfig recipes) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        // Configured counts for ids outside the fixed source list are ignored, and missing sources
        // fall back to DEFAULT_DOWNGRADE_COUNT.
        for (String source : RecipesConfig.DOWNGRADE_RESULTS.keySet()) {
            counts.put(source, recipes.downgradeCounts.getOrDefault(source, RecipesConfig.DEFAULT_DOWNGRADE_COUNT));
        }
        return new CoinExchangeRates(counts);
    }

    public static CoinExchangeRates defaults() {
        return from(RecipesConfig.defaults());
    }

    public int downgradeCount(String currency) {
        // An unknown currency gives 0, which makes any valueIn chain through it 0.
        return downgradeCounts.getOrDefault(currency, 0);
    }

    public boolean isCoin(String currency) {
        return CraftingConfig.COINS.contains(currency);
    }

    /** Converts a larger or equal coin to a smaller coin; unrelated coins are not interchangeable. */
    public long valueIn(String source, String target) {
        int sourceRank = CraftingConfig.COINS.indexOf(source);
        int targetRank = CraftingConfig.COINS.indexOf(target);
        if (sourceRank < 0 || targetRank < 0 || sourceRank < targetRank) return 0L;
        long value = 1L;
        // The count at rank r is the number of rank r-1 coins per rank r coin. With counts of 10
        // at rank 2 and 4 at rank 1, valueIn(rank 2, rank 0) = 10 * 4 = 40, and equal ranks give
        // 1. multiplyExact throws ArithmeticException on overflow.
        for (int rank = sourceRank; rank > targetRank; rank--) {
            value = Math.multiplyExact(value, downgradeCount(CraftingConfig.COINS.get(rank)));
        }
        return value;
    }
}
