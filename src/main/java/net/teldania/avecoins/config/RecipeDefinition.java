package net.teldania.avecoins.config;

import java.util.ArrayList;
import java.util.List;

/** A custom 3 x 3 recipe: nine item ids row by row ("" for an empty cell) and the result count. */
public final class RecipeDefinition {
    public int count = 1;
    public List<String> grid = new ArrayList<>();

    public RecipeDefinition() {
    }

    public RecipeDefinition(int count, List<String> grid) {
        this.count = count;
        this.grid = grid == null ? null : new ArrayList<>(grid);
    }
}
