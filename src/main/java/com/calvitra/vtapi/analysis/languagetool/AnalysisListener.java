/*
 * Hears of each measured sentence and each finished paragraph during an analysis. Every sentence
 * is added to all the registered statistics; what happens at a paragraph boundary is up to the
 * subclass.
 */
package com.calvitra.vtapi.analysis.languagetool;

import com.calvitra.vtapi.types.dto.Paragraph;
import com.calvitra.vtapi.types.exceptions.InterruptLongJobException;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnalysisListener {

    private final Map<String, LanguageStats> stats = new LinkedHashMap<>();

    public void registerStats(String name, LanguageStats languageStats) {
        stats.put(name, languageStats);
    }

    public void newSentence(SentenceDescriptor sentenceDescriptor) {
        stats.values().forEach(languageStats -> languageStats.add(sentenceDescriptor));
    }

    public abstract void newParagraph(Paragraph paragraph) throws InterruptLongJobException;
}
