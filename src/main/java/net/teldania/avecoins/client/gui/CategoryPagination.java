/*
 * Static page arithmetic for lists split into fixed-size pages, where a page index is always
 * clamped into the valid range. An empty list still counts as one page, so page 0 is always valid.
 * Negative counts and non-positive page sizes are rejected with IllegalArgumentException.
 */
package net.teldania.avecoins.client.gui;

final class CategoryPagination {
    static int pageCount(int itemCount, int itemsPerPage) {
        requireValid(itemCount, itemsPerPage);
        // Ceiling division with a minimum of one page: 10 items at 4 per page gives (10 + 3) / 4 =
        // 3, while 0 items gives 1.
        return Math.max(1, (itemCount + itemsPerPage - 1) / itemsPerPage);
    }

    static int clampPage(int page, int itemCount, int itemsPerPage) {
        // Out-of-range pages snap to the nearest valid page. For example, page 5 of 3 pages
        // becomes 2, and page -1 becomes 0.
        return Math.max(0, Math.min(page, pageCount(itemCount, itemsPerPage) - 1));
    }

    static int startIndex(int page, int itemCount, int itemsPerPage) {
        return clampPage(page, itemCount, itemsPerPage) * itemsPerPage;
    }

    static int endIndex(int page, int itemCount, int itemsPerPage) {
        // Exclusive end index. For page 2 of 10 items at 4 per page, this gives min(10, 8 + 4) =
        // 10.
        return Math.min(itemCount, startIndex(page, itemCount, itemsPerPage) + itemsPerPage);
    }

    static int pageForIndex(int index, int itemCount, int itemsPerPage) {
        requireValid(itemCount, itemsPerPage);
        // Any index outside the list maps to the first page rather than failing.
        if (index < 0 || index >= itemCount) return 0;
        return index / itemsPerPage;
    }

    private static void requireValid(int itemCount, int itemsPerPage) {
        if (itemCount < 0) throw new IllegalArgumentException("Item count cannot be negative");
        if (itemsPerPage <= 0) throw new IllegalArgumentException("Items per page must be positive");
    }

    private CategoryPagination() {}
}
