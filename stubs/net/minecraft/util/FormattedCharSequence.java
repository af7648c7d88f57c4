// Stand-in for Minecraft's FormattedCharSequence: one laid-out line of styled runs.
package net.minecraft.util;

import java.util.List;

import net.minecraft.network.chat.TextRuns.Run;

public record FormattedCharSequence(List<Run> runs) {
    public String getString() {
        StringBuilder builder = new StringBuilder();
        runs.forEach(run -> builder.append(run.text()));
        return builder.toString();
    }
}
