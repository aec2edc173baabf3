/*
 * Turns a caller-supplied language code into one of four English variants, or into an empty
 * result.
 */
package com.calvitra.vtapi.analysis.languagetool.proofing;

import java.util.Locale;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/**
 * The language variant quality is checked in. It is named by the caller;
 * there is no auto-detection.
 */
@Slf4j
public enum DocumentLanguage {
    EN_US, EN_GB, EN_AU, EN_CA;

    /**
     * Parses the requested language. Anything blank or unrecognised yields an
     * empty result.
     */
    public static Optional<DocumentLanguage> fromRequest(String documentLanguage) {
        // Null and blank input return empty without logging a warning.
        if (documentLanguage == null || documentLanguage.isBlank()) {
            return Optional.empty();
        }
        try {
            // Surrounding spaces and case are ignored, so " en_gb " gives EN_GB, while a
            // hyphenated "en-GB" matches no constant and goes to the catch.
            return Optional.of(valueOf(documentLanguage.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            log.warn("Unknown documentLanguage '{}', only inconsistent spellings are checked", documentLanguage);
            return Optional.empty();
        }
    }
}
