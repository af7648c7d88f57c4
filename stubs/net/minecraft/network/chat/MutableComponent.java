// Stand-in for Minecraft's MutableComponent; translations come from the stand-in Language.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public final class MutableComponent implements Component {
    /**
     * Accepts both %s and %d; the game's translation pattern matches any letter after %, but it
     * only allows s and %, and any other letter makes the whole text fall back to the raw
     * template.
     */
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private final String key;
    private final String literal;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String key, String literal, Object... args) {
        this.key = key;
        this.literal = literal;
        this.args = args;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) style = style.applyFormat(format);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    @Override public Style getStyle() { return style; }

    @Override public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(key, literal, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style own = style.applyTo(parent);
        Optional<T> result = key == null ? consumer.accept(own, literal) : visitTranslation(consumer, own);
        for (Component sibling : siblings) {
            if (result.isPresent()) return result;
            result = sibling.visit(consumer, own);
        }
        return result;
    }

    private <T> Optional<T> visitTranslation(StyledContentConsumer<T> consumer, Style own) {
        String template = Language.getInstance().getOrDefault(key);
        Matcher matcher = ARGUMENT.matcher(template);
        int end = 0;
        int next = 0;
        while (matcher.find()) {
            Optional<T> result = consumer.accept(own, template.substring(end, matcher.start()));
            if (result.isPresent()) return result;
            end = matcher.end();
            if (matcher.group(2).equals("%")) {
                result = consumer.accept(own, "%");
            } else {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                // Here an index past the last argument shows as an empty string; in the game it is
                // a format error, and the raw template is shown instead.
                Object arg = index < args.length ? args[index] : "";
                result = arg instanceof Component component ? component.visit(consumer, own)
                        : consumer.accept(own, String.valueOf(arg));
            }
            if (result.isPresent()) return result;
        }
        return consumer.accept(own, template.substring(end));
    }

    @Override public String toString() { return getString(); }
}
