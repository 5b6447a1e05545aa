/*
 * Splits a string into plain and emphasized runs and drops the delimiters: **text** becomes bold
 * near-white and [[text]] becomes non-bold gold. For example, "**Tip:** press [[R]]" yields bold
 * "Tip:", plain " press " and gold "R". Unmatched or nested markers stay literal, because a
 * lead-in may not contain * and a badge may not contain ].
 */
package dev.veltalio;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2561;
import net.minecraft.class_5250;

/** Converts the small Markdown-like subset used by help text into styled text. */
public final class HelpText {
    private static final Pattern EMPHASIS = Pattern.compile("\\*\\*([^*]+)\\*\\*|\\[\\[([^\\]]+)\\]\\]");

    private HelpText() {}

    /** Preserve **lead-in** and [[badge]] emphasis without leaking markup delimiters. */
    public static class_5250 format(String value) {
        class_5250 result = class_2561.method_43473();
        Matcher match = EMPHASIS.matcher(value);
        int end = 0;
        while (match.find()) {
            if (match.start() > end) result.method_10852(class_2561.method_43470(value.substring(end, match.start())));
            boolean lead = match.group(1) != null;
            result.method_10852(class_2561.method_43470(lead ? match.group(1) : match.group(2)).method_27694(s -> s
                    .method_10982(lead).method_36139(lead ? 0xF1F4F8 : 0xE4C986)));
            end = match.end();
        }
        if (end < value.length()) result.method_10852(class_2561.method_43470(value.substring(end)));
        return result;
    }
}
