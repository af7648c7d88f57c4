// Stand-in for Minecraft's Component: literal or translatable text with a style and siblings.
package net.minecraft.network.chat;

import java.util.Optional;

public interface Component extends FormattedText {
    static MutableComponent empty() { return new MutableComponent(null, ""); }

    static MutableComponent literal(String text) { return new MutableComponent(null, text); }

    static MutableComponent translatable(String key) { return new MutableComponent(key, null); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(key, null, args); }

    Style getStyle();

    MutableComponent copy();

    default String getString() {
        StringBuilder builder = new StringBuilder();
        visit((style, text) -> {
            builder.append(text);
            return Optional.empty();
        }, Style.EMPTY);
        return builder.toString();
    }
}
