// Part of the stand-in text model: the styled runs a FormattedText is made of.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class TextRuns {
    public record Run(Style style, String text) {}

    public static List<Run> of(FormattedText text) {
        List<Run> runs = new ArrayList<>();
        text.visit((style, part) -> {
            if (!part.isEmpty()) runs.add(new Run(style, part));
            return Optional.empty();
        }, Style.EMPTY);
        return runs;
    }

    private TextRuns() {}
}
