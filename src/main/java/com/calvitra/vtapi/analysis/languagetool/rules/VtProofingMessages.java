/*
 * Loads the bundle once, when the class is first used. A missing key makes getString throw
 * MissingResourceException, and a missing bundle makes class initialisation fail.
 */
package com.calvitra.vtapi.analysis.languagetool.rules;

import java.util.ResourceBundle;

/**
 * Descriptions and messages for the proofing rules, read from a single resource bundle.
 *
 * <p>The suggested replacements in the rules are not stored here; they are set in the rule code.
 */
final class VtProofingMessages {

    private static final ResourceBundle BUNDLE = ResourceBundle
            .getBundle("analysis.languagetool.messages.VtProofingMessages");

    private VtProofingMessages() {
        // No instances
    }

    static String get(String key) {
        return BUNDLE.getString(key);
    }
}
