/*
 * Reads .docx and .docm files with docx4j. scanDocument walks every paragraph of the main document
 * part, those inside tables and content controls included, takes its text, removes the Word field
 * instructions that docx4j reports as text (REF, HYPERLINK, PAGEREF, TOC) and hands each non-blank
 * paragraph to the Analyser, flagged as a heading when its style is a heading or title style.
 * Paragraphs that the Analyser rejects as unsuitable are skipped; a file docx4j cannot open fails
 * with its Docx4JException.
 */
package com.calvitra.vtapi.formats.docx;

import com.calvitra.vtapi.analysis.languagetool.Analyser;
import com.calvitra.vtapi.config.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.regex.Pattern;

import org.docx4j.TextUtils;
import org.docx4j.TraversalUtil;
import org.docx4j.finders.ClassFinder;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart;
import org.docx4j.wml.P;
import org.docx4j.wml.Style;

public class DocXUtils {

    /**
     * Style names (or ids, when the style is not defined) that mark a heading, such as
     * "heading 1", "Heading1" or "Title".
     */
    private static final Pattern HEADING_STYLE_PATTERN = Pattern.compile("heading|title", Pattern.CASE_INSENSITIVE);

    private static DocXUtils instance = null;

    public static synchronized DocXUtils getInstance() {
        if (instance == null) {
            instance = new DocXUtils();
        }
        return instance;
    }

    public void scanDocument(Analyser analyser, byte[] data) throws IOException, Docx4JException {
        WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.load(new ByteArrayInputStream(data));
        MainDocumentPart mainDocumentPart = wordMLPackage.getMainDocumentPart();
        StyleDefinitionsPart styles = mainDocumentPart.getStyleDefinitionsPart();
        ClassFinder finder = new ClassFinder(P.class);
        new TraversalUtil(mainDocumentPart.getContent(), finder);
        for (Object found : finder.results) {
            P paragraph = (P) found;
            String text = TextUtils.getText(paragraph);
            text = Constants.REF_PATTERN.matcher(text).replaceAll("");
            text = Constants.LINK_PATTERN.matcher(text).replaceAll("");
            text = Constants.PAGE_PATTERN.matcher(text).replaceAll("");
            text = Constants.TOC_PATTERN.matcher(text).replaceAll("");
            analyser.prepareDocumentParagraph(text, isHeading(paragraph, styles));
        }
    }

    private boolean isHeading(P paragraph, StyleDefinitionsPart styles) {
        if (paragraph.getPPr() == null || paragraph.getPPr().getPStyle() == null) {
            return false;
        }
        String styleName = paragraph.getPPr().getPStyle().getVal();
        Style style = styles == null ? null : styles.getStyleById(styleName);
        if (style != null && style.getName() != null) {
            styleName = style.getName().getVal();
        }
        return styleName != null && HEADING_STYLE_PATTERN.matcher(styleName).lookingAt();
    }
}
