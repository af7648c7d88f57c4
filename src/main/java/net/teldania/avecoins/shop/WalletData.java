/*
 * Holds wallet balances per player, keyed by canonical UUID string and then by currency id,
 * limited so each wallet fits a 27-slot container of 64-item stacks. validate rebuilds the data
 * from parsed input. credit and debit compute a player's new map and pass it to replaceBalances,
 * so all of them share one set of checks. Zero balances and empty wallets are never stored, so an
 * absent entry means zero.
 */
package net.teldania.avecoins.shop;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.teldania.avecoins.config.CraftingConfig;

public final class WalletData {
    public static final int SCHEMA_VERSION = 2;
    public static final int SLOT_COUNT = 27;
    public static final int STACK_SIZE = 64;
    /**
     * 27 * 64 = 1728. The cast to long happens before the multiply.
     */
    public static final long MAX_BALANCE = (long) SLOT_COUNT * STACK_SIZE;

    public int schemaVersion = SCHEMA_VERSION;
    public Map<String, Map<String, Long>> wallets = new LinkedHashMap<>();

    public static WalletData defaults() {
        return new WalletData();
    }

    /**
     * Throws IllegalArgumentException on a malformed UUID key, an unmanaged currency, or a null,
     * negative or above-1728 balance. A player whose inner map is null, or whose balances are all
     * zero, is left out.
     */
    public static WalletData validate(WalletData input) {
        WalletData output = new WalletData();
        if (input.wallets == null) return output;
        for (var wallet : input.wallets.entrySet()) {
            // Round-tripping through UUID rewrites the key in canonical form, for example
            // uppercase hex becomes lowercase, so lookups by playerId.toString() match.
            String playerId = UUID.fromString(wallet.getKey()).toString();
            Map<String, Long> balances = new LinkedHashMap<>();
            if (wallet.getValue() != null) {
                for (var balance : wallet.getValue().entrySet()) {
                    if (!CraftingConfig.MANAGED_RESULTS.contains(balance.getKey())
                            || balance.getValue() == null
                            || balance.getValue() < 0
                            || balance.getValue() > MAX_BALANCE) {
                        throw new IllegalArgumentException("Invalid wallet balance");
                    }
                    if (balance.getValue() > 0) balances.put(balance.getKey(), balance.getValue());
                }
            }
            ensureFits(balances);
            if (!balances.isEmpty()) output.wallets.put(playerId, balances);
        }
        return output;
    }

    /**
     * Inner maps are copied, so edits to the copy leave this object's balances untouched;
     * WalletService.saveContainer relies on this for its candidate.
     */
    public WalletData copy() {
        WalletData copy = new WalletData();
        wallets.forEach((player, balances) -> copy.wallets.put(player, new LinkedHashMap<>(balances)));
        return copy;
    }

    /**
     * Returns a mutable copy, or an immutable empty map for an unknown player.
     */
    public Map<String, Long> balances(UUID playerId) {
        Map<String, Long> balances = wallets.get(playerId.toString());
        return balances == null ? Map.of() : new LinkedHashMap<>(balances);
    }

    public long balance(UUID playerId, String currencyId) {
        return wallets.getOrDefault(playerId.toString(), Map.of()).getOrDefault(currencyId, 0L);
    }

    /**
     * addExact throws ArithmeticException on overflow. Example: 1700 + 50 = 1750 exceeds 1728 and
     * throws. replaceBalances also enforces the slot limit across all currencies.
     */
    public void credit(UUID playerId, String currencyId, long amount) {
        if (amount < 0) throw new IllegalArgumentException("Wallet credit cannot be negative");
        long updated = Math.addExact(balance(playerId, currencyId), amount);
        if (updated > MAX_BALANCE) throw new IllegalArgumentException("Wallet balance limit exceeded");
        Map<String, Long> balances = new LinkedHashMap<>(balances(playerId));
        if (updated == 0L) balances.remove(currencyId); else balances.put(currencyId, updated);
        replaceBalances(playerId, balances);
    }

    /**
     * An insufficient balance returns false with no change; for example, a balance of 10 with a
     * debit of 15. Debiting the exact balance removes the entry.
     */
    public boolean debit(UUID playerId, String currencyId, long amount) {
        if (amount < 0) throw new IllegalArgumentException("Wallet debit cannot be negative");
        long current = balance(playerId, currencyId);
        if (current < amount) return false;
        Map<String, Long> balances = new LinkedHashMap<>(balances(playerId));
        if (current == amount) balances.remove(currencyId); else balances.put(currencyId, current - amount);
        replaceBalances(playerId, balances);
        return true;
    }

    /**
     * Replaces the player's whole wallet rather than merging into it. Every value is checked, and
     * the slot fit is verified, before wallets is touched, so a throw leaves the data unchanged.
     */
    public void replaceBalances(UUID playerId, Map<String, Long> replacements) {
        Map<String, Long> balances = new LinkedHashMap<>();
        replacements.forEach((currencyId, value) -> {
            if (!CraftingConfig.MANAGED_RESULTS.contains(currencyId)
                    || value == null || value < 0 || value > MAX_BALANCE) {
                throw new IllegalArgumentException("Unsupported wallet balance");
            }
            if (value > 0) balances.put(currencyId, value);
        });
        ensureFits(balances);
        String key = playerId.toString();
        if (balances.isEmpty()) wallets.remove(key); else wallets.put(key, balances);
    }

    /**
     * Each currency needs ceil(balance / 64) slots of its own. For example, 65 of one currency (2
     * slots) plus 1 of another (1 slot) needs 3. A full 1728 of one currency uses all 27 slots, so
     * any second currency then fails.
     */
    private static void ensureFits(Map<String, Long> balances) {
        long requiredSlots = 0;
        for (long balance : balances.values()) {
            requiredSlots = Math.addExact(requiredSlots, (balance + STACK_SIZE - 1L) / STACK_SIZE);
        }
        if (requiredSlots > SLOT_COUNT) throw new IllegalArgumentException("Wallet slot limit exceeded");
    }
}
