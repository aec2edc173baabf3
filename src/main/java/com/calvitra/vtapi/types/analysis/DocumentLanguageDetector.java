/*
 * Detects a document's language from the text of its paragraphs with LanguageTool's
 * LanguageIdentifier, and returns it as an upper-case code such as "EN" or "FR". "EN" is returned
 * when no language is detected.
 */
package com.calvitra.vtapi.types.analysis;

import com.calvitra.vtapi.types.dto.Paragraph;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.languagetool.Language;
import org.languagetool.language.LanguageIdentifier;

public class DocumentLanguageDetector {

    private static DocumentLanguageDetector instance = null;

    private final LanguageIdentifier languageIdentifier = new LanguageIdentifier();

    private DocumentLanguageDetector() {
    }

    public static synchronized DocumentLanguageDetector getInstance() {
        if (instance == null) {
            instance = new DocumentLanguageDetector();
        }
        return instance;
    }

    public String detectLanguage(List<Paragraph> paragraphs) {
        String text = paragraphs.stream().map(Paragraph::getText).collect(Collectors.joining("\n"));
        Language language = languageIdentifier.detectLanguage(text);
        return language == null ? "EN" : language.getShortCode().toUpperCase(Locale.ROOT);
    }
}
