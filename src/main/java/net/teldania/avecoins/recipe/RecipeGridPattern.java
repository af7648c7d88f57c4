/*
 * Finds the bounding box of the filled cells in a 3 x 3 list indexed row by row, then copies that
 * box row by row, keeping empty cells inside it as "". For example, filled cells 4 and 7 give
 * columns 1 to 1 and rows 1 to 2, which is a 1 x 2 pattern.
 */
package net.teldania.avecoins.recipe;

import java.util.ArrayList;
import java.util.List;

/** The editor's 3 x 3 grid cropped to the smallest rectangle that holds its filled cells. */
record RecipeGridPattern(int width, int height, List<String> ingredients) {
    private static final int SIZE = 3;

    static RecipeGridPattern fromEditorGrid(List<String> grid) {
        // The bounds start inverted so that the first filled cell sets all four of them. With no
        // filled cell they stay inverted.
        int top = SIZE, left = SIZE, bottom = -1, right = -1;
        for (int index = 0; index < SIZE * SIZE; index++) {
            if (!cell(grid, index).isEmpty()) {
                top = Math.min(top, index / SIZE);
                bottom = Math.max(bottom, index / SIZE);
                left = Math.min(left, index % SIZE);
                right = Math.max(right, index % SIZE);
            }
        }
        List<String> ingredients = new ArrayList<>();
        for (int row = top; row <= bottom; row++) {
            for (int column = left; column <= right; column++) {
                ingredients.add(cell(grid, row * SIZE + column));
            }
        }
        // For an empty grid, right - left + 1 is -1 - 3 + 1 = -3, which is clamped to 0. The loops
        // above never run, so the result is a 0 x 0 pattern with no ingredients.
        return new RecipeGridPattern(Math.max(0, right - left + 1), Math.max(0, bottom - top + 1), ingredients);
    }

    private static String cell(List<String> grid, int index) {
        // A null grid, a list shorter than nine or a null entry all read as empty. Entries are
        // trimmed, so a cell holding only spaces is empty too.
        String value = grid == null || index >= grid.size() ? null : grid.get(index);
        return value == null ? "" : value.trim();
    }
}
