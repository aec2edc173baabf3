/*
 * Scans the same n-gram candidates twice. The first pass keeps only the first spelling seen for
 * each lowercased phrase and flags phrases whose later spellings differ. The second pass records
 * traced hits for the flagged phrases only, so memory grows with varying phrases rather than with
 * all phrases. The hits become candidates with their varying word positions. These are capped,
 * folded by containment and overlap, and turned into findings ordered by their earliest
 * occurrence. All working state is local to a call, and the shared instance has no mutable fields.
 */
package com.calvitra.vtapi.analysis.languagetool.proofing;

import com.calvitra.vtapi.types.dto.Occurrence;
import com.calvitra.vtapi.types.dto.Paragraph;
import com.calvitra.vtapi.types.dto.PhraseForm;
import com.calvitra.vtapi.types.dto.ProofingFinding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Flags a repeated multi-word phrase that is capitalised in different ways at
 * different points in the document.
 *
 * <p>Candidate phrases are runs of two to five words joined by single spaces,
 * neither opened nor closed by a stop word, and not written entirely in upper
 * case. Phrases are grouped by their lowercased form; a group is reported only
 * when its spellings differ, ignoring the first word where it opens a sentence
 * unless it is capitalised there and lowercase elsewhere. Candidates whose
 * variation lies inside another candidate, or that overlap another candidate,
 * are folded together so each term yields one finding. Every occurrence's
 * exact span is returned.
 */
@Slf4j
public class CapitalisationConsistencyChecker {

    /**
     * Most inconsistent phrases kept per document; the most frequent ones are
     * kept and the rest are dropped.
     */
    public static final int MAX_CANDIDATES = 500;

    /** A word: leading letter, then letters, apostrophes or hyphens. */
    private static final Pattern WORD = Pattern.compile("[A-Za-z][A-Za-z'-]*");

    /** Candidate n-gram sizes. */
    private static final int MIN_WORDS = 2;
    /**
     * With MIN_WORDS at 2, each word can open at most four candidate windows, of two to five
     * words.
     */
    private static final int MAX_WORDS = 5;

    /** Function words that may not open or close a candidate phrase. */
    private static final Set<String> EDGE_STOPWORDS = Set.of(
            "a", "an", "the", "of", "and", "or", "to", "in", "on", "for", "with", "by",
            "at", "from", "as", "is", "are", "was", "were", "be", "our", "your", "their",
            "its", "this", "that", "these", "those", "we", "it");

    /** Null paragraph indices sort first. */
    private static final Comparator<Long> NULLS_FIRST = Comparator.nullsFirst(Comparator.naturalOrder());

    /** One word with its offsets in the paragraph. */
    private record Token(String text, int start, int end, boolean sentenceInitial) {}

    /** One matched phrase, traced back to the document. */
    private record Hit(Long paragraphIndex, int start, int end, String surface,
                       String[] words, boolean sentenceInitial) {}

    /**
     * A repeated phrase across the document - capitalised in different ways -
     * plus the word positions that vary.
     */
    private record Candidate(String[] words, Set<Integer> varying, List<Hit> hits) {}

    /**
     * This is the sole instance, since the private constructor below prevents any other; with no
     * instance fields, this one object serves every call.
     */
    private static final CapitalisationConsistencyChecker INSTANCE = new CapitalisationConsistencyChecker();

    private CapitalisationConsistencyChecker() {}

    public static CapitalisationConsistencyChecker getInstance() {
        return INSTANCE;
    }

    /**
     * Holds the first occurrence of a lowercased phrase as the paragraph text plus the phrase's
     * offsets, so later occurrences can be compared in place. varies flips to true once any later
     * spelling differs and is never reset.
     */
    private static final class FirstSeen {
        private final String text;
        private final int start;
        private final int end;
        private boolean varies;

        private FirstSeen(String text, int start, int end) {
            this.text = text;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * @param paragraphs the document's paragraphs
     * @return one finding per phrase capitalised in inconsistent ways
     */
    public List<ProofingFinding> check(List<Paragraph> paragraphs) {
        return check(paragraphs, paragraph -> false);
    }

    /**
     * @param paragraphs the document's paragraphs
     * @param isExcluded paragraphs to leave out of every scan
     * @return one finding per phrase capitalised in inconsistent ways
     */
    public List<ProofingFinding> check(List<Paragraph> paragraphs, Predicate<Paragraph> isExcluded) {
        // Paragraphs with null or empty text are dropped here, so later steps read getText without
        // null checks. Excluded paragraphs neither create keys nor count as occurrences.
        List<Paragraph> body = paragraphs.stream()
                .filter(paragraph -> paragraph.getText() != null && !paragraph.getText().isEmpty()
                        && !isExcluded.test(paragraph))
                .toList();
        Set<String> varyingKeys = findVaryingKeys(body);
        // When nothing varies, the second scan is skipped; a mutable list is returned, matching
        // the other path.
        if (varyingKeys.isEmpty()) {
            return new ArrayList<>();
        }
        // toCandidate yields null when the only difference is a capital at the start of a
        // sentence. For example, "Big data" after a full stop and "big data" mid-sentence give no
        // varying position: position 0 ignores the sentence-initial hit and position 1 is always
        // "data". Both folding filters below test against this full capped list, not against an
        // already filtered one.
        List<Candidate> inconsistent = cap(collectHits(body, varyingKeys).entrySet().stream()
                .map(entry -> toCandidate(entry.getKey(), entry.getValue()))
                .filter(Objects::nonNull)
                .toList());

        // A longer candidate whose variation lies entirely inside a shorter
        // candidate it contains is only a padded variant of that term.
        List<Candidate> unpadded = inconsistent.stream()
                .filter(longer -> inconsistent.stream()
                        .noneMatch(shorter -> isPaddedVersionOf(longer, shorter)))
                // A phrase overlapping another candidate around the same
                // variation is the same term, so it is one finding, not two.
                .filter(candidate -> inconsistent.stream()
                        .noneMatch(other -> isOverlappedBy(candidate, other)))
                .toList();

        // A candidate contained in a longer remaining candidate is covered by
        // that longer one's finding.
        return unpadded.stream()
                .filter(shorter -> unpadded.stream().noneMatch(longer ->
                        longer.words().length > shorter.words().length
                                && offsetOf(longer.words(), shorter.words()) >= 0))
                .map(candidate -> toFinding(candidate.hits()))
                .sorted(Comparator.<ProofingFinding, Long>comparing(
                        group -> group.getOccurrences().get(0).getParagraphIndex(), NULLS_FIRST)
                        .thenComparing(group -> group.getOccurrences().get(0).getStart()))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * The candidate keys that genuinely vary by capitalisation somewhere in the
     * document. Streamed - only the first occurrence of each key is kept, to tell
     * whether a later one is spelt identically.
     */
    private static Set<String> findVaryingKeys(List<Paragraph> paragraphs) {
        Map<String, FirstSeen> seen = new HashMap<>();
        for (Paragraph paragraph : paragraphs) {
            String text = paragraph.getText();
            forEachCandidate(text, (first, last) -> {
                String key = text.substring(first.start(), last.end()).toLowerCase(Locale.ROOT);
                FirstSeen f = seen.get(key);
                if (f == null) {
                    seen.put(key, new FirstSeen(text, first.start(), last.end()));
                } else if (!f.varies
                        && !text.regionMatches(first.start(), f.text, f.start, f.end - f.start)) {
                    // regionMatches is case-sensitive here, and both lengths are equal because the
                    // lowercased keys match, so any capitalisation difference sets the flag. Later
                    // occurrences are compared only with the first one, never with each other.
                    f.varies = true;
                }
            });
        }
        // Only flagged keys survive, so a phrase seen once, or always spelt the same way, is
        // dropped.
        Set<String> varying = new HashSet<>();
        seen.forEach((key, f) -> {
            if (f.varies) {
                varying.add(key);
            }
        });
        return varying;
    }

    /** Collects traced hits for the given (already identified) varying keys. */
    private static Map<String, List<Hit>> collectHits(List<Paragraph> paragraphs, Set<String> varyingKeys) {
        Map<String, List<Hit>> hitsByKey = new HashMap<>();
        for (Paragraph paragraph : paragraphs) {
            String text = paragraph.getText();
            forEachCandidate(text, (first, last) -> {
                String key = text.substring(first.start(), last.end()).toLowerCase(Locale.ROOT);
                if (!varyingKeys.contains(key)) {
                    return;
                }
                // Each hit keeps the exact surface text, its words split on the single spaces
                // isCandidate requires, and whether the first word opens a sentence.
                String surface = text.substring(first.start(), last.end());
                hitsByKey.computeIfAbsent(key, k -> new ArrayList<>()).add(new Hit(
                        paragraph.getParagraphIndex(), first.start(), last.end(),
                        surface, surface.split(" "), first.sentenceInitial()));
            });
        }
        return hitsByKey;
    }

    /**
     * Hands the first and last tokens of every candidate n-gram of the
     * paragraph to the consumer. Kept in one place so both passes see exactly
     * the same candidates.
     */
    private static void forEachCandidate(String text, BiConsumer<Token, Token> action) {
        List<Token> tokens = tokenise(text);
        // Windows of every size from MIN_WORDS to MAX_WORDS are tried; for example, three tokens
        // give two 2-word windows and one 3-word window. Only the first and last tokens are passed
        // on, because offsets and sentence position are all the callers need.
        for (int n = MIN_WORDS; n <= MAX_WORDS; n++) {
            for (int i = 0; i + n <= tokens.size(); i++) {
                List<Token> gram = tokens.subList(i, i + n);
                if (isCandidate(text, gram)) {
                    action.accept(gram.get(0), gram.get(gram.size() - 1));
                }
            }
        }
    }

    /**
     * Keeps the {@link #MAX_CANDIDATES} most frequent candidates, ties broken by
     * phrase, bounding the work done on pathological inputs.
     */
    private static List<Candidate> cap(List<Candidate> candidates) {
        // At or below the limit, the list is returned unchanged and in its original order.
        if (candidates.size() <= MAX_CANDIDATES) {
            return candidates;
        }
        log.debug("Capitalisation check: {} inconsistent phrases, keeping the {} most frequent",
                candidates.size(), MAX_CANDIDATES);
        // Sorting by hit count descending, then by the joined lowercase phrase, makes the kept set
        // deterministic whatever the map iteration order.
        return candidates.stream()
                .sorted(Comparator.comparingInt((Candidate c) -> c.hits().size()).reversed()
                        .thenComparing(c -> String.join(" ", c.words())))
                .limit(MAX_CANDIDATES)
                .toList();
    }

    /** Tokenises into words with exact offsets. */
    private static List<Token> tokenise(String text) {
        List<Token> tokens = new ArrayList<>();
        Matcher m = WORD.matcher(text);
        // Digits, spaces and other punctuation end a word, so "e-mail" and "don't" are single
        // tokens while "COVID19" yields only "COVID".
        while (m.find()) {
            tokens.add(new Token(m.group(), m.start(), m.end(), isSentenceInitial(text, m.start())));
        }
        return tokens;
    }

    /**
     * True when the word is preceded only by whitespace, or by whitespace
     * following a '.', '!' or '?'.
     */
    private static boolean isSentenceInitial(String text, int start) {
        int i = start - 1;
        while (i >= 0 && Character.isWhitespace(text.charAt(i))) {
            i--;
        }
        if (i < 0) {
            return true;
        }
        // At least one whitespace character must separate the word from the punctuation. So "Done.
        // Big" makes "Big" sentence-initial but "Done.Big" does not, and a word directly after a
        // quote or bracket is never sentence-initial.
        return i < start - 1 && ".!?".indexOf(text.charAt(i)) >= 0;
    }

    /** A run of tokens can form a candidate when joined by single spaces,
     * opened and closed by a non-stop word, and at least one word is not
     * entirely uppercase. */
    private static boolean isCandidate(String text, List<Token> gram) {
        for (int k = 1; k < gram.size(); k++) {
            Token previous = gram.get(k - 1);
            // Neighbouring words must be exactly one space apart, so tabs, double spaces, line
            // breaks or punctuation such as "data, big" break a phrase.
            if (gram.get(k).start() != previous.end() + 1 || text.charAt(previous.end()) != ' ') {
                return false;
            }
        }
        // Edge words are compared lowercased, so "The" is blocked just like "the". Stop words
        // inside the phrase, as in "Bank of England", are allowed.
        if (EDGE_STOPWORDS.contains(gram.get(0).text().toLowerCase(Locale.ROOT))
                || EDGE_STOPWORDS.contains(gram.get(gram.size() - 1).text().toLowerCase(Locale.ROOT))) {
            return false;
        }
        // At least one word must contain a lowercase letter: "API KEY" is rejected, while "API
        // key" is kept.
        return gram.stream().anyMatch(token -> !token.text().equals(token.text().toUpperCase(Locale.ROOT)));
    }

    /**
     * Builds the candidate a key was grouped from, or {@code null} when no
     * position varies. A position varies when its spellings differ, ignoring
     * the first word where it opens a sentence; the first word also varies when
     * it is capitalised at a sentence start and lowercase mid-sentence.
     */
    private static Candidate toCandidate(String key, List<Hit> hits) {
        // Every hit of a key has the same word count, because the lowercased key fixes the words,
        // so the first hit's length serves for all.
        int length = hits.get(0).words().length;
        Set<Integer> varying = new HashSet<>();
        for (int j = 0; j < length; j++) {
            Set<String> spellings = new HashSet<>();
            for (Hit h : hits) {
                if (j == 0 && h.sentenceInitial()) {
                    continue; // a sentence-initial word carries no capitalisation signal
                }
                spellings.add(h.words()[j]);
            }
            // Example: hits "Big Data" at a sentence start, "big data" and "big Data". Position 0
            // sees only "big", while position 1 sees "Data" and "data", so varying is {1}.
            if (spellings.size() > 1) {
                varying.add(j);
            }
        }
        if (varying.isEmpty()) {
            return null;
        }
        // This runs only after some other position varies, so a difference lying solely in a
        // sentence-opening capital never creates a candidate. In the example above it adds 0,
        // giving {0, 1}.
        if (firstWordMayVary(hits)) {
            varying.add(0);
        }
        // The words come from the lowercased key, so candidates are compared with each other
        // regardless of case.
        return new Candidate(key.split(" "), varying, hits);
    }

    /** True when the first word opens a sentence capitalised and is lowercase mid-sentence. */
    private static boolean firstWordMayVary(List<Hit> hits) {
        boolean capitalisedAtStart = hits.stream().anyMatch(
                h -> h.sentenceInitial() && Character.isUpperCase(h.words()[0].charAt(0)));
        boolean lowerCaseElsewhere = hits.stream().anyMatch(
                h -> !h.sentenceInitial() && Character.isLowerCase(h.words()[0].charAt(0)));
        return capitalisedAtStart && lowerCaseElsewhere;
    }

    /**
     * True when {@code longer} contains {@code shorter} as a word sequence and
     * every varying position of {@code longer} is inside that sequence.
     */
    private static boolean isPaddedVersionOf(Candidate longer, Candidate shorter) {
        // A candidate of equal or greater length is never a padded version, which also stops a
        // candidate from matching itself.
        if (shorter.words().length >= longer.words().length) {
            return false;
        }
        int offset = offsetOf(longer.words(), shorter.words());
        // Example: longer "cloud big data", varying at {1}, contains shorter "big data" at offset
        // 1. Since 1 lies in [1, 3), the longer candidate is a padded variant and is dropped.
        return offset >= 0 && longer.varying().stream()
                .allMatch(v -> v >= offset && v < offset + shorter.words().length);
    }

    /**
     * True when a suffix of {@code c} equals a prefix of {@code other} (or a
     * prefix of {@code c} equals a suffix of {@code other}), all of {@code c}'s
     * variation lies in the shared words, and {@code other} also varies outside
     * them.
     */
    private static boolean isOverlappedBy(Candidate c, Candidate other) {
        String[] a = c.words();
        String[] b = other.words();
        // Overlaps range from one word up to one less than the shorter phrase, so full containment
        // is left to the other filters.
        for (int n = 1; n < Math.min(a.length, b.length); n++) {
            final int k = n;
            int suffixStart = a.length - k;
            // Example: c is "big data" varying {1} and other is "data platform" varying {0, 1}.
            // With k at 1, c's last word equals other's first, c varies only there, and other also
            // varies at 1, so c is dropped.
            if (Arrays.equals(a, suffixStart, a.length, b, 0, k)
                    && c.varying().stream().allMatch(v -> v >= suffixStart)
                    && other.varying().stream().anyMatch(v -> v >= k)) {
                return true;
            }
            int otherSuffixStart = b.length - k;
            // This is the mirror case: c's first k words equal other's last k, c varies only
            // within them, and other varies before its shared suffix.
            if (Arrays.equals(a, 0, k, b, otherSuffixStart, b.length)
                    && c.varying().stream().allMatch(v -> v < k)
                    && other.varying().stream().anyMatch(v -> v < otherSuffixStart)) {
                return true;
            }
        }
        return false;
    }

    /** Where {@code shorter} occurs as a contiguous window of {@code longer}, or -1. */
    private static int offsetOf(String[] longer, String[] shorter) {
        for (int i = 0; i + shorter.length <= longer.length; i++) {
            if (Arrays.equals(longer, i, i + shorter.length, shorter, 0, shorter.length)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds the finding from the group's traced hits. The forms are listed
     * most frequent first, and the most frequent form is suggested.
     */
    private static ProofingFinding toFinding(List<Hit> hits) {
        Map<String, Integer> counts = new HashMap<>();
        // Forms are counted by exact surface text, so "Big Data" and "big data" are separate
        // forms.
        hits.forEach(h -> counts.merge(h.surface(), 1, Integer::sum));
        // Forms with equal counts sort by text in natural String order, where uppercase letters
        // come before lowercase.
        List<PhraseForm> forms = counts.entrySet().stream()
                .sorted(java.util.Map.Entry.<String, Integer>comparingByValue().reversed()
                        .thenComparing(java.util.Map.Entry.comparingByKey()))
                .map(e -> PhraseForm.builder().text(e.getKey()).count(e.getValue()).build())
                .collect(Collectors.toCollection(ArrayList::new));
        // Occurrences are ordered by paragraph index, nulls first, then by start; check relies on
        // the first one being the earliest when it orders findings.
        List<Occurrence> occurrences = hits.stream()
                .sorted(Comparator.comparing(Hit::paragraphIndex, NULLS_FIRST)
                        .thenComparingInt(Hit::start))
                .map(h -> Occurrence.builder()
                        .paragraphIndex(h.paragraphIndex()).start(h.start()).end(h.end()).build())
                .collect(Collectors.toCollection(ArrayList::new));
        // The list is never empty, because a candidate has at least two differing spellings and so
        // at least two hits. Example: "Big Data" three times and "big data" once gives forms [Big
        // Data 3, big data 1] and the suggestion "Big Data".
        String phrase = forms.get(0).getText();
        return ProofingFinding.builder()
                .checkKey(ProofingCheck.CAPITALISATION_OF_REPEATED_PHRASES.name())
                .ruleId("VT_CAPITALISATION_CONSISTENCY")
                .message(String.format("'%s' is capitalised in different ways", phrase))
                .forms(forms)
                .occurrences(occurrences)
                .suggestions(new ArrayList<>(List.of(phrase)))
                .build();
    }
}
