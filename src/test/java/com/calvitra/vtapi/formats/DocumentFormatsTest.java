/*
 * Scans one small document in each supported format through the real endpoints and worker, and
 * checks that every reader yields the same paragraphs and findings. The documents are built here
 * with the readers' own libraries, except the .doc, which POI cannot write: it is a committed
 * fixture that LibreOffice converted from the same paragraphs. Unreadable uploads end with the error
 * their reader's exception maps to.
 */
package com.calvitra.vtapi.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvitra.vtapi.ApiTestBase;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class DocumentFormatsTest extends ApiTestBase {

    /**
     * The heading is styled Heading1 in the .docx and \s1 in the .rtf, and is followed by a blank
     * line in the .pdf.
     */
    private static final String HEADING = "Introduction";

    /** A sentence of 33 words, a passive, an adverb with a slip, and a watch word; a blank paragraph between. */
    private static final List<String> BODY = List.of(
            "This sentence keeps going on and on with many words because the writers wanted to show how a very "
                    + "long sentence reads when it carries far more than thirty words in one breath.",
            "The report was written by the team.", "", "She quickly ate a apple.", "We utilize the data.");

    /**
     * One watch word, "utilize", which occurs once, in the last BODY paragraph, hence
     * totalOccurrences 1 in every format.
     */
    private static final Map<String, String> WATCHWORDS =
            Map.of("watchwords", "{\"entries\":[{\"pattern\":\"utilize\",\"group\":\"plain\"}]}");

    @Test
    void everyFormatGivesTheSameParagraphsAndFindings() throws Exception {
        // The same .docx bytes are also sent as .docm, so the docm path reads identical content
        // under its own extension.
        byte[] docx = docx();
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("sample.docx", docx);
        files.put("sample.docm", docx);
        files.put("sample.doc", getClass().getResourceAsStream("/formats/sample.doc").readAllBytes());
        files.put("sample.rtf", rtf().getBytes(StandardCharsets.US_ASCII));
        files.put("sample.pdf", pdf());
        Map<String, Long> ids = new LinkedHashMap<>();
        // Every file is submitted before any wait starts, so the scans can run while earlier ones
        // are still being awaited.
        files.forEach((name, data) -> ids.put(name, submit(name, data, WATCHWORDS)));
        // Expected paragraphs are the heading, then BODY without the empty string, since each
        // reader drops the blank paragraph. Index 1 is the long sentence, 2 the passive, 3 the
        // adverb sentence and 4 the watch word.
        List<String> texts = new ArrayList<>(List.of(HEADING));
        BODY.stream().filter(text -> !text.isEmpty()).forEach(texts::add);
        for (Map.Entry<String, Long> id : ids.entrySet()) {
            String name = id.getKey();
            awaitCompleted(id.getValue());
            ResponseEntity<Map> response = get("/api/v1/documents/" + id.getValue(), KEY, Map.class);
            assertEquals(HttpStatus.OK, response.getStatusCode(), name);
            List<Map> paragraphs = (List<Map>) response.getBody().get("paragraphs");
            assertEquals(texts, paragraphs.stream().map(paragraph -> paragraph.get("text")).toList(), name);
            assertEquals(1, ((List) paragraphs.get(1).get("veryLongSentences")).size(), name);
            assertEquals("write", ((Map) ((List) paragraphs.get(2).get("passives")).get(0)).get("verb"), name);
            assertEquals("quickly", ((Map) ((List) paragraphs.get(3).get("adverbs")).get(0)).get("text"), name);
            // "a apple" is the slip that must give at least one grammar issue.
            assertFalse(((List) paragraphs.get(3).get("grammarIssues")).isEmpty(), name);
            assertEquals(1, ((Map) response.getBody().get("watchwordResults")).get("totalOccurrences"), name);
        }
    }

    @Test
    void unreadableDocumentsEndWithTheirErrorCodes() throws Exception {
        byte[] junk = "not a document".getBytes(StandardCharsets.US_ASCII);
        // Plain text and junk named .pdf both answer 415, while junk named .docx answers 500: the
        // status follows from the exception the chosen reader throws.
        assertEquals(HttpStatus.UNSUPPORTED_MEDIA_TYPE, scan("notes.txt", junk, Map.of()).getStatusCode());
        assertEquals(HttpStatus.UNSUPPORTED_MEDIA_TYPE, scan("broken.pdf", junk, Map.of()).getStatusCode());
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, scan("broken.docx", junk, Map.of()).getStatusCode());
    }

    private static byte[] docx() throws Exception {
        WordprocessingMLPackage wordPackage = WordprocessingMLPackage.createPackage();
        wordPackage.getMainDocumentPart().addStyledParagraphOfText("Heading1", HEADING);
        BODY.forEach(wordPackage.getMainDocumentPart()::addParagraphOfText);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wordPackage.save(out);
        return out.toByteArray();
    }

    private static String rtf() {
        // The stylesheet defines \s0 as Normal and \s1 as heading 1. Every BODY entry, the empty
        // one included, is closed by \par, so the blank paragraph is written as an empty one.
        return "{\\rtf1\\ansi{\\stylesheet{\\s0 Normal;}{\\s1 heading 1;}}\n{\\pard\\s1 " + HEADING + "\\par}\n\\pard\\s0 "
                + String.join("\\par\n", BODY) + "\\par\n}";
    }

    /** Lines wrapped at 60 characters; the gap after the heading ends its paragraph. */
    private static byte[] pdf() throws Exception {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 11);
                content.setLeading(14);
                // Text starts 72 points from the left and 700 from the bottom, with 14-point
                // leading; the two newLine calls after the heading leave one empty line.
                content.newLineAtOffset(72, 700);
                content.showText(HEADING);
                content.newLine();
                content.newLine();
                for (String paragraph : BODY) {
                    // Each greedy match takes up to 60 characters that end before a space or at
                    // the end, and puts a line break after them. The empty BODY entry matches
                    // nothing, and "".split gives one empty string, so it prints an empty line.
                    for (String line : paragraph.replaceAll("(.{1,60})( |$)", "$1\n").split("\n")) {
                        content.showText(line);
                        content.newLine();
                    }
                }
                content.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }
}
