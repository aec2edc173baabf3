/*
 * Scans the document's words once, grouping every word that has a spelling group by that group
 * and, within it, by its lower-cased form. Each group then yields at most one finding: when it is
 * written in more than one form, or, with a document language, when its only form belongs to the
 * other national English. All working state is local to a call, and the shared instance has no
 * mutable fields.
 */
package com.calvitra.vtapi.analysis.languagetool.proofing;

import com.calvitra.vtapi.analysis.languagetool.proofing.SpellingVariantLists.Dialect;
import com.calvitra.vtapi.config.Constants;
import com.calvitra.vtapi.types.dto.Occurrence;
import com.calvitra.vtapi.types.dto.Paragraph;
import com.calvitra.vtapi.types.dto.PhraseForm;
import com.calvitra.vtapi.types.dto.ProofingFinding;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Flags a word whose spelling varies across the document, such as "colour" beside "color", and,
 * when the document language is known, a word written in the other national form.
 *
 * <p>US English wants the American forms, British and Australian English the British ones.
 * Canadian English takes the American form for the pairs {@link SpellingVariantLists} lists as
 * Canadian, and the British form otherwise.</p>
 */
public class SpellingVariantChecker {

    /** A word: a run of letters. */
    private static final Pattern WORD = Pattern.compile("\\p{L}+");

    /** Null paragraph indices sort first. */
    private static final Comparator<Long> NULLS_FIRST = Comparator.nullsFirst(Comparator.naturalOrder());

    /** One matched word, traced back to the document. */
    private record Hit(Long paragraphIndex, int start, int end) {}

    private static final SpellingVariantChecker INSTANCE = new SpellingVariantChecker();

    private final SpellingVariantLists lists = SpellingVariantLists.getInstance();

    private SpellingVariantChecker() {}

    public static SpellingVariantChecker getInstance() {
        return INSTANCE;
    }

    /**
     * @param paragraphs the document's paragraphs
     * @param documentLanguage the document's language, or {@code null} when not given
     * @return one finding per spelling group written inconsistently or in the wrong national form
     */
    public List<ProofingFinding> check(List<Paragraph> paragraphs, DocumentLanguage documentLanguage) {
        // Group key, then lower-cased form, then that form's hits.
        Map<String, Map<String, List<Hit>>> hitsByGroup = new HashMap<>();
        for (Paragraph paragraph : paragraphs) {
            String text = paragraph.getText();
            if (text == null || text.isEmpty()) {
                continue;
            }
            Matcher m = WORD.matcher(text);
            while (m.find()) {
                String group = lists.groupOf(m.group());
                if (group != null) {
                    hitsByGroup.computeIfAbsent(group, k -> new HashMap<>())
                            .computeIfAbsent(m.group().toLowerCase(Locale.ROOT), k -> new ArrayList<>())
                            .add(new Hit(paragraph.getParagraphIndex(), m.start(), m.end()));
                }
            }
        }
        List<ProofingFinding> findings = new ArrayList<>();
        hitsByGroup.forEach((group, hitsByForm) -> {
            ProofingFinding finding = toFinding(hitsByForm, documentLanguage);
            if (finding != null) {
                findings.add(finding);
            }
        });
        findings.sort(Comparator.<ProofingFinding, Long>comparing(
                        f -> f.getOccurrences().get(0).getParagraphIndex(), NULLS_FIRST)
                .thenComparing(f -> f.getOccurrences().get(0).getStart()));
        return findings;
    }

    /**
     * Builds the group's finding, or returns {@code null} when the group is written in one form
     * that suits the document. The forms are listed most frequent first.
     */
    private ProofingFinding toFinding(Map<String, List<Hit>> hitsByForm, DocumentLanguage documentLanguage) {
        // Most used first, ties broken by the form, so the choice below is deterministic.
        List<String> used = hitsByForm.keySet().stream()
                .sorted(Comparator.comparingInt((String f) -> hitsByForm.get(f).size()).reversed()
                        .thenComparing(f -> f))
                .toList();
        Dialect wanted = documentLanguage == null ? null : wantedDialect(documentLanguage, lists.membersOf(used.get(0)));
        String target = wanted == null ? null : formIn(wanted, used);
        String message;
        if (used.size() > 1) {
            // Without a language, or when the group has no form of the wanted dialect, the most
            // used form is suggested.
            target = target == null ? used.get(0) : target;
            message = String.format("'%s' is spelt in different ways", lists.spellingOf(target));
        } else {
            Dialect written = lists.dialectOf(used.get(0));
            if (target == null || written == null || written == wanted) {
                return null;
            }
            message = String.format("'%s' is the %s spelling; use '%s'",
                    lists.spellingOf(used.get(0)), written, lists.spellingOf(target));
        }
        List<PhraseForm> forms = used.stream()
                .map(f -> PhraseForm.builder().text(lists.spellingOf(f)).count(hitsByForm.get(f).size()).build())
                .collect(Collectors.toCollection(ArrayList::new));
        List<Occurrence> occurrences = hitsByForm.values().stream()
                .flatMap(List::stream)
                .sorted(Comparator.comparing(Hit::paragraphIndex, NULLS_FIRST).thenComparingInt(Hit::start))
                .map(h -> Occurrence.builder().paragraphIndex(h.paragraphIndex()).start(h.start()).end(h.end()).build())
                .collect(Collectors.toCollection(ArrayList::new));
        return ProofingFinding.builder()
                .checkKey(ProofingCheck.SPELLING_VARIANTS.name())
                .ruleId(Constants.RULE_SPELLING_CONSISTENCY)
                .message(message)
                .forms(forms)
                .occurrences(occurrences)
                .suggestions(new ArrayList<>(List.of(lists.spellingOf(target))))
                .build();
    }

    /**
     * The national form the document wants for a group: Canadian English takes the US form when
     * any of the group's US/GB pairs is listed as Canadian.
     */
    private Dialect wantedDialect(DocumentLanguage documentLanguage, Set<String> members) {
        return switch (documentLanguage) {
            case EN_US -> Dialect.US;
            case EN_GB, EN_AU -> Dialect.GB;
            case EN_CA -> members.stream().filter(us -> lists.dialectOf(us) == Dialect.US)
                    .anyMatch(us -> members.stream().anyMatch(gb -> lists.dialectOf(gb) == Dialect.GB
                            && lists.canadaUsesUs(us, gb)))
                    ? Dialect.US : Dialect.GB;
        };
    }

    /**
     * The group's form in the wanted dialect: the most used such form in the document, else the
     * listed one paired with the most used form, else the first alphabetically; {@code null}
     * when the group has none.
     */
    private String formIn(Dialect wanted, List<String> used) {
        for (String form : used) {
            if (lists.dialectOf(form) == wanted) {
                return form;
            }
        }
        return lists.membersOf(used.get(0)).stream()
                .filter(form -> lists.dialectOf(form) == wanted)
                .min(Comparator.comparing((String form) -> !lists.isPair(form, used.get(0)))
                        .thenComparing(form -> form))
                .orElse(null);
    }
}
