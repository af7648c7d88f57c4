// Stand-in for Minecraft's Font: fixed metrics (6 px a character, 9 px a line) and word wrapping.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextRuns.Run;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter();

    public int width(String text) {
        // Every code point counts, including § formatting codes, which Minecraft's Font skips when
        // measuring a string.
        return text == null ? 0 : CHAR_WIDTH * text.codePointCount(0, text.length());
    }

    /**
     * Styles are dropped before measuring, so bold text measures the same as plain. Minecraft's
     * Font adds a pixel for each bold character.
     */
    public int width(FormattedText text) {
        return width(plain(runs(text, Style.EMPTY)));
    }

    public int width(FormattedCharSequence text) {
        return width(text.getString());
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int characters = Math.max(0, maxWidth / CHAR_WIDTH);
        if (text.codePointCount(0, text.length()) <= characters) return text;
        return text.substring(0, text.offsetByCodePoints(0, characters));
    }

    /** Word wrap: lines no wider than maxWidth, each run keeping its style; a word too long alone is broken. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (Line line : wrap(runs(text, Style.EMPTY), maxWidth)) lines.add(new FormattedCharSequence(line.runs()));
        return lines;
    }

    public StringSplitter getSplitter() { return splitter; }

    /** Lays out text in lines, as split does, giving each line as FormattedText. */
    public final class StringSplitter {
        /** The Boolean tells whether the line continues the previous one (a wrap, not a line break). */
        public void splitLines(FormattedText text, int width, Style style, BiConsumer<FormattedText, Boolean> output) {
            for (Line line : wrap(runs(text, style), width)) output.accept(FormattedText.of(line.runs()), line.continuation());
        }
    }

    private record Line(List<Run> runs, boolean continuation) {}

    private static List<Run> runs(FormattedText text, Style style) {
        List<Run> runs = new ArrayList<>();
        text.visit((runStyle, part) -> {
            if (!part.isEmpty()) runs.add(new Run(runStyle, part));
            return Optional.empty();
        }, style);
        return runs;
    }

    private static String plain(List<Run> runs) {
        StringBuilder builder = new StringBuilder();
        runs.forEach(run -> builder.append(run.text()));
        return builder.toString();
    }

    private static List<Line> wrap(List<Run> runs, int maxWidth) {
        List<Integer> chars = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        for (Run run : runs) {
            run.text().codePoints().forEach(codePoint -> {
                chars.add(codePoint);
                styles.add(run.style());
            });
        }
        List<Line> lines = new ArrayList<>();
        int count = chars.size();
        int start = 0;
        int lastSpace = -1;
        boolean continuation = false;
        boolean endedWithBreak = false;
        for (int index = 0; index < count; index++) {
            int codePoint = chars.get(index);
            endedWithBreak = false;
            if (codePoint == '\n') {
                lines.add(line(chars, styles, start, index, continuation));
                start = index + 1;
                lastSpace = -1;
                continuation = false;
                endedWithBreak = true;
                continue;
            }
            if (CHAR_WIDTH * (index - start + 1) > maxWidth && index > start) {
                if (codePoint == ' ') {
                    lines.add(line(chars, styles, start, index, continuation));
                    start = index + 1;
                    lastSpace = -1;
                    continuation = true;
                    continue;
                }
                if (lastSpace > start) {
                    lines.add(line(chars, styles, start, lastSpace, continuation));
                    start = lastSpace + 1;
                } else {
                    lines.add(line(chars, styles, start, index, continuation));
                    start = index;
                }
                lastSpace = -1;
                continuation = true;
            }
            if (codePoint == ' ') lastSpace = index;
        }
        if (start < count) lines.add(line(chars, styles, start, count, continuation));
        else if (endedWithBreak) lines.add(new Line(List.of(), false));
        return lines;
    }

    /** The characters from start (inclusive) to end (exclusive) as runs of equal style. */
    private static Line line(List<Integer> chars, List<Style> styles, int start, int end, boolean continuation) {
        List<Run> runs = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        Style current = null;
        for (int index = start; index < end; index++) {
            if (current != null && !styles.get(index).equals(current)) {
                runs.add(new Run(current, text.toString()));
                text.setLength(0);
            }
            current = styles.get(index);
            text.appendCodePoint(chars.get(index));
        }
        if (current != null) runs.add(new Run(current, text.toString()));
        return new Line(runs, continuation);
    }
}
