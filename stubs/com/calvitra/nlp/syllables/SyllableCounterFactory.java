/*
 * Stand-in for the maker's syllable library, which is not available here. English words are
 * handed to eu.crydee syllable-counter; other languages get a simple count of vowel groups.
 */
package com.calvitra.nlp.syllables;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eu.crydee.syllablecounter.SyllableCounter;

public final class SyllableCounterFactory {

    /** Counts the syllables in one word. */
    public interface WordSyllableCounter {
        int countSyllables(String word);
    }

    private static final Pattern VOWEL_GROUP = Pattern.compile("[aeiouyàâäéèêëîïôöùûüÿæœ]+");

    private static final SyllableCounter ENGLISH_COUNTER = new SyllableCounter();

    private static final WordSyllableCounter ENGLISH = ENGLISH_COUNTER::count;

    private static final WordSyllableCounter VOWEL_GROUPS = word -> {
        Matcher m = VOWEL_GROUP.matcher(word.toLowerCase(Locale.ROOT));
        int count = 0;
        while (m.find()) {
            count++;
        }
        return Math.max(1, count);
    };

    private SyllableCounterFactory() {
    }

    public static WordSyllableCounter getSyllableCounterByLanguage(String language) {
        return "EN".equalsIgnoreCase(language) ? ENGLISH : VOWEL_GROUPS;
    }
}
