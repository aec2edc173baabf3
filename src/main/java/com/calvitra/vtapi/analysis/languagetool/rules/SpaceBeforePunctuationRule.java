/*
 * Reports spaces or no-break spaces that come between a non-space character and one of ; : ! ? and
 * suggests deleting them. Each sentence is matched on its own, so the matcher's offsets are
 * relative to that sentence's text.
 */
package com.calvitra.vtapi.analysis.languagetool.rules;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.languagetool.AnalyzedSentence;
import org.languagetool.Language;
import org.languagetool.rules.Categories;
import org.languagetool.rules.ITSIssueType;
import org.languagetool.rules.Rule;
import org.languagetool.rules.RuleMatch;

public class SpaceBeforePunctuationRule extends Rule {
    // Whitespace immediately before ; : ! ? that follows a non-whitespace character.
    private static final java.util.regex.Pattern SPACE_BEFORE_MARK =
            java.util.regex.Pattern.compile("(?<=\\S)[ \\u00A0]+(?=[;:!?])");

    public SpaceBeforePunctuationRule(ResourceBundle messages, Language language, boolean defaultActive) {
        super(messages);
        setCategory(Categories.TYPOGRAPHY.getCategory(messages));
        setLocQualityIssueType(ITSIssueType.Typographical);
        if (!defaultActive) {
            setDefaultOff();
        }
    }

    @Override
    public String getId() {
        return "VT_SPACE_BEFORE_PUNCTUATION";
    }

    @Override
    public String getDescription() {
        return VtProofingMessages.get("space_before_punctuation_desc");
    }

    @Override
    public RuleMatch[] match(AnalyzedSentence sentence) {
        List<RuleMatch> ruleMatches = new ArrayList<>();
        java.util.regex.Matcher m = SPACE_BEFORE_MARK.matcher(sentence.getText());
        // A gap at the very start of a sentence, as in "  ?", is not reported, because the
        // lookbehind needs a non-space before it.
        while (m.find()) {
            RuleMatch ruleMatch = new RuleMatch(this, sentence, m.start(), m.end(),
                    VtProofingMessages.get("space_before_punctuation_msg"));
            // The lookarounds keep the letter and the mark outside the match, so the empty
            // replacement deletes only the gap: "Why  ?" matches 3..5 and becomes "Why?".
            ruleMatch.setSuggestedReplacements(List.of(""));
            ruleMatches.add(ruleMatch);
        }
        return toRuleMatchArray(ruleMatches);
    }
}
