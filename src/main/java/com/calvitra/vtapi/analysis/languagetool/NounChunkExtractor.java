/*
 * Turns a LanguageTool-analyzed sentence into noun-phrase chunks with offsets into the paragraph.
 * extract drops whitespace tokens and the sentence-start token. nounPhraseSpans groups the rest
 * into spans by chunk tag, and trim filters and narrows each span by POS tag before building a
 * NounChunk with its text and nouns. Token positions are sentence-relative, so every offset and
 * substring needs sentenceOffset to be the sentence's start within paragraphText.
 */
package com.calvitra.vtapi.analysis.languagetool;

import com.calvitra.vtapi.types.dto.NounChunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.languagetool.AnalyzedSentence;
import org.languagetool.AnalyzedToken;
import org.languagetool.AnalyzedTokenReadings;
import org.languagetool.chunking.ChunkTag;

public class NounChunkExtractor {

    /**
     * Matches chunks made only of digits, each optionally followed by one character and a comma,
     * such as "1,000" or "3.5"; trim drops such chunks.
     */
    private static final Pattern NUMERIC_CHUNK_PATTERN = Pattern.compile("([0-9].?,?)+");
    private static final Pattern PUNCTUATION_PATTERN = Pattern.compile("\\p{Punct}+");
    private static final Pattern NUMBER_PATTERN = Pattern.compile("[0-9.,]+");
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s");
    /**
     * Removed once before the single-character test, so "__x" reduces to "x" and is ignored.
     */
    private static final Pattern UNDERSCORE_RUN_PATTERN = Pattern.compile("_{2,}");

    private NounChunkExtractor() {}

    public static List<NounChunk> extract(AnalyzedSentence sentence, String paragraphText, int sentenceOffset) {
        // Removing the sentence-start token means index 0 is the first real token, which the from
        // > 0 lookback in trim relies on.
        List<AnalyzedTokenReadings> tokens = Arrays.stream(sentence.getTokensWithoutWhitespace())
            .filter(t -> !t.isSentenceStart())
            .toList();
        List<NounChunk> chunks = new ArrayList<>();

        for (int[] span : nounPhraseSpans(tokens)) {
            NounChunk chunk = trim(tokens, span[0], span[1], paragraphText, sentenceOffset);
            if (chunk != null) {
                chunks.add(chunk);
            }
        }

        return chunks;
    }

    /**
     * Collects [start, end) token spans marked as noun phrases by the B-NP / I-NP / E-NP chunk tags.
     */
    private static List<int[]> nounPhraseSpans(List<AnalyzedTokenReadings> tokens) {
        ArrayList<int[]> spans = new ArrayList<>();
        int start = -1;

        // Example: tags B-NP, I-NP, O, B-NP, E-NP on tokens 0 to 4 give spans [0,2) and [3,5).
        for (int i = 0; i < tokens.size(); i++) {
            AnalyzedTokenReadings token = tokens.get(i);
            // A new B-NP closes any open span first, so adjacent phrases stay separate.
            if (hasChunkTag(token, "B-NP")) {
                closeSpan(spans, start, i);
                start = i;
            } else if (start >= 0 && !hasChunkTag(token, "I-NP") && !hasChunkTag(token, "E-NP")) {
                closeSpan(spans, start, i);
                start = -1;
            }

            // Checked after the B-NP branch, so a token tagged both B-NP and E-NP yields the
            // one-token span [i, i+1).
            if (start >= 0 && hasChunkTag(token, "E-NP")) {
                closeSpan(spans, start, i + 1);
                start = -1;
            }
        }

        // Closes a phrase still open at sentence end; does nothing when start is -1.
        closeSpan(spans, start, tokens.size());
        return spans;
    }

    private static void closeSpan(List<int[]> spans, int start, int end) {
        if (start >= 0 && end > start) {
            spans.add(new int[] {start, end});
        }
    }

    private static NounChunk trim(List<AnalyzedTokenReadings> tokens, int from, int to, String paragraphText,
        int sentenceOffset) {
        AnalyzedTokenReadings first = tokens.get(from);
        String original = text(tokens, from, to, paragraphText, sentenceOffset);
        // A span whose trimmed text is one character other than "?" or "!", such as "a", is
        // dropped.
        if (isIgnoredTerm(UNDERSCORE_RUN_PATTERN.matcher(original.trim()).replaceFirst(""))) {
            return null;
        }

        // Lone pronouns (PRP or PRP_ tags) and lone adjectives are not returned as chunks.
        if (to - from == 1
            && (hasPosTag(first, tag -> tag.equals("PRP") || tag.startsWith("PRP_"))
                || hasPosTag(first, posTag -> "JJ".equals(posTag)))) {
            return null;
        }

        int start = from;
        // A leading determiner is skipped ("the report" becomes "report"); a leading POS-tagged
        // token instead pulls in the token before it.
        if (hasPosTag(first, posTag -> "DT".equals(posTag))) {
            start = from + 1;
        } else if (hasPosTag(first, posTag -> "POS".equals(posTag)) && from > 0) {
            start = from - 1;
        }

        // Overrides the adjustment above: start moves to the first non-punctuation, non-number
        // token, or -1 if there is none.
        if (isPunctuationOrNumber(first)) {
            start = firstWordToken(tokens, from, to);
        }

        // Catches a span holding only a determiner (start equals to) or no word token.
        if (start < 0 || start >= to) {
            return null;
        }

        String chunkText = text(tokens, start, to, paragraphText, sentenceOffset);
        if (NUMERIC_CHUNK_PATTERN.matcher(chunkText).matches()) {
            return null;
        }

        // The nouns are taken from the untrimmed range but are only kept when they appear in the
        // trimmed text.
        return NounChunk.builder()
            .start(sentenceOffset + tokens.get(start).getStartPos())
            .end(sentenceOffset + tokens.get(to - 1).getEndPos())
            .text(chunkText)
            .nouns(nouns(tokens, from, to, chunkText))
            .build();
    }

    /**
     * Keeps tokens with NN-prefixed tags (NN, NNS, NNP and so on) whose text is contained in some
     * whitespace-separated word of chunkText; order and duplicates follow the tokens.
     */
    private static List<String> nouns(List<AnalyzedTokenReadings> tokens, int from, int to, String chunkText) {
        List<String> words = Arrays.asList(WHITESPACE_PATTERN.split(chunkText));
        ArrayList<String> nouns = new ArrayList<>();
        for (int i = from; i < to; i++) {
            AnalyzedTokenReadings token = tokens.get(i);
            String noun = token.getToken();
            if (hasPosTag(token, tag -> tag.startsWith("NN")) && words.stream().anyMatch(w -> w.contains(noun))) {
                nouns.add(noun);
            }
        }
        return nouns;
    }

    private static int firstWordToken(List<AnalyzedTokenReadings> tokens, int from, int to) {
        for (int i = from; i < to; i++) {
            if (!isPunctuationOrNumber(tokens.get(i))) {
                return i;
            }
        }
        return -1;
    }

    private static String text(List<AnalyzedTokenReadings> tokens, int from, int to, String paragraphText,
        int sentenceOffset) {
        // Slicing the paragraph keeps the original spacing between tokens; a wrong sentenceOffset
        // throws StringIndexOutOfBoundsException.
        return paragraphText.substring(sentenceOffset + tokens.get(from).getStartPos(),
            sentenceOffset + tokens.get(to - 1).getEndPos());
    }

    private static boolean isIgnoredTerm(String term) {
        return term.length() == 1 && !term.equals("?") && !term.equals("!");
    }

    private static boolean isPunctuationOrNumber(AnalyzedTokenReadings token) {
        // CD is the cardinal-number tag, which also covers spelled-out numbers that the patterns
        // miss.
        return PUNCTUATION_PATTERN.matcher(token.getToken()).matches() || NUMBER_PATTERN.matcher(token.getToken())
            .matches() || hasPosTag(token, posTag -> "CD".equals(posTag));
    }

    private static boolean hasChunkTag(AnalyzedTokenReadings token, String prefix) {
        return token.getChunkTags().stream()
            .map(ChunkTag::getChunkTag)
            .anyMatch(tag -> tag.startsWith(prefix));
    }

    /**
     * A token matches if any of its readings matches; readings with no POS tag are skipped.
     */
    private static boolean hasPosTag(AnalyzedTokenReadings token, Predicate<String> matches) {
        return token.getReadings().stream()
            .map(AnalyzedToken::getPOSTag)
            .anyMatch(tag -> tag != null && matches.test(tag));
    }
}
