/*
 * Collects the results of a writing analysis for one document and rolls them up per paragraph and
 * per watch word. reset() starts a document. For each paragraph, clearParagraphData() installs
 * fresh lists, the add methods fill them, setParagraphData() hands those same list objects to the
 * paragraph, and addParagraph() and addWatchWords() record it. At the end, processDictionaryHits()
 * filters the hits by the detected language and tallies them, and fixParagraphsForWriter() turns
 * empty finding lists into null.
 */
package com.calvitra.vtapi.analysis.languagetool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calvitra.vtapi.types.dto.Adverb;
import com.calvitra.vtapi.types.dto.DictionaryHit;
import com.calvitra.vtapi.types.dto.GrammarIssue;
import com.calvitra.vtapi.types.dto.HiddenVerb;
import com.calvitra.vtapi.types.dto.LongWord;
import com.calvitra.vtapi.types.dto.Paragraph;
import com.calvitra.vtapi.types.dto.Passive;
import com.calvitra.vtapi.types.dto.ProofingFinding;
import com.calvitra.vtapi.types.dto.ProofingIssue;
import com.calvitra.vtapi.types.dto.Sentence;
import com.calvitra.vtapi.types.dto.WatchWordResult;
import com.calvitra.vtapi.types.dto.WriterSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Data
@AllArgsConstructor
@Builder
public class Analysis {

    @JsonIgnore
    protected AnalysisListener analysisListener;

    @JsonIgnore
    private HashSet<Object> elements;

    @JsonIgnore
    private ArrayList<WhiteListListener> whiteListListeners;

    /**
     * Filled by addWatchWords() and read by processDictionaryHits(); putting the same paragraph
     * again replaces its earlier hit list.
     */
    @JsonIgnore
    private Map<Paragraph, List<DictionaryHit>> dictionaryHitsByParagraph;

    private String languageDetected;
    private WriterSettings writerSettings;
    /**
     * These three counters are set to 1 by reset() and handed out one at a time by the matching
     * next methods.
     */
    private Long wordXParagraphIndex;
    private Long paragraphCounter;
    private Long paragraphIndex;
    /**
     * Outer key is pattern|language, plus |listId when present; inner key is the group name.
     */
    private Map<String, Map<String, WatchWordResult>> watchWordEntries;
    /**
     * Sum over paragraphs of distinct (start, end) spans, so overlapping hits on the same text
     * count once.
     */
    private Integer watchWordCount;
    private List<Paragraph> paragraphs;
    private List<Sentence> longSentences;
    private List<Sentence> veryLongSentences;
    private List<Sentence> otherSentences;
    private List<Passive> passives;
    private List<HiddenVerb> hiddenVerbs;
    private List<Adverb> adverbs;
    private List<GrammarIssue> grammarIssues;
    private List<ProofingIssue> proofingIssues;
    private List<LongWord> longWords;
    private List<ProofingFinding> proofingFindings;
    private String errorCode;
    private String errorMessage;

    public Analysis reset() {

        // reset() leaves the per-paragraph lists alone; clearParagraphData() is what creates them.
        this.paragraphCounter = 1L;
        this.paragraphIndex = 1L;
        this.wordXParagraphIndex = 1L;
        this.paragraphs = new ArrayList<>();
        this.watchWordEntries = new HashMap<>();
        this.watchWordCount = 0;
        this.dictionaryHitsByParagraph = new HashMap<>();
        this.errorCode = null;
        this.errorMessage = null;
        this.proofingFindings = null;
        this.elements = new HashSet<>();

        return this;
    }

    public GrammarIssue addGrammarIssue(GrammarIssue grammarIssue) {

        this.grammarIssues.add(grammarIssue);

        return grammarIssue;
    }

    public ProofingIssue addProofingIssue(ProofingIssue proofingIssue) {

        this.proofingIssues.add(proofingIssue);

        return proofingIssue;
    }

    public HiddenVerb addHiddenVerb(HiddenVerb hiddenVerb) {

        this.hiddenVerbs.add(hiddenVerb);

        return hiddenVerb;
    }

    public Adverb addAdverb(Adverb adverb) {

        this.adverbs.add(adverb);

        return adverb;
    }

    public Passive addPassive(Passive passive) {

        this.passives.add(passive);

        return passive;
    }

    public Sentence addSentence(Sentence sentence) {

        // Very long is tested first, so each sentence lands in exactly one list: with thresholds
        // 40 and 25, 45 words goes to very long, 30 to long, and 24 to other.
        if (sentence.getWordCount() >= this.writerSettings.getVeryLongSentenceWordCount()) {
            this.veryLongSentences.add(sentence);
        } else if (sentence.getWordCount() >= this.writerSettings.getLongSentenceWordCount()) {
            this.longSentences.add(sentence);
        } else {
            this.otherSentences.add(sentence);
        }

        return sentence;
    }

    public Paragraph addParagraph(Paragraph paragraph) {

        this.paragraphs.add(paragraph);

        return paragraph;
    }

    public void addWatchWords(Paragraph paragraph, List<DictionaryHit> dictionaryHits) {

        this.dictionaryHitsByParagraph.put(paragraph, dictionaryHits);
    }

    public void clearParagraphData() {

        // New lists are created rather than cleared, because setParagraphData() gave the previous
        // lists to a paragraph and clear() would erase that paragraph's findings.
        this.otherSentences = new ArrayList<>();
        this.longSentences = new ArrayList<>();
        this.veryLongSentences = new ArrayList<>();
        this.passives = new ArrayList<>();
        this.hiddenVerbs = new ArrayList<>();
        this.adverbs = new ArrayList<>();
        this.grammarIssues = new ArrayList<>();
        this.proofingIssues = new ArrayList<>();
        this.longWords = new ArrayList<>();
    }

    public void setParagraphData(Paragraph paragraph) {

        // The paragraph shares these list objects, so it sees anything added to them until
        // clearParagraphData() replaces them.
        paragraph.setPassives(this.passives);
        paragraph.setHiddenVerbs(this.hiddenVerbs);
        paragraph.setGrammarIssues(this.grammarIssues);
        // Proofing issues become null here at once, while the other empty lists are nulled later
        // by fixParagraphsForWriter(); longWords is never nulled, and otherSentences is not
        // attached to the paragraph.
        paragraph.setProofingIssues(this.proofingIssues.isEmpty() ? null : this.proofingIssues);
        paragraph.setAdverbs(this.adverbs);
        paragraph.setLongSentences(this.longSentences);
        paragraph.setVeryLongSentences(this.veryLongSentences);
        paragraph.setLongWords(this.longWords);
    }

    public Long nextWordXParagraphIndex() {

        // Returns the current value and then advances, so after reset() the calls yield 1, 2, 3
        // and so on.
        Long wordXParagraphIndex = this.wordXParagraphIndex;
        this.wordXParagraphIndex++;
        return wordXParagraphIndex;
    }

    public Long nextParagraphIndex() {

        Long paragraphIndex = this.paragraphIndex;
        this.paragraphIndex++;
        return paragraphIndex;
    }

    public Long nextParagraphCounter() {

        Long paragraphCounter = this.paragraphCounter;
        this.paragraphCounter++;
        return paragraphCounter;
    }

    public void fixParagraphsForWriter() {

        // Each list read here must be non-null, so this runs once per analysis, after every
        // paragraph got its lists from setParagraphData().
        this.paragraphs.forEach((paragraph) -> {
            if (paragraph.getPassives().isEmpty()) {
                paragraph.setPassives(null);
            }

            if (paragraph.getHiddenVerbs().isEmpty()) {
                paragraph.setHiddenVerbs(null);
            }

            if (paragraph.getAdverbs().isEmpty()) {
                paragraph.setAdverbs(null);
            }

            if (paragraph.getGrammarIssues().isEmpty()) {
                paragraph.setGrammarIssues(null);
            }

            if (paragraph.getVeryLongSentences().isEmpty()) {
                paragraph.setVeryLongSentences(null);
            }

            if (paragraph.getLongSentences().isEmpty()) {
                paragraph.setLongSentences(null);
            }
        });
    }

    public void processDictionaryHits() {

        // Iteration order of the HashMap is unspecified, but the tallies and the count do not
        // depend on it.
        this.dictionaryHitsByParagraph.forEach((paragraph, value) -> {

            List<DictionaryHit> dictionaryHits = value.stream()

                    .filter(dictionaryHit -> {

                        // Keep hits that match detected language OR are language agnostic ("all")
                        return dictionaryHit.getLanguage().equalsIgnoreCase("all")
                                || dictionaryHit.getLanguage().equalsIgnoreCase(this.languageDetected);
                    })

                    .map(dictionaryHit -> {
                        // For example, pattern "utilize", language "en" and listId 7 give
                        // "utilize|en|7", or "utilize|en" with no listId, so the same pattern from
                        // different lists is tallied apart.
                        String key = dictionaryHit.getPattern()
                                + "|"
                                + dictionaryHit.getLanguage()
                                + (dictionaryHit.getListId() != null ? "|" + dictionaryHit.getListId() : "");

                        // computeIfAbsent creates the group map on the first hit for a key and
                        // reuses it on every later hit.
                        Map<String, WatchWordResult> resultsByGroup = this.watchWordEntries.computeIfAbsent(key, k -> new HashMap<>());

                        dictionaryHit.getGroup().forEach(group -> {

                            // A hit may belong to several groups, and each group is counted
                            // separately under the same key.
                            WatchWordResult result = resultsByGroup.get(group);

                            // The first hit for a key and group creates a result whose occurrences
                            // starts at 1.
                            if (result == null) {

                                result = WatchWordResult.builder()
                                        .group(group)
                                        .language(dictionaryHit.getLanguage())
                                        .occurrences(1)
                                        .pattern(dictionaryHit.getPattern())
                                        .caseSensitive(dictionaryHit.getCaseSensitive())
                                        .description(dictionaryHit.getDescription())
                                        .suggestions(dictionaryHit.getSuggestions())
                                        .listId(dictionaryHit.getListId())
                                        .listName(dictionaryHit.getListName())
                                        .build();

                                resultsByGroup.put(group, result);
                            } else if (result.getLanguage().equals(dictionaryHit.getLanguage())
                                    && result.getCaseSensitive().equals(dictionaryHit.getCaseSensitive())
                                    && result.getGroup().equals(group)) {

                                result.setOccurrences(result.getOccurrences() + 1);
                            }
                        });

                        // The map step is used only for its tallying side effect; every hit that
                        // passed the filter is kept.
                        return dictionaryHit;
                    })
                    .collect(Collectors.toList());

            // The paragraph keeps only the language-matched hits; for example, spans (3,8), (3,8)
            // and (10,14) add 2 to watchWordCount.
            paragraph.setWatchwords(dictionaryHits);
            // count distinct (start, end) spans so overlapping hits count once
            this.watchWordCount += (int) dictionaryHits
                    .stream()
                    .map(dictionaryHit -> Arrays.asList(dictionaryHit.getStart(), dictionaryHit.getEnd()))
                    .distinct()
                    .count();
        });
    }
}
