/*
 * Decides whether a VT_ADVERB hit is really an adverb: every hit is, unless its lower-cased text
 * is one of the -ly words listed in Constants.WORDS_TO_IGNORE_FOR_ADVERB_CHECKING.
 */
package com.calvitra.vtapi.types.analysis;

import com.calvitra.vtapi.config.Constants;

import java.util.Locale;

public class AdverbChecker {

    private static AdverbChecker instance = null;

    private AdverbChecker() {
    }

    public static synchronized AdverbChecker getInstance() {
        if (instance == null) {
            instance = new AdverbChecker();
        }
        return instance;
    }

    public boolean isAdverb(String word) {
        return !Constants.WORDS_TO_IGNORE_FOR_ADVERB_CHECKING.contains(word.toLowerCase(Locale.ROOT));
    }
}
