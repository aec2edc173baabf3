/*
 * Sums what SentenceDescriptor measures over a run of sentences, sorting sentences as long or very
 * long by the writer settings' thresholds, and turns the sums into SentenceStats with readability
 * scores: Flesch reading ease, Flesch-Kincaid grade and LIX. The scores are 0 while no words have
 * been counted. toSentenceStatsWithoutWhiteList scores the real syllable counts of white-listed
 * words instead of the fixed amount they add.
 */
package com.calvitra.vtapi.analysis.languagetool;

import com.calvitra.vtapi.types.dto.SentenceStats;
import com.calvitra.vtapi.types.dto.WriterSettings;

public class LanguageStats {

    private final WriterSettings writerSettings;

    private int sentenceCount;
    private int wordCount;
    private int syllableCount;
    private int noWhiteListSyllableCount;
    private int lixLongWordCount;
    private int longWordCount;
    private int passiveCount;
    private int longSentenceCount;
    private int veryLongSentenceCount;

    public LanguageStats(WriterSettings writerSettings) {
        this.writerSettings = writerSettings;
    }

    public void add(SentenceDescriptor sentence) {
        sentenceCount++;
        wordCount += sentence.getWordCount();
        syllableCount += sentence.getSyllableCount();
        noWhiteListSyllableCount += sentence.getNoWhiteListSyllableCount();
        lixLongWordCount += sentence.getLixLongWordCount();
        longWordCount += sentence.getLongWords().size();
        if (sentence.isPassive()) {
            passiveCount++;
        }
        // Very long is tested first, as Analysis.addSentence does, so a sentence counts once.
        if (sentence.getWordCount() >= writerSettings.getVeryLongSentenceWordCount()) {
            veryLongSentenceCount++;
        } else if (sentence.getWordCount() >= writerSettings.getLongSentenceWordCount()) {
            longSentenceCount++;
        }
    }

    public SentenceStats toSentenceStats() {
        return toSentenceStats(syllableCount);
    }

    public SentenceStats toSentenceStatsWithoutWhiteList() {
        return toSentenceStats(noWhiteListSyllableCount);
    }

    private SentenceStats toSentenceStats(int syllables) {
        double wordsPerSentence = sentenceCount == 0 ? 0 : (double) wordCount / sentenceCount;
        double syllablesPerWord = wordCount == 0 ? 0 : (double) syllables / wordCount;
        boolean scored = wordCount > 0;
        return SentenceStats.builder()
                .sentenceCount(sentenceCount)
                .wordCount(wordCount)
                .syllableCount(syllables)
                .lixLongWordCount(lixLongWordCount)
                .longWordCount(longWordCount)
                .passiveCount(passiveCount)
                .longSentenceCount(longSentenceCount)
                .veryLongSentenceCount(veryLongSentenceCount)
                .fleschReadingEase(scored ? 206.835 - 1.015 * wordsPerSentence - 84.6 * syllablesPerWord : 0)
                .fleschKincaidGrade(scored ? 0.39 * wordsPerSentence + 11.8 * syllablesPerWord - 15.59 : 0)
                .lix(scored ? wordsPerSentence + 100.0 * lixLongWordCount / wordCount : 0)
                .build();
    }

    public void reset() {
        sentenceCount = 0;
        wordCount = 0;
        syllableCount = 0;
        noWhiteListSyllableCount = 0;
        lixLongWordCount = 0;
        longWordCount = 0;
        passiveCount = 0;
        longSentenceCount = 0;
        veryLongSentenceCount = 0;
    }
}
