// Stand-in for Minecraft's EditBox: a one-line text field with a cursor, a maximum length, a hint and a
// responder told of every change; typing goes in when it is focused and editable.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_DELETE = 261;
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    private static final int KEY_HOME = 268;
    private static final int KEY_END = 269;
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean editable = true;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        change(text.length() > maxLength ? text.substring(0, maxLength) : text);
        cursor = value.length();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            change(value.substring(0, maxLength));
            cursor = Math.min(cursor, value.length());
        }
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setEditable(boolean editable) { this.editable = editable; }

    public void setHint(Component hint) { this.hint = hint; }

    /**
     * The selecting flag is ignored because this stub keeps no selection, unlike Minecraft's
     * EditBox, which extends the highlighted range when it is true.
     */
    public void moveCursorToEnd(boolean selecting) { cursor = value.length(); }

    @Override public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput()) return false;
        int codePoint = event.codepoint();
        if (codePoint < ' ' || codePoint == 127 || codePoint == '§') return false;
        String typed = new String(Character.toChars(codePoint));
        if (value.length() + typed.length() <= maxLength) {
            change(value.substring(0, cursor) + typed + value.substring(cursor));
            cursor += typed.length();
        }
        return true;
    }

    @Override public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        // Only these six keys act here; Minecraft's EditBox also handles shift-selection, word
        // jumps, and the select-all, copy, cut and paste shortcuts.
        switch (event.key()) {
            case KEY_BACKSPACE -> {
                if (editable && cursor > 0) {
                    int start = value.offsetByCodePoints(cursor, -1);
                    change(value.substring(0, start) + value.substring(cursor));
                    cursor = start;
                }
            }
            case KEY_DELETE -> {
                if (editable && cursor < value.length()) {
                    change(value.substring(0, cursor) + value.substring(value.offsetByCodePoints(cursor, 1)));
                }
            }
            case KEY_LEFT -> cursor = cursor > 0 ? value.offsetByCodePoints(cursor, -1) : 0;
            case KEY_RIGHT -> cursor = cursor < value.length() ? value.offsetByCodePoints(cursor, 1) : cursor;
            case KEY_HOME -> cursor = 0;
            case KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        graphics.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        int textX = x + 4;
        int textY = y + (height - 8) / 2;
        int inner = width - 8;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint, textX, textY, 0xFF808080);
            return;
        }
        // Shows the end of a value too long for the box, as the cursor is mostly there.
        String shown = value;
        while (font.width(shown) > inner && !shown.isEmpty()) shown = shown.substring(shown.offsetByCodePoints(0, 1));
        if (!shown.isEmpty()) graphics.text(font, shown, textX, textY, editable ? 0xFFE0E0E0 : 0xFF707070);
        if (isFocused() && editable) {
            int hidden = value.length() - shown.length();
            int cursorX = textX + font.width(value.substring(hidden, Math.max(cursor, hidden)));
            graphics.fill(cursorX, textY - 1, cursorX + 1, textY + 9, 0xFFD0D0D0);
        }
    }

    private boolean canConsumeInput() { return visible && isFocused() && editable; }

    private void change(String newValue) {
        // An unchanged value leaves the responder uncalled here, whereas Minecraft's setValue
        // calls it even when the text is the same.
        if (newValue.equals(value)) return;
        value = newValue;
        if (responder != null) responder.accept(newValue);
    }
}
