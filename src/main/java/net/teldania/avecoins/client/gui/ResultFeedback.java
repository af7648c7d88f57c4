/*
 * Classifies a result code as success or failure by membership in a fixed set; any code not listed
 * counts as a failure.
 */
package net.teldania.avecoins.client.gui;

import java.util.Set;

public final class ResultFeedback
{
    private static final Set<String> SUCCESS_CODES = Set.of(
        "settings_saved", "configuration_reloaded", "crafting_saved", "crafting_restart_required",
        "recipe_saved", "recipe_restored", "recipe_grid_cleared", "recipe_slot_cleared",
        "cart_updated", "purchase_completed", "completed",
        "category_saved", "category_deleted", "product_saved", "product_deleted", "order_updated",
        "wallet_deposited", "wallet_withdrawn", "sale_completed",
        "sale_completed_wallet", "sale_completed_inventory"
    );

    public static boolean isSuccess(String code)
    {
        // The null check matters because a set from Set.of throws on contains(null).
        return code != null && SUCCESS_CODES.contains(code);
    }

    private ResultFeedback()
    {
    }
}
