/*
 * Reads legacy Word .doc files with Apache POI HWPF. scanDocument takes each paragraph of the main
 * text range, removes embedded fields and turns control characters (paragraph and cell marks, line
 * breaks) into spaces, and hands each non-blank paragraph to the Analyser, flagged as a heading when
 * its style name starts with "heading". Paragraphs that the Analyser rejects as unsuitable are
 * skipped; a file POI cannot read fails with its IOException.
 */
package com.calvitra.vtapi.formats.doc;

import com.calvitra.vtapi.analysis.languagetool.Analyser;
import com.calvitra.vtapi.config.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.model.StyleDescription;
import org.apache.poi.hwpf.model.StyleSheet;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Range;

public class DOCUtils {

    private static DOCUtils instance = null;

    public static synchronized DOCUtils getInstance() {
        if (instance == null) {
            instance = new DOCUtils();
        }
        return instance;
    }

    public void scanDocument(Analyser analyser, byte[] data) throws IOException {
        try (HWPFDocument document = new HWPFDocument(new ByteArrayInputStream(data))) {
            Range range = document.getRange();
            StyleSheet styles = document.getStyleSheet();
            for (int i = 0; i < range.numParagraphs(); i++) {
                Paragraph paragraph = range.getParagraph(i);
                String text = Constants.CONTROL_CHARACTERS_PATTERN.matcher(Range.stripFields(paragraph.text())).replaceAll(" ");
                analyser.prepareDocumentParagraph(text, isHeading(styles, paragraph.getStyleIndex()));
            }
        }
    }

    private boolean isHeading(StyleSheet styles, int styleIndex) {
        StyleDescription style = styleIndex < styles.numStyles() ? styles.getStyleDescription(styleIndex) : null;
        return style != null && style.getName() != null && style.getName().toLowerCase().startsWith("heading");
    }
}
