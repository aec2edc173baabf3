/*
 * Flags every run of two or more spaces or no-break spaces in a paragraph and suggests a single
 * space. match joins the sentence texts into one string and records where each sentence starts in
 * it. This lets a run that crosses a sentence boundary still be found. sentenceIndexAt then maps
 * each hit back to the sentence that holds its start.
 */
package com.calvitra.vtapi.analysis.languagetool.rules;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.languagetool.AnalyzedSentence;
import org.languagetool.Language;
import org.languagetool.rules.Categories;
import org.languagetool.rules.ITSIssueType;
import org.languagetool.rules.RuleMatch;
import org.languagetool.rules.TextLevelRule;

public class RepeatedSpacesRule extends TextLevelRule {
    private static final Pattern REPEATED_SPACES = Pattern.compile("[ \\u00A0]{2,}");

    public RepeatedSpacesRule(ResourceBundle messages, Language language, boolean defaultActive) {
        super(messages);
        super.setCategory(Categories.TYPOGRAPHY.getCategory(messages));
        setLocQualityIssueType(ITSIssueType.Typographical);
        if (!defaultActive) {
            setDefaultOff();
        }
    }

    @Override
    public String getId() {
        return "VT_REPEATED_SPACES";
    }

    @Override
    public String getDescription() {
        return VtProofingMessages.get("repeated_spaces_desc");
    }

    @Override
    public RuleMatch[] match(List<AnalyzedSentence> sentences) {
        StringBuilder text = new StringBuilder();
        // sentenceStarts[n] is the offset of sentence n in the joined text. For texts "A. " and "
        // B" the starts are 0 and 3, so the run at 2..4 belongs to sentence 0.
        int[] sentenceStarts = new int[sentences.size()];
        for (int n = 0; n < sentences.size(); n++) {
            sentenceStarts[n] = text.length();
            text.append(sentences.get(n).getText());
        }
        List<RuleMatch> ruleMatches = new ArrayList<>();
        Matcher m = REPEATED_SPACES.matcher(text);
        while (m.find()) {
            AnalyzedSentence sentence = sentences.get(sentenceIndexAt(sentenceStarts, m.start()));
            RuleMatch ruleMatch = new RuleMatch(this, sentence, m.start(), m.end(),
                    VtProofingMessages.get("repeated_spaces_msg"));
            ruleMatch.setSuggestedReplacements(List.of(" "));
            ruleMatches.add(ruleMatch);
        }
        return toRuleMatchArray(ruleMatches);
    }

    /**
     * Returns the last sentence whose start is at or before position. An empty sentence shares its
     * start with the next one, so the later one wins.
     */
    private static int sentenceIndexAt(int[] sentenceStarts, int position) {
        int index = 0;
        for (int n = 0; n < sentenceStarts.length; n++) {
            if (sentenceStarts[n] <= position) {
                index = n;
            }
        }
        return index;
    }

    @Override
    public int minToCheckParagraph() {
        return 0;
    }
}
