/*
 * Reads .rtf files with the JDK's RTFEditorKit. scanDocument loads the file into a styled document
 * and hands the text of each paragraph element to the Analyser, flagged as a heading when the
 * paragraph's style name starts with "heading", skipping blank paragraphs and those the Analyser
 * rejects as unsuitable. Failures surface as the kit's IOException or BadLocationException.
 */
package com.calvitra.vtapi.formats.rtf;

import com.calvitra.vtapi.analysis.languagetool.Analyser;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.rtf.RTFEditorKit;

public class RTFUtils {

    private static RTFUtils instance = null;

    public static synchronized RTFUtils getInstance() {
        if (instance == null) {
            instance = new RTFUtils();
        }
        return instance;
    }

    public void scanDocument(Analyser analyser, byte[] data) throws IOException, BadLocationException {
        DefaultStyledDocument document = new DefaultStyledDocument();
        new RTFEditorKit().read(new ByteArrayInputStream(data), document, 0);
        Element root = document.getDefaultRootElement();
        for (int i = 0; i < root.getElementCount(); i++) {
            Element paragraph = root.getElement(i);
            String text = document.getText(paragraph.getStartOffset(), paragraph.getEndOffset() - paragraph.getStartOffset());
            analyser.prepareDocumentParagraph(text, isHeading(paragraph.getAttributes().getResolveParent()));
        }
    }

    private boolean isHeading(AttributeSet style) {
        Object name = style == null ? null : style.getAttribute(StyleConstants.NameAttribute);
        return name != null && name.toString().toLowerCase().startsWith("heading");
    }
}
