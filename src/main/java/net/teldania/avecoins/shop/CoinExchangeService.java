/*
 * Keeps the server's current rates in a volatile field, so every thread sees the latest
 * replacement; defaults apply before initialize and again after clear.
 */
package net.teldania.avecoins.shop;

import net.teldania.avecoins.config.ModConfigManager;

/** Exchange rates active on the running server. */
public final class CoinExchangeService {
    private static volatile CoinExchangeRates activeRates = CoinExchangeRates.defaults();

    public static void initialize() {
        activeRates = CoinExchangeRates.from(ModConfigManager.recipes());
    }

    public static CoinExchangeRates activeRates() {
        return activeRates;
    }

    public static void clear() {
        activeRates = CoinExchangeRates.defaults();
    }

    private CoinExchangeService() {}
}
