/*
 * Classifies one paragraph's text as a heading or not, with no other context. Text is first
 * rejected for trailing punctuation or length, then accepted if it has a numbered prefix or mostly
 * capitalised words.
 */
package com.calvitra.vtapi.analysis.languagetool.proofing;

import java.util.regex.Pattern;

/**
 * Guesses whether a paragraph is a heading from its text alone: short, without
 * terminal punctuation, and either numbered or mostly title-cased.
 */
public final class HeadingHeuristic {

    /** Headings are short phrases, not sentences. */
    private static final int MAX_WORDS = 10;

    /** "2", "2.1" or "2.1.3" at the start of the paragraph. */
    private static final Pattern NUMBERED = Pattern.compile("^\\d+(\\.\\d+)*\\.?\\s");

    /** Terminal punctuation that a heading is assumed never to carry. */
    private static final Pattern TERMINAL_PUNCTUATION = Pattern.compile("[.!?:;]$");

    private HeadingHeuristic() {}

    public static boolean looksLikeHeading(String text) {
        if (text == null) {
            return false;
        }
        String trimmed = text.strip();
        // Stripping first means trailing spaces cannot hide a final full stop or colon, so
        // "Introduction:" is rejected.
        if (trimmed.isEmpty() || TERMINAL_PUNCTUATION.matcher(trimmed).find()) {
            return false;
        }
        String[] words = trimmed.split("\\s+");
        if (words.length > MAX_WORDS) {
            return false;
        }
        // NUMBERED needs whitespace after the number, so "2.1 Scope" qualifies but a lone "2024"
        // does not.
        return NUMBERED.matcher(trimmed).find() || mostlyCapitalised(words);
    }

    /** True when at least 60% of the substantive words are title-cased. */
    private static boolean mostlyCapitalised(String[] words) {
        int longWords = 0;
        int capitalised = 0;
        for (String word : words) {
            // Non-letters are removed first, so "(Overview)" counts as an eight-letter word.
            String letters = word.replaceAll("[^\\p{L}]", "");
            // Short words ("of", "and", "in") are routinely lowercase in
            // title case, so they do not count against the heading.
            if (letters.length() < 4) {
                continue;
            }
            longWords++;
            if (Character.isUpperCase(letters.charAt(0))) {
                capitalised++;
            }
        }
        // This is the integer form of the 60% test: 3 of 5 gives 30 >= 30 and passes, while 2 of 4
        // gives 20 >= 24 and fails.
        return longWords > 0 && capitalised * 10 >= longWords * 6;
    }
}
