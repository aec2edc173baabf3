/*
 * Builds a four-paragraph .docx with known proofing problems, scans it through the upload endpoint
 * and worker, and reads the per-paragraph proofingIssues and the document-level proofingFindings
 * from the fetched result. The proofingChecks form field switches the checks on, and
 * hyphenationExceptions stops compound-modifier issues for the phrases it lists.
 */
package com.calvitra.vtapi.analysis.languagetool.proofing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvitra.vtapi.ApiTestBase;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ProofingScanTest extends ApiTestBase {

    /**
     * Paragraph 0 holds "colour" and "Big Data"; paragraph 1 holds "color", "big data" and "long
     * term"; paragraph 2 has a doubled space and a space before "?"; paragraph 3 opens a bracket
     * that is never closed.
     */
    private static final String[] TEXT = {
        "The colour of the Big Data report is fine.",
        "We chose a color for big data and a long term plan.",
        "Is this  right ?",
        "The results (see the annex are clear."};

    /**
     * Fails the test unless the fetched result has no errorCode, so the key checks never run
     * against a failed scan.
     */
    private Map scan(Map<String, String> fields) throws Exception {
        Map result = scan("proofing.docx", docx(TEXT), fields).getBody();
        assertEquals(null, result.get("errorCode"));
        return result;
    }

    private static List<String> issueKeys(Map result) {
        // A paragraph can come back without a proofingIssues list, so nulls are dropped before
        // flattening the keys of all paragraphs into one list.
        return ((List<Map>) result.get("paragraphs")).stream()
                .map(p -> (List<Map>) p.get("proofingIssues")).filter(Objects::nonNull).flatMap(List::stream)
                .map(i -> (String) i.get("checkKey")).collect(Collectors.toList());
    }

    @Test
    void proofingScanReportsIssuesAndFindings() throws Exception {
        Map result = scan(Map.of("proofingChecks", "true", "documentLanguage", "EN_GB"));
        List<String> keys = issueKeys(result);
        for (String key : List.of("REPEATED_SPACES", "SPACE_BEFORE_PUNCTUATION", "COMPOUND_MODIFIERS", "UNCLOSED_BRACKETS_AND_QUOTES")) {
            assertTrue(keys.contains(key), key + " in " + keys);
        }
        // Paragraph 1 is the one holding "long term", the only compound modifier in TEXT.
        Map compound = ((List<Map>) ((List<Map>) result.get("paragraphs")).get(1).get("proofingIssues")).stream()
                .filter(i -> "COMPOUND_MODIFIERS".equals(i.get("checkKey"))).findFirst().orElseThrow();
        assertEquals(List.of("long-term"), compound.get("suggestions"));
        Map<String, List> findings = ((List<Map>) result.get("proofingFindings")).stream()
                .collect(Collectors.toMap(f -> (String) f.get("checkKey"), f -> (List) f.get("suggestions")));
        // With EN_GB, the color/colour pair is reported with the British "colour" as its
        // suggestion.
        assertEquals(List.of("colour"), findings.get("SPELLING_VARIANTS"));
        assertTrue(findings.containsKey("CAPITALISATION_OF_REPEATED_PHRASES"));
    }

    @Test
    void hyphenationExceptionsAndProofingOffDropIssues() throws Exception {
        Map excepted = scan(Map.of("proofingChecks", "true", "hyphenationExceptions", "[\"long term\"]"));
        assertFalse(issueKeys(excepted).contains("COMPOUND_MODIFIERS"));
        assertTrue(issueKeys(excepted).contains("REPEATED_SPACES"));

        // With no form fields, proofing stays off, so there are no issues at all and the findings
        // key is absent rather than empty.
        Map off = scan(Map.of());
        assertEquals(List.of(), issueKeys(off));
        assertNull(off.get("proofingFindings"));
    }
}
