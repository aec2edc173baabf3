/*
 * LanguageTool's rule that flags a paragraph not ending in a punctuation mark, under the id
 * VT_PUNCTUATION_PARAGRAPH_END so it can be enabled and disabled apart from LanguageTool's own copy.
 */
package com.calvitra.vtapi.analysis.languagetool.rules;

import com.calvitra.vtapi.config.Constants;

import java.util.ResourceBundle;

import org.languagetool.Language;

public class PunctuationMarkAtParagraphEnd extends org.languagetool.rules.PunctuationMarkAtParagraphEnd {

    public PunctuationMarkAtParagraphEnd(ResourceBundle messages, Language language, boolean defaultActive) {
        super(messages, language, defaultActive);
    }

    @Override
    public String getId() {
        return Constants.RULE_PUNCTUATION_MARK_AT_PARAGRAPH_END;
    }
}
