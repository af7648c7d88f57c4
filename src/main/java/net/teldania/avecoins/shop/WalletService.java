/*
 * Connects wallet balances to Minecraft items. It reads balances from WalletStore, counts currency
 * items a player carries, lays a wallet out as item stacks in a 27-slot container, and converts an
 * edited container back into balances saved through WalletStore. Currencies are the
 * CraftingConfig.MANAGED_RESULTS ids, resolved against the item registry.
 */
package net.teldania.avecoins.shop;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.teldania.avecoins.config.CraftingConfig;

public final class WalletService {
    public static Map<String, Long> walletBalances(ServerPlayer player) {
        return WalletStore.get().balances(player.getUUID());
    }

    /**
     * Counts each managed currency in the player's inventory. Currencies that do not resolve to an
     * item, or whose count is zero, are omitted. The order follows MANAGED_RESULTS.
     */
    public static Map<String, Long> inventoryBalances(ServerPlayer player) {
        Map<String, Long> result = new LinkedHashMap<>();
        for (String currencyId : CraftingConfig.MANAGED_RESULTS) {
            Item currency = resolveCurrency(currencyId);
            long count = currency == null ? 0L : countPhysical(player, currency);
            if (count > 0L) result.put(currencyId, count);
        }
        return result;
    }

    public static Map<String, Long> combinedBalances(ServerPlayer player) {
        Map<String, Long> result = new LinkedHashMap<>(inventoryBalances(player));
        // Sums carried and stored amounts per currency; addExact throws ArithmeticException on
        // overflow.
        walletBalances(player).forEach((currency, amount) -> result.merge(currency, amount, Math::addExact));
        return result;
    }

    /**
     * Fills slots in MANAGED_RESULTS order, with each stack capped at the item's default max stack
     * size. For example, 130 of an item with max 64 gives stacks of 64, 64 and 2 in three slots.
     * The loop stops once all 27 slots are used, and any remaining amount is not placed.
     */
    public static SimpleContainer createContainer(ServerPlayer player) {
        SimpleContainer container = new SimpleContainer(WalletData.SLOT_COUNT);
        int slot = 0;
        for (String currencyId : CraftingConfig.MANAGED_RESULTS) {
            Item currency = resolveCurrency(currencyId);
            long remaining = WalletStore.get().balance(player.getUUID(), currencyId);
            while (currency != null && remaining > 0L && slot < container.getContainerSize()) {
                int amount = (int) Math.min(remaining, currency.getDefaultMaxStackSize());
                container.setItem(slot++, new ItemStack(currency, amount));
                remaining -= amount;
            }
        }
        return container;
    }

    /**
     * Any non-currency item returns false before anything is saved. The edit is applied to a copy
     * of the stored data, so a limit violation turned into false leaves the stored wallet
     * unchanged; otherwise the result of WalletStore.save is returned.
     */
    public static boolean saveContainer(ServerPlayer player, SimpleContainer container) {
        Map<String, Long> balances = new LinkedHashMap<>();
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.isEmpty()) continue;
            // The registry key string has the same form as the MANAGED_RESULTS ids.
            String currencyId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            if (!CraftingConfig.MANAGED_RESULTS.contains(currencyId)) return false;
            balances.merge(currencyId, (long) stack.getCount(), Math::addExact);
        }
        WalletData candidate = WalletStore.get().copy();
        try {
            candidate.replaceBalances(player.getUUID(), balances);
        } catch (ArithmeticException | IllegalArgumentException exception) {
            return false;
        }
        return WalletStore.save(candidate);
    }

    public static boolean isCurrency(ItemStack stack) {
        if (stack.isEmpty()) return false;
        return CraftingConfig.MANAGED_RESULTS.contains(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }

    /**
     * Returns null for an id that is unmanaged, unparsable or not registered; registration is
     * checked before getValue is called.
     */
    static Item resolveCurrency(String currencyId) {
        if (!CraftingConfig.MANAGED_RESULTS.contains(currencyId)) return null;
        Identifier id = Identifier.tryParse(currencyId);
        return id != null && BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.getValue(id) : null;
    }

    /**
     * Counts stacks from getNonEquipmentItems plus the offhand slot.
     */
    static long countPhysical(ServerPlayer player, Item item) {
        long total = count(player.getInventory().getNonEquipmentItems(), item);
        ItemStack offhand = player.getInventory().getItem(Inventory.SLOT_OFFHAND);
        return total + (offhand.is(item) ? offhand.getCount() : 0);
    }

    private static long count(List<ItemStack> stacks, Item item) {
        long total = 0L;
        for (ItemStack stack : stacks) if (stack.is(item)) total += stack.getCount();
        return total;
    }

    /**
     * Takes items first from the getNonEquipmentItems stacks, then from the offhand, and returns
     * the amount still not removed. Example: for 10 wanted, if the stacks give 6 and the offhand
     * holds 3, 3 more are taken and 1 is returned.
     */
    static long removePhysical(ServerPlayer player, Item item, long amount) {
        long remaining = ShopService.removeFromStacks(player.getInventory().getNonEquipmentItems(), item, amount);
        if (remaining > 0L) {
            ItemStack offhand = player.getInventory().getItem(Inventory.SLOT_OFFHAND);
            if (offhand.is(item)) {
                int removed = (int) Math.min(remaining, offhand.getCount());
                offhand.shrink(removed);
                remaining -= removed;
            }
        }
        return remaining;
    }

    private WalletService() {}
}
