/*
 * Suppresses unclosed-bracket-and-quote issues that the surrounding text explains. isFalsePositive
 * judges one issue from its paragraph text and offsets: a ')' is excused when it ends a list
 * marker or belongs to a run of adjacent letter markers, and an apostrophe when a decade such as
 * 80s follows it. pairAcrossParagraphs works on whole paragraphs in order, mutating their issue
 * lists: it matches the last such issue of each paragraph against the first of the next and
 * removes those that pair up.
 */
package com.calvitra.vtapi.analysis.languagetool.proofing;

import com.calvitra.vtapi.types.dto.Paragraph;
import com.calvitra.vtapi.types.dto.ProofingIssue;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Removes false-positive {@code UNCLOSED_BRACKETS_AND_QUOTES} issues: a close parenthesis
 * ending a list marker, an apostrophe eliding a decade ('80s), and a bracket or quote that is
 * opened in one paragraph and closed in the next.
 */
public final class UnclosedBracketFilter {

    /** A list-item marker ending the text before a close parenthesis: "1)", "a)", after a start, ':', ';', ',', 'and' or 'or'. */
    private static final Pattern LIST_MARKER_BEFORE =
            Pattern.compile("(?:^|[:;,]\\s*|\\b(?:and|or)\\s+)[a-z0-9]{1,3}$", Pattern.CASE_INSENSITIVE);

    /** A single-letter marker ending the text before a close parenthesis. */
    private static final Pattern MARKER_TOKEN = Pattern.compile("(?:^|[\\s(])([a-zA-Z])$");

    /** An apostrophe used as a decade elision: "'80s", "'70s-style". */
    private static final Pattern DECADE_AFTER = Pattern.compile("\\d0s\\b");

    /** The openers and their closers, for pairing across a paragraph boundary. */
    private static final Map<String, String> CLOSER_OF =
            Map.of("(", ")", "[", "]", "{", "}", "“", "”", "\"", "\"");

    private UnclosedBracketFilter() {
    }

    /**
     * @param text  the analysed paragraph text
     * @param start the issue's start offset
     * @param end   the issue's end offset (exclusive)
     * @return {@code true} when the unclosed-bracket issue is a false positive
     */
    public static boolean isFalsePositive(String text, int start, int end) {
        // The offsets must lie within text; only ')' and the two apostrophes can be excused, and
        // any other symbol returns false.
        String symbol = text.substring(start, end);
        if (")".equals(symbol)) {
            // For "Options: a) red", before is "Options: a", which LIST_MARKER_BEFORE matches
            // through ': a'; for "Pick 1) red" it fails, because '1' follows a plain word.
            String before = text.substring(0, start);
            // A close parenthesis after a list marker (1), a)), or one of a sequence of
            // letter markers (a) ... b)), closes no bracket.
            return LIST_MARKER_BEFORE.matcher(before).find() || isInMarkerSequence(text, before);
        }
        // The region starts just after the apostrophe and lookingAt anchors there, so "'80s" and
        // "'70s-style" pass while "'80ss" and "'8s" do not.
        if ("'".equals(symbol) || "’".equals(symbol)) {
            // An apostrophe eliding a decade ('80s) is not an opening quote.
            return DECADE_AFTER.matcher(text).region(end, text.length()).lookingAt();
        }
        return false;
    }

    /**
     * Whether the letter marker before the close parenthesis has an adjacent letter marker
     * ("a)" next to "b)") opening a listing elsewhere in the text.
     */
    private static boolean isInMarkerSequence(String text, String before) {
        Matcher token = MARKER_TOKEN.matcher(before);
        // Only a single letter after a space, a '(' or the text start counts as a marker, so
        // digits and longer words end the check here.
        if (!token.find()) {
            return false;
        }
        char marker = token.group(1).charAt(0);
        // Either neighbour is enough: in "Colours: a) red b) blue", the ')' after b fails
        // LIST_MARKER_BEFORE, but 'a)' follows ': ' and closes no '(', so the ')' is excused.
        return hasMarker(text, neighbour(marker, 1)) || hasMarker(text, neighbour(marker, -1));
    }

    /** The adjacent marker letter in the given direction, within the same case, or {@code null}. */
    private static String neighbour(char marker, int step) {
        char c = (char) (marker + step);
        // Rejects steps past the alphabet or across case: 'a' stepping down gives '`' and 'z'
        // stepping up gives '{', so both yield null.
        return Character.isLetter(c) && Character.isUpperCase(c) == Character.isUpperCase(marker)
                ? Character.toString(c) : null;
    }

    /** Whether the text contains a "&lt;marker&gt;)" that opens a listing rather than closing an earlier group. */
    private static boolean hasMarker(String text, String marker) {
        if (marker == null) {
            return false;
        }
        // Built on each call because the pattern depends on the marker; m.end() - 1 is the index
        // of the marker's ')'.
        Matcher m = Pattern.compile("(?:^|[\\s(])" + Pattern.quote(marker) + "\\)").matcher(text);
        while (m.find()) {
            int markerEnd = m.end() - 1;
            // A match that closes an open '(' belongs to a parenthetical rather than a listing, so
            // it is passed over and the search goes on.
            if (LIST_MARKER_BEFORE.matcher(text.substring(0, markerEnd)).find()
                    && !closesOpener(text, markerEnd)) {
                return true;
            }
        }
        return false;
    }

    /** Whether an unmatched "(" precedes the close parenthesis at {@code closeAt}. */
    private static boolean closesOpener(String text, int closeAt) {
        // A ')' with no pending '(' is ignored rather than driving depth below zero, so only opens
        // still pending at closeAt count.
        int depth = 0;
        for (int i = 0; i < closeAt; i++) {
            char c = text.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')' && depth > 0) {
                depth--;
            }
        }
        return depth > 0;
    }

    /**
     * Removes unclosed-bracket issues that pair across consecutive paragraphs: when the last
     * such issue of a paragraph opens what the first of the next closes, both go; when the
     * paragraph has no such issue but its text leaves the next paragraph's first closer open,
     * that closer goes.
     */
    public static void pairAcrossParagraphs(List<Paragraph> paragraphs) {
        // Issues are removed as soon as they pair, so a paragraph whose only issue was consumed as
        // the previous closer has none when it becomes current; paired remembers that paragraph.
        Paragraph paired = null;
        for (int n = 0; n + 1 < paragraphs.size(); n++) {
            Paragraph current = paragraphs.get(n);
            Paragraph next = paragraphs.get(n + 1);
            ProofingIssue opener = last(current);
            ProofingIssue closer = first(next);
            if (closer == null) {
                continue;
            }
            // CLOSER_OF has no entry for symbols such as ')' or an apostrophe, so the lookup gives
            // null and the match fails; a mismatched opener also blocks the else branch, so
            // nothing is removed.
            if (opener != null
                    && symbol(next, closer).equals(CLOSER_OF.get(symbol(current, opener)))) {
                remove(current, opener);
                remove(next, closer);
                paired = next;
            } else if (opener == null && current != paired && endsWithOpenerFor(current.getText(), symbol(next, closer))) {
                // The previous paragraph leaves an opener unclosed that this closer matches; a
                // paragraph whose closer paired with the one before it opens nothing by it.
                remove(next, closer);
                paired = next;
            }
        }
    }

    /** Whether the text leaves an opener for the given closer unclosed. */
    private static boolean endsWithOpenerFor(String text, String closer) {
        // A reverse lookup of the opener; the map's values are distinct, so at most one key
        // matches, and an apostrophe or other unknown closer gives null.
        String opener = CLOSER_OF.entrySet().stream()
                .filter(e -> e.getValue().equals(closer)).map(Map.Entry::getKey).findFirst().orElse(null);
        if (opener == null) {
            return false;
        }
        if (opener.equals(closer)) {
            // A straight quote opens and closes alike: an odd count leaves one unclosed.
            return text.chars().filter(c -> c == opener.charAt(0)).count() % 2 == 1;
        }
        // Balance is counted over the whole paragraph, ignoring stray closers: "see (note" ends at
        // depth 1 and returns true, while "(a) b)" ends at 0.
        int depth = 0;
        for (char c : text.toCharArray()) {
            if (c == opener.charAt(0)) {
                depth++;
            } else if (c == closer.charAt(0) && depth > 0) {
                depth--;
            }
        }
        return depth > 0;
    }

    private static ProofingIssue last(Paragraph paragraph) {
        List<ProofingIssue> issues = unclosed(paragraph);
        return issues.isEmpty() ? null : issues.get(issues.size() - 1);
    }

    private static ProofingIssue first(Paragraph paragraph) {
        List<ProofingIssue> issues = unclosed(paragraph);
        return issues.isEmpty() ? null : issues.get(0);
    }

    private static List<ProofingIssue> unclosed(Paragraph paragraph) {
        if (paragraph.getProofingIssues() == null) {
            return List.of();
        }
        // Counts only issues whose check key equals the name of UNCLOSED_BRACKETS_AND_QUOTES,
        // sorted by start, so first and last mean position in the text, not order in the list.
        return paragraph.getProofingIssues().stream()
                .filter(i -> ProofingCheck.UNCLOSED_BRACKETS_AND_QUOTES.name().equals(i.getCheckKey()))
                .sorted((a, b) -> Integer.compare(a.getStart(), b.getStart()))
                .toList();
    }

    private static String symbol(Paragraph paragraph, ProofingIssue issue) {
        // Issue offsets index into this paragraph's own text.
        return paragraph.getText().substring(issue.getStart(), issue.getEnd());
    }

    private static void remove(Paragraph paragraph, ProofingIssue issue) {
        // Removes by identity, so an equal but distinct issue stays; the list must support
        // removal, and an emptied list is replaced by null, which unclosed treats as having no
        // issues.
        paragraph.getProofingIssues().removeIf(i -> i == issue);
        if (paragraph.getProofingIssues().isEmpty()) {
            paragraph.setProofingIssues(null);
        }
    }
}
