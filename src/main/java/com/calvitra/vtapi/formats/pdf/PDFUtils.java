/*
 * Reads .pdf files with PDFBox. scanDocument extracts the text in reading order and rebuilds
 * paragraphs from its lines: spaces around line breaks are dropped, a line ending in a dash runs on
 * into the next, a bullet starts a new paragraph and joins the text on its next line, a line ending
 * in a full stop ends its paragraph, and blank lines separate paragraphs. The remaining line breaks
 * inside a paragraph become spaces. Each non-blank paragraph goes to the Analyser; those it rejects
 * as unsuitable are skipped. A file PDFBox cannot read fails with its IOException.
 */
package com.calvitra.vtapi.formats.pdf;

import com.calvitra.vtapi.analysis.languagetool.Analyser;
import com.calvitra.vtapi.config.Constants;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

public class PDFUtils {

    private static PDFUtils instance = null;

    public static synchronized PDFUtils getInstance() {
        if (instance == null) {
            instance = new PDFUtils();
        }
        return instance;
    }

    public void scanDocument(Analyser analyser, byte[] data) throws IOException {
        String text;
        try (PDDocument document = PDDocument.load(data)) {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setLineSeparator("\n");
            stripper.setParagraphEnd("\n");
            text = stripper.getText(document);
        }
        text = Constants.PDF_NORMALIZE_FIRST_PATTERN.matcher(text).replaceAll("$1");
        text = Constants.PDF_NORMALIZE_SECOND_PATTERN.matcher(text).replaceAll("$1");
        text = Constants.PDF_NORMALIZE_THIRD_PATTERN.matcher(text).replaceAll("$1");
        text = Constants.PDF_NORMALIZE_FOURTH_PATTERN.matcher(text).replaceAll("\n\n$3");
        text = Constants.PDF_NORMALIZE_FIFTH_PATTERN.matcher(text).replaceAll("$1 ");
        text = Constants.PDF_NORMALIZE_SIXTH_PATTERN.matcher(text).replaceAll(".\n\n");
        for (String paragraph : Constants.PDF_NORMALIZE_SEVENTH_PATTERN.split(text)) {
            analyser.prepareDocumentParagraph(Constants.LINE_FEED_PATTERN.matcher(paragraph).replaceAll(" "), false);
        }
    }
}
