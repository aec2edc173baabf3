/*
 * Sorts LanguageTool rule matches into proofing checks by testing rule type, id and category in a
 * fixed order, and the first test that fits wins. Spelling rules are excluded first and
 * compound-modifier rules are caught next. The comma/parenthesis whitespace rule is admitted only
 * for whitespace before a comma or full stop.
 */
package com.calvitra.vtapi.analysis.languagetool.proofing;

import java.util.Set;
import java.util.regex.Pattern;

import org.languagetool.rules.Category;
import org.languagetool.rules.Rule;
import org.languagetool.rules.RuleMatch;
import org.languagetool.rules.spelling.SpellingCheckRule;

/**
 * Assigns each LanguageTool match to a {@link ProofingCheck}, or null when the
 * match belongs to none. Keyed on the rule's identity rather than its message
 * text.
 */
public final class ProofingCheckMapper {

    private static final String COMPOUNDING_CATEGORY = "COMPOUNDING";

    /** LanguageTool rules treated as compound-modifier rules by name. */
    private static final Set<String> NAMED_COMPOUND_RULES = Set.of(
            "CA_FOLLOW_UP",
            "STATE_OF_THE_ART",
            "DECISION_MAKING",
            "END_TO_END_HYPHEN",
            "UP_TO_DATE_HYPHEN"
    );

    /** The LanguageTool rules that flag an unpaired bracket or quote. */
    private static final Set<String> UNCLOSED_RULES = Set.of(
            "EN_UNPAIRED_BRACKETS",
            "EN_UNPAIRED_QUOTES"
    );

    /**
     * LanguageTool's comma/parenthesis whitespace rule; only its matches with
     * whitespace before a comma or full stop are reported.
     */
    private static final String COMMA_PARENTHESIS_WHITESPACE = "COMMA_PARENTHESIS_WHITESPACE";

    /** Whitespace immediately before a comma or full stop. */
    private static final Pattern WHITESPACE_BEFORE_COMMA_OR_STOP =
            Pattern.compile("(?s).*[\\s\\u00A0][,.]");

    private ProofingCheckMapper() {}

    /**
     * matchedText is read only for the comma/parenthesis rule and may be null; a null return means
     * no check applies.
     */
    public static ProofingCheck map(RuleMatch match, String matchedText) {
        Rule rule = match.getRule();
        String id = rule.getId();

        // Spelling matches belong to no proofing check.
        if (rule instanceof SpellingCheckRule) {
            // Because this test runs first, a spelling rule is never classified by the id or
            // category tests below.
            return null;
        }

        if (isCompoundModifierRule(rule)) {
            return ProofingCheck.COMPOUND_MODIFIERS;
        }

        if (UNCLOSED_RULES.contains(id)) {
            return ProofingCheck.UNCLOSED_BRACKETS_AND_QUOTES;
        }

        if ("VT_REPEATED_SPACES".equals(id)) {
            return ProofingCheck.REPEATED_SPACES;
        }
        if ("VT_SPACE_BEFORE_PUNCTUATION".equals(id)) {
            return ProofingCheck.SPACE_BEFORE_PUNCTUATION;
        }

        // Of the comma/parenthesis rule's matches, only a space before "," or
        // "." counts as a space before punctuation.
        if (COMMA_PARENTHESIS_WHITESPACE.equals(id) && matchedText != null
                && WHITESPACE_BEFORE_COMMA_OR_STOP.matcher(matchedText).matches()) {
            // The pattern must match the whole text, across line breaks, ending in whitespace or a
            // no-break space followed by "," or ".". For example, "word ," matches but "( word"
            // does not.
            return ProofingCheck.SPACE_BEFORE_PUNCTUATION;
        }

        return null;
    }

    /**
     * Whether {@code rule} looks at a hyphen or compound structure, by its id or
     * by its category.
     */
    public static boolean isCompoundModifierRule(Rule rule) {
        String id = rule.getId();
        // The id tests are substring matches, so any id containing "HYPHEN" or "COMPOUND" counts,
        // whatever the rule checks.
        if ("VT_COMPOUND_MODIFIER".equals(id)
                || id.contains("HYPHEN")
                || id.contains("COMPOUND")
                || NAMED_COMPOUND_RULES.contains(id)) {
            return true;
        }

        // This falls back to the rule's category; a missing category or category id means the rule
        // is not treated as compound.
        Category category = rule.getCategory();
        return category != null && category.getId() != null
                && COMPOUNDING_CATEGORY.equals(category.getId().toString());
    }
}
