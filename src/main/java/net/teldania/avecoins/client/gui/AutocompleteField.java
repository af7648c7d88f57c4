/*
 * Wraps a text box and shows up to four case-insensitive suggestions below it, drawn from a fixed
 * candidate list. Each edit goes through the responder, which recomputes the suggestions and
 * passes the text to the change callback. A left click on a row or key code 258 fills the box with
 * that suggestion and closes the list. The list is drawn and clickable only while the box has
 * focus. The class is not a widget itself, so the owning screen has to add `box()` and route its
 * clicks, key presses and rendering into the matching methods.
 */
package net.teldania.avecoins.client.gui;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

final class AutocompleteField {
    private static final int MAX_SUGGESTIONS = 4;
    private static final int ROW_HEIGHT = 17;
    private final Font font;
    private final EditBox box;
    private final List<String> candidates;
    private final Function<String, ItemStack> iconResolver;
    private final Consumer<String> changed;
    /**
     * The current suggestions. An empty list hides the dropdown.
     */
    private List<String> suggestions = List.of();

    AutocompleteField(Font font, int x, int y, int width, int maxLength, String value,
                      List<String> candidates, Function<String, ItemStack> iconResolver, Consumer<String> changed) {
        this.font = font;
        this.candidates = candidates;
        this.iconResolver = iconResolver;
        this.changed = changed;
        this.box = new EditBox(font, x, y, width, 20, Component.empty());
        box.setMaxLength(maxLength);
        box.setValue(value);
        // The responder handles later edits. The initial value was set before it was attached, so
        // `update` is called directly to compute suggestions and report the starting value.
        box.setResponder(this::update);
        update(value);
    }

    EditBox box() {
        return box;
    }

    /**
     * Suggestions are cleared after setting the value, so a value set from code does not open the
     * list.
     */
    void setValue(String value) {
        box.setValue(value);
        suggestions = List.of();
    }

    boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only a left click (button 0) on a focused box with visible suggestions is consumed.
        if (button != 0 || !box.isFocused() || suggestions.isEmpty()) return false;
        int top = suggestionTop();
        for (int index = 0; index < suggestions.size(); index++) {
            int rowY = top + index * ROW_HEIGHT;
            // The hit test uses the same row rectangles as `render`.
            if (mouseX >= box.getX() && mouseX < box.getX() + box.getWidth()
                    && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT) {
                apply(suggestions.get(index));
                return true;
            }
        }
        return false;
    }

    boolean keyPressed(int keyCode) {
        // Picks the top-ranked suggestion.
        if (keyCode == 258 && box.isFocused() && !suggestions.isEmpty()) {
            apply(suggestions.getFirst());
            return true;
        }
        return false;
    }

    void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!box.isFocused() || suggestions.isEmpty()) return;
        int top = suggestionTop();
        graphics.pose().pushMatrix();
        // A 1 px border frame sits behind all the rows; each row is then filled on top of it.
        graphics.fill(box.getX() - 1, top - 1, box.getX() + box.getWidth() + 1,
                top + suggestions.size() * ROW_HEIGHT + 1, GuiTheme.BORDER);
        for (int index = 0; index < suggestions.size(); index++) {
            String value = suggestions.get(index);
            int rowY = top + index * ROW_HEIGHT;
            boolean hovered = mouseX >= box.getX() && mouseX < box.getX() + box.getWidth()
                    && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT;
            graphics.fill(box.getX(), rowY, box.getX() + box.getWidth(), rowY + ROW_HEIGHT,
                    hovered ? GuiTheme.SURFACE_HOVER : GuiTheme.SURFACE);
            if (index + 1 < suggestions.size()) {
                graphics.fill(box.getX(), rowY + ROW_HEIGHT - 1, box.getX() + box.getWidth(),
                        rowY + ROW_HEIGHT, GuiTheme.DIVIDER);
            }
            ItemStack icon = iconResolver.apply(value);
            int textX = box.getX() + 4;
            if (!icon.isEmpty()) {
                graphics.item(icon, box.getX() + 1, rowY);
                textX += 18;
            }
            // The text is trimmed to the row width left after the icon, with a 3 px right margin.
            graphics.text(font, font.plainSubstrByWidth(value, box.getX() + box.getWidth() - textX - 3),
                    textX, rowY + 4, GuiTheme.TEXT, false);
        }
        graphics.pose().popMatrix();
    }

    /**
     * Returns nothing for a blank query, or when the trimmed input exactly equals a candidate, so
     * the list closes once a full value is typed. Because false sorts first, preferred matches
     * come first, then the rest alphabetically. For example, "stone" against
     * `minecraft:cobblestone`, `minecraft:stone` and `minecraft:stone_bricks` gives `stone`,
     * `stone_bricks`, `cobblestone`.
     */
    static List<String> match(List<String> candidates, String value, int limit) {
        String query = value.trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty() || candidates.contains(value.trim())) return List.of();
        return candidates.stream()
                .filter(candidate -> candidate.toLowerCase(Locale.ROOT).contains(query))
                .sorted(Comparator.comparing((String candidate) -> !preferred(candidate.toLowerCase(Locale.ROOT), query))
                        .thenComparing(Function.identity()))
                .limit(limit)
                .toList();
    }

    /**
     * Returns the empty stack for unparseable or unregistered ids, which `render` treats as "no
     * icon".
     */
    static ItemStack registeredItem(String value) {
        Identifier id = Identifier.tryParse(value);
        if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
            return new ItemStack(BuiltInRegistries.ITEM.getValue(id));
        }
        return ItemStack.EMPTY;
    }

    /**
     * Runs on every edit, including edits made by `apply` and `setValue`.
     */
    private void update(String value) {
        suggestions = match(candidates, value, MAX_SUGGESTIONS);
        changed.accept(value);
    }

    private void apply(String value) {
        box.setValue(value);
        suggestions = List.of();
    }

    private int suggestionTop() {
        // One pixel below the bottom edge of the box.
        return box.getY() + box.getHeight() + 1;
    }

    /**
     * A match is preferred when the query starts the whole id or the part after the first colon.
     * For example, "stone" starts the path of `minecraft:stone`.
     */
    private static boolean preferred(String value, String query) {
        int separator = value.indexOf(':');
        String path = separator >= 0 ? value.substring(separator + 1) : value;
        return value.startsWith(query) || path.startsWith(query);
    }
}
