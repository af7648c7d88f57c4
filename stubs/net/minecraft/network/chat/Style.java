// Stand-in for Minecraft's Style: colour, bold and strikethrough; unset values are inherited.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color, Boolean bold, Boolean strikethrough, Boolean italic) {
    public static final Style EMPTY = new Style(null, null, null, null);

    public Style withColor(ChatFormatting formatting) {
        return formatting == null ? this : new Style(formatting.getColor(), bold, strikethrough, italic);
    }

    public Style withColor(int rgb) { return new Style(rgb, bold, strikethrough, italic); }

    public Style withBold(boolean value) { return new Style(color, value, strikethrough, italic); }

    public Style withStrikethrough(boolean value) { return new Style(color, bold, value, italic); }

    public Style applyFormat(ChatFormatting formatting) {
        return switch (formatting) {
            case BOLD -> withBold(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case ITALIC -> new Style(color, bold, strikethrough, true);
            case RESET -> EMPTY;
            case OBFUSCATED, UNDERLINE -> this;
            default -> withColor(formatting);
        };
    }

    /** This style over a parent: what this one leaves unset comes from the parent. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                strikethrough != null ? strikethrough : parent.strikethrough, italic != null ? italic : parent.italic);
    }

    public boolean isBold() { return Boolean.TRUE.equals(bold); }

    public boolean isStrikethrough() { return Boolean.TRUE.equals(strikethrough); }
}
