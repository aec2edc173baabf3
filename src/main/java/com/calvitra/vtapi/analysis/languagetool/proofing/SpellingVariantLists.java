/*
 * Loads four semicolon-separated word lists once, when the class initialises, and links the
 * adjacent forms on each line into spelling groups through a parent-pointer map that root walks.
 * The constructor must read the exclusions first, because every pair is checked against them, then
 * the coherency and en-US-GB lists, then the Canadian list. Only after all reads does it point
 * every form straight at its group's root, build the member sets and infer dialect labels, since
 * all three depend on settled roots. No map is written after construction, and every lookup
 * lower-cases its argument with the root locale before consulting them.
 */
package com.calvitra.vtapi.analysis.languagetool.proofing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 * The shared spelling-variant word lists, read once from the classpath. {@linkplain #groupOf Maps}
 * a word to its spelling group and {@linkplain #spellingOf to the word's form as listed}, and
 * tells which national English a listed form belongs to.
 *
 * <p>The word pairs live in four plain-text files: LanguageTool's packaged
 * {@code coherency.txt} and {@code en-US-GB.txt}; {@code spelling-ca-us-forms.txt}, which
 * supplies the Canadian-English forms that follow the American spelling; and
 * {@code spelling-pair-exclusions.txt}, which lists pairs that are never linked at all.</p>
 */
@Slf4j
public final class SpellingVariantLists {

    /** LanguageTool's coherency list, with word forms in the `a;b` line format. */
    static final String COHERENCY = "/org/languagetool/rules/en/coherency.txt";

    /**
     * LanguageTool's American/British list; each line's first two fields are taken as the US and
     * the GB form, and any further fields are ignored.
     */
    static final String US_GB = "/org/languagetool/resource/en/en-US-GB.txt";

    /** Pairs to skip rather than link. */
    static final String EXCLUSIONS = "/analysis/languagetool/proofing/spelling-pair-exclusions.txt";

    /** The Canadian-English forms that side with the United States. */
    static final String CA_US = "/analysis/languagetool/proofing/spelling-ca-us-forms.txt";

    /** Which national English a word form belongs to. */
    public enum Dialect { US, GB }

    /**
     * Built during class initialisation, so a missing or unreadable list surfaces as read's
     * IllegalStateException, which the JVM wraps in an ExceptionInInitializerError.
     */
    private static final SpellingVariantLists INSTANCE = new SpellingVariantLists();

    /** Maps each form to its parent in its spelling group; after loading, to the group's representative. */
    private final Map<String, String> group = new HashMap<>();

    /** The first listed spelling of each lower-cased form. */
    private final Map<String, String> spelling = new HashMap<>();

    /** The forms en-US-GB lists on the American side. */
    private final Set<String> usSide = new HashSet<>();

    /** The forms en-US-GB lists on the British side. */
    private final Set<String> gbSide = new HashSet<>();

    /** Forms labelled by inference — see {@link #inferLabels()}. */
    private final Set<String> inferredUs = new HashSet<>();
    private final Set<String> inferredGb = new HashSet<>();

    /** The retained pairs as sorted "a;b" keys, and in input order, for the inference pass. */
    private final Set<String> pairs = new HashSet<>();
    /**
     * Unlike pairs, this keeps the two forms apart and in reading order, and may hold the same
     * pair twice when several lines list it.
     */
    private final List<String[]> orderedPairs = new ArrayList<>();

    /** Canadian forms, as "us;gb" keys. */
    private final Set<String> canadaUsForms = new HashSet<>();

    /**
     * Each group root mapped to an unmodifiable set of every form that resolves to it, the root
     * included.
     */
    private final Map<String, Set<String>> members = new HashMap<>();

    /** The inferred pairs as "us;gb" keys, sorted. */
    private final SortedSet<String> inferredPairs = new TreeSet<>();
    /**
     * The number of distinct unlabelled groups in which inferLabels found at least one z/s pair.
     */
    private int inferredGroups;

    private SpellingVariantLists() {
        Set<String> excluded = new HashSet<>();
        // The first two fields form an order-independent key, so an exclusion line 'a;b' also
        // excludes the pair 'b;a'.
        read(EXCLUSIONS, fields -> excluded.add(pairKey(lower(fields.get(0)), lower(fields.get(1)))));

        read(COHERENCY, fields -> addPairs(fields, excluded));
        read(US_GB, fields -> {
            // Only the first two fields are linked and labelled here, whereas a coherency line has
            // its whole run linked.
            addPairs(fields.subList(0, 2), excluded);
            String us = lower(fields.get(0));
            String gb = lower(fields.get(1));
            // An excluded pair gets no label, although addPairs has already recorded the spelling
            // of both forms.
            if (!excluded.contains(pairKey(us, gb))) {
                usSide.add(us);
                gbSide.add(gb);
            }
        });
        // Kept in the given us;gb order rather than as a pairKey, so canadaUsesUs matches only
        // when the forms are passed in that order.
        read(CA_US, fields -> canadaUsForms.add(lower(fields.get(0)) + ";" + lower(fields.get(1))));

        // Freeze each group at a single representative so lookups stay order-independent.
        for (String form : List.copyOf(group.keySet())) {
            // root walks the parent chain, so after this loop every form maps directly to its
            // root; links a→b and b→c leave a, b and c all mapped to c.
            group.put(form, root(form));
        }
        // Inverts the frozen map: each root gathers every form whose value it is, itself included.
        group.forEach((form, key) -> members.computeIfAbsent(key, k -> new HashSet<>()).add(form));
        // Copied to unmodifiable sets, so membersOf can hand them out without letting callers
        // change the index.
        members.replaceAll((key, forms) -> Set.copyOf(forms));
        // Runs last because it reads the settled roots from group.
        inferLabels();
    }

    /**
     * Labels the forms of groups that en-US-GB leaves unlabelled: in a pair whose forms differ
     * only by 'z' against 's', the 'z' form is taken as American and the 's' form as British.
     */
    private void inferLabels() {
        // Collects the roots of groups that en-US-GB labels anywhere, so one listed form exempts
        // its whole group from inference.
        Set<String> labelled = new HashSet<>();
        for (String form : usSide) {
            labelled.add(group.get(form));
        }
        for (String form : gbSide) {
            labelled.add(group.get(form));
        }
        Set<String> inferredKeys = new HashSet<>();
        // orderedPairs holds only retained pairs, so both forms of every pair here are registered
        // and have a root.
        for (String[] pair : orderedPairs) {
            String key = group.get(pair[0]);
            if (labelled.contains(key)) {
                continue;
            }
            // Try both orders, so the 'z' form may stand either first or second in the pair.
            for (int order = 0; order < 2; order++) {
                String a = pair[order];
                String b = pair[1 - order];
                // replace changes every 'z'; for the pair organise;organize, order 0 fails, and
                // order 1 turns 'organize' into 'organise', which labels 'organize' as US.
                if (!a.equals(b) && a.replace('z', 's').equals(b)) {
                    inferredUs.add(a);
                    inferredGb.add(b);
                    inferredKeys.add(key);
                    inferredPairs.add(a + ";" + b);
                }
            }
        }
        inferredGroups = inferredKeys.size();
    }

    /**
     * @return the shared, once-loaded instance
     */
    public static SpellingVariantLists getInstance() {
        return INSTANCE;
    }

    /**
     * The spelling-group key of a word — one shared by all of its variants — or {@code null}
     * when it has none.
     *
     * @param word the word, in any case
     * @return the group key, or {@code null}
     */
    public String groupOf(String word) {
        // Returns the root the constructor fixed, so two words are variants exactly when their
        // keys are equal.
        return group.get(lower(word));
    }

    /**
     * The word's form as first written in the word lists. Falls back to {@code word} itself
     * when it is not listed.
     *
     * @param word the word, in any case
     * @return the word's spelling, or {@code word} unchanged
     */
    public String spellingOf(String word) {
        // The lookup ignores case, but the result keeps the case first seen in the files: a listed
        // 'Colour' turns 'COLOUR' into 'Colour'.
        return spelling.getOrDefault(lower(word), word);
    }

    /**
     * Which national English a word belongs to, or {@code null} when it is on neither side or
     * on both. Listed forms are labelled from en-US-GB, other forms from the inferred labels.
     *
     * @param word the word, in any case
     * @return the dialect, or {@code null}
     */
    public Dialect dialectOf(String word) {
        String form = lower(word);
        // sideOf gives null for a form in both sets, so a form listed on both sides gets no
        // dialect, not even an inferred one.
        Dialect listed = sideOf(form, usSide, gbSide);
        // A listed form takes precedence, so an inferred label can't contradict it.
        if (usSide.contains(form) || gbSide.contains(form)) {
            return listed;
        }
        return sideOf(form, inferredUs, inferredGb);
    }

    private static Dialect sideOf(String form, Set<String> us, Set<String> gb) {
        // Equal membership covers both "in neither" and "in both", and each gives null.
        return us.contains(form) == gb.contains(form) ? null : (us.contains(form) ? Dialect.US : Dialect.GB);
    }

    /**
     * All member forms of a spelling group.
     *
     * @param word the word, in any case
     * @return the group's forms, or an empty set when the word has no group
     */
    public Set<String> membersOf(String word) {
        String key = groupOf(word);
        // Any key groupOf returns is a frozen root, and the constructor indexed every such root in
        // members.
        return key == null ? Set.of() : members.get(key);
    }

    boolean canadaUsesUs(String us, String gb) {
        // Ignores case but not order: the first argument must be the US form.
        return canadaUsForms.contains(lower(us) + ";" + lower(gb));
    }

    boolean isPair(String a, String b) {
        // Order-insensitive because pairKey sorts the forms; true only for forms adjacent on a
        // retained line, not for any two members of one group.
        return pairs.contains(pairKey(lower(a), lower(b)));
    }

    int inferredGroupCount() {
        return inferredGroups;
    }

    /** The inferred pairs, as {@code us;gb} keys in sorted order. */
    List<String> inferredPairs() {
        return List.copyOf(inferredPairs);
    }

    int pairCount() {
        return pairs.size();
    }

    int groupCount() {
        // After the freeze every value is a root, so counting distinct values counts groups; a new
        // set is built on each call.
        return new HashSet<>(group.values()).size();
    }

    /**
     * Merges an ordered run of word forms into one spelling group. Only adjacent pairs are
     * linked, and a pair in the exclusion list adds nothing at all.
     */
    private void addPairs(List<String> fields, Set<String> excluded) {
        // Recorded before the exclusion check, so forms of excluded pairs still get a spelling
        // entry, and earlier files and lines take precedence.
        fields.forEach(f -> spelling.putIfAbsent(lower(f), f));  // the first listed spelling wins
        // Linking neighbours joins the whole line through the chain unless an exclusion breaks it:
        // for 'a;b;c' with 'b;c' excluded, c gets no group unless another line links it.
        for (int i = 1; i < fields.size(); i++) {
            String a = lower(fields.get(i - 1));
            String b = lower(fields.get(i));
            String key = pairKey(a, b);
            // Forms that match after lower-casing, such as case-only variants, are neither counted
            // as a pair nor linked.
            if (a.equals(b) || excluded.contains(key)) {
                continue;
            }
            pairs.add(key);
            orderedPairs.add(new String[]{a, b});
            String rootA = root(a);
            String rootB = root(b);
            // Joining the roots rather than the forms merges the two whole groups, making A's root
            // a child of B's root.
            if (!rootA.equals(rootB)) {
                group.put(rootA, rootB);
            }
        }
    }

    /** The group's representative for a form, registering the form if new. */
    private String root(String form) {
        // putIfAbsent makes an unseen form its own root, so the walk always ends; chains are not
        // shortened during loading, only by the freeze afterwards.
        group.putIfAbsent(form, form);
        String current = form;
        while (!group.get(current).equals(current)) {
            current = group.get(current);
        }
        return current;  // the group's root
    }

    /**
     * The ';' separator cannot clash with a form, because read splits every line on ';'.
     */
    private static String pairKey(String a, String b) {
        // The key is normalised to lexicographic order, so a pair is found in either order.
        return a.compareTo(b) < 0 ? a + ";" + b : b + ";" + a;
    }

    private static String lower(String s) {
        // Locale.ROOT keeps lower-casing independent of the JVM's default locale, so keys built at
        // load match keys built at lookup.
        return s.toLowerCase(Locale.ROOT);
    }

    /** Reads a word-list resource, handing each data line's {@code ;}-separated fields to {@code onLine}. */
    private static void read(String resource, Consumer<List<String>> onLine) {
        // The leading '/' makes each path absolute on the classpath rather than relative to this
        // package.
        InputStream in = SpellingVariantLists.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IllegalStateException("Spelling list not found on the classpath: " + resource);
        }
        // The lists are decoded as UTF-8 whatever the platform default.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String raw;
            while ((raw = reader.readLine()) != null) {
                String line = raw.strip();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // Fields are stripped and empty ones dropped, so 'a ; ;b' gives [a, b] and a
                // trailing ';' adds nothing.
                List<String> fields = Arrays.stream(line.split(";"))
                        .map(String::strip)
                        .filter(f -> !f.isEmpty())
                        .toList();
                if (fields.size() < 2) {
                    log.debug("Skipping spelling list line '{}' in {}", raw, resource);
                    continue;  // a single-form line pairs with nothing
                }
                onLine.accept(fields);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Spelling list could not be read: " + resource, e);
        }
    }
}
