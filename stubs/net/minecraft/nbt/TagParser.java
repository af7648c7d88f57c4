// Stand-in for Minecraft's TagParser: reads the SNBT that CompoundTag writes.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class TagParser {
    private final String text;
    private int position;

    private TagParser(String text) {
        this.text = text;
    }

    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.compound();
        parser.skipSpace();
        if (parser.position != text.length()) throw parser.error("Trailing data");
        return tag;
    }

    static boolean isBare(String key) {
        return key.matches("[A-Za-z0-9_.+-]+");
    }

    static String quote(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skipSpace();
        if (peek() == '}') {
            position++;
            return tag;
        }
        while (true) {
            skipSpace();
            String key = peek() == '"' ? quoted() : bare();
            skipSpace();
            expect(':');
            skipSpace();
            char next = peek();
            if (next == '{') tag.put(key, compound());
            else if (next == '"') tag.putString(key, quoted());
            else {
                String value = bare();
                try {
                    // Every bare value is read as an int, so suffixed numbers such as 1b or 2.5f,
                    // booleans, lists, single-quoted strings and unquoted words fail here, unlike
                    // Minecraft's TagParser, which reads them all.
                    tag.putInt(key, Integer.parseInt(value));
                } catch (NumberFormatException exception) {
                    throw error("Expected a number");
                }
            }
            skipSpace();
            if (peek() == ',') position++;
            else {
                expect('}');
                return tag;
            }
        }
    }

    private String quoted() throws CommandSyntaxException {
        expect('"');
        StringBuilder builder = new StringBuilder();
        while (position < text.length() && text.charAt(position) != '"') {
            char next = text.charAt(position++);
            if (next == '\\' && position < text.length()) next = text.charAt(position++);
            builder.append(next);
        }
        expect('"');
        return builder.toString();
    }

    private String bare() throws CommandSyntaxException {
        int start = position;
        while (position < text.length() && isBare(String.valueOf(text.charAt(position)))) position++;
        if (start == position) throw error("Expected a value");
        return text.substring(start, position);
    }

    private char peek() {
        return position < text.length() ? text.charAt(position) : '\0';
    }

    private void expect(char expected) throws CommandSyntaxException {
        if (peek() != expected) throw error("Expected '" + expected + "'");
        position++;
    }

    private void skipSpace() {
        while (position < text.length() && Character.isWhitespace(text.charAt(position))) position++;
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + " at position " + position);
    }
}
