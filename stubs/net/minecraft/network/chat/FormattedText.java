// Stand-in for Minecraft's FormattedText: text made of styled runs.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

public interface FormattedText {
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    static FormattedText of(List<TextRuns.Run> runs) {
        return new FormattedText() {
            @Override public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
                for (TextRuns.Run run : runs) {
                    Optional<T> result = consumer.accept(run.style().applyTo(style), run.text());
                    if (result.isPresent()) return result;
                }
                return Optional.empty();
            }
        };
    }

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
