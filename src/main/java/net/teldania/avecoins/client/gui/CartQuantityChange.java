package net.teldania.avecoins.client.gui;

import net.teldania.avecoins.shop.ShopService;

final class CartQuantityChange {
    private static final int STACK_STEP = 64;

    private CartQuantityChange() {
    }

    // Steps by one or by a stack; increases are capped by stock (negative means unlimited) and 1024.
    static int adjust(int quantity, int direction, boolean shiftDown, int stock) {
        int step = shiftDown ? STACK_STEP : 1;
        if (direction < 0) {
            // Shift-decrease below a stack stops at 1, keeping the item; from exactly 64 it
            // reaches 0.
            if (shiftDown && quantity > 0 && quantity < STACK_STEP) {
                return 1;
            }
            return Math.max(0, quantity - step);
        }
        int limit = stock < 0 ? ShopService.MAX_QUANTITY_PER_PRODUCT : Math.min(stock, ShopService.MAX_QUANTITY_PER_PRODUCT);
        // Never lowers a quantity already above the limit.
        return Math.max(quantity, Math.min(quantity + step, limit));
    }
}
