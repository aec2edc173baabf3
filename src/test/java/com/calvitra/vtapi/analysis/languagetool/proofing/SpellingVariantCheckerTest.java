/*
 * Plain unit tests for SpellingVariantChecker over the packaged word lists.
 */
package com.calvitra.vtapi.analysis.languagetool.proofing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvitra.vtapi.types.dto.Paragraph;
import com.calvitra.vtapi.types.dto.ProofingFinding;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SpellingVariantCheckerTest {

    /**
     * Paragraphs get indexes 0 to n-1, and one more paragraph with index n and no text is
     * appended, so every check also passes over a paragraph without text.
     */
    private static List<ProofingFinding> check(DocumentLanguage language, String... texts) {
        List<Paragraph> paragraphs = new ArrayList<>();
        for (int i = 0; i < texts.length; i++) {
            paragraphs.add(Paragraph.builder().paragraphIndex((long) i).text(texts[i]).build());
        }
        paragraphs.add(Paragraph.builder().paragraphIndex((long) texts.length).build());
        return SpellingVariantChecker.getInstance().check(paragraphs, language);
    }

    private static List<String> suggestions(List<ProofingFinding> findings) {
        return findings.stream().map(f -> f.getSuggestions().get(0)).toList();
    }

    @Test
    void withoutLanguageSuggestsMostUsedForm() {
        // "Colour" and "colour" count together as "colour" (2) against "color" (1), so the more
        // used form wins. The first occurrence is "color" in paragraph 0: "The " takes characters
        // 0 to 3, so it runs from 4 up to the exclusive end 9.
        List<ProofingFinding> findings = check(null, "The color is red.", "Colour and colour again.");
        assertEquals(1, findings.size());
        ProofingFinding finding = findings.get(0);
        assertEquals("SPELLING_VARIANTS", finding.getCheckKey());
        assertEquals("VT_SPELLING_CONSISTENCY", finding.getRuleId());
        assertEquals("colour", finding.getSuggestions().get(0));
        assertEquals("colour", finding.getForms().get(0).getText());
        assertEquals(2, finding.getForms().get(0).getCount());
        assertEquals(3, finding.getOccurrences().size());
        assertEquals(0L, finding.getOccurrences().get(0).getParagraphIndex());
        assertEquals(4, finding.getOccurrences().get(0).getStart());
        assertEquals(9, finding.getOccurrences().get(0).getEnd());
    }

    @Test
    void withoutLanguageOneFormIsFine() {
        // A single form with no rival and no language gives no finding.
        assertTrue(check(null, "The colour is red.").isEmpty());
    }

    @Test
    void britishDocumentSuggestsBritishForm() {
        // The document's language beats frequency: "color" appears twice, yet the British "colour"
        // is suggested.
        assertEquals(List.of("colour"), suggestions(check(DocumentLanguage.EN_GB, "color color colour")));
    }

    @Test
    void americanDocumentFlagsSingleBritishForm() {
        // In an American document one British form is enough to be flagged, while the American
        // form alone passes.
        assertEquals(List.of("color"), suggestions(check(DocumentLanguage.EN_US, "The colour is red.")));
        assertTrue(check(DocumentLanguage.EN_US, "The color is red.").isEmpty());
    }

    @Test
    void canadianDocumentFollowsEachPairsNationalForm() {
        // Canadian usage takes the -ize form for organise/organize but the British "colour" for
        // color/colour. Text already in those forms gives no finding.
        assertEquals(List.of("organize", "colour"),
                suggestions(check(DocumentLanguage.EN_CA, "We organise it.", "The color is red.")));
        assertTrue(check(DocumentLanguage.EN_CA, "We organize the colour.").isEmpty());
    }

    @Test
    void excludedPairIsNotLinked() {
        // check/cheque is not linked as a pair, so neither both words together nor "check" alone
        // in a British document is reported.
        assertTrue(check(null, "Check the cheque.").isEmpty());
        assertTrue(check(DocumentLanguage.EN_GB, "Check the draft.").isEmpty());
    }
}
