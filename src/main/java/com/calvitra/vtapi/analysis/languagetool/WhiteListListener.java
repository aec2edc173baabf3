/*
 * Counts how often whitelisted phrases are matched and can also break the counts down by list and
 * spelling. It then turns the tallies into a WhiteList result. Matches arrive through
 * addWhitelistedEntry or addWhitelistedTerm, which update the shared counters. toWhiteList reads
 * those counters together with the supplied LanguageStats, so call it after all matches have been
 * registered.
 */
package com.calvitra.vtapi.analysis.languagetool;

import com.calvitra.vtapi.types.dto.WhiteList;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

public class WhiteListListener {

    /**
     * A stat for a single phrase.
     * e.g.:
     * "key phrase" -> 24
     * "big data" -> 26
     */
    @Getter
    private final Map<String, Integer> whitelistStats = new HashMap<>();

    /** Total whitelisted-term occurrences (the sum of {@link #whitelistStats}). */
    @Getter
    private int totalOccurrences = 0;

    /**
     * Variant breakdown - {@code listId -> spelling -> count}. {@code null} (not an
     * empty map) when constructed without tracking.
     */
    private final Map<String, Map<String, Integer>> whitelistStatsByList;

    public WhiteListListener() {
        this(false);
    }

    /**
     * Whether the per-list breakdown is kept is decided here, and because the field is final it
     * cannot be switched on later.
     */
    public WhiteListListener(boolean trackByList) {
        this.whitelistStatsByList = trackByList ? new HashMap<>() : null;
    }

    /**
     * Registers a matched whitelist entry.
     */
    public void addWhitelistedEntry(WhiteListEntry entry) {
        // Counted under the entry's un-normalised phrase.
        addWhitelistedTerm(entry.getUnNormalisedPhrase());
        // Each list id on the entry adds one to its spelling in that list. For example, two
        // entries mapping "L1" to "Big Data" give L1 -> {Big Data=2}. An entry without a spelling
        // map counts only towards the per-phrase totals.
        if (whitelistStatsByList != null && entry.getSpellingByListId() != null) {
            entry.getSpellingByListId().forEach((listId, spelling) ->
                    whitelistStatsByList.computeIfAbsent(listId, k -> new HashMap<>())
                            .merge(spelling, 1, Integer::sum));
        }
    }

    /**
     * Adds a matched term to the whitelist stats.
     */
    public void addWhitelistedTerm(String term) {
        if (!whitelistStats.containsKey(term)) {
            whitelistStats.put(term, 1);
        } else {
            whitelistStats.put(term, whitelistStats.get(term) + 1);
        }
        // This is raised once per call, alongside the phrase count, so it stays equal to the sum
        // of the per-phrase counts.
        totalOccurrences++;
    }

    /**
     * Copies the variant breakdown into the API's nested map shape, or {@code null}
     * when tracking was not requested.
     */
    private HashMap<String, HashMap<String, Integer>> toByListMap() {
        if (whitelistStatsByList == null) {
            return null;
        }
        HashMap<String, HashMap<String, Integer>> byList = new HashMap<>();
        whitelistStatsByList.forEach((listId, spellings) -> byList.put(listId, new HashMap<>(spellings)));
        return byList;
    }

    /**
     * Converts the statistics of this listener to a WhiteList object.
     */
    public WhiteList toWhiteList(LanguageStats languageStats) {
        // The cast holds because whitelistStats is always created as a HashMap.
        return WhiteList.builder()
                .totalOccurrences(totalOccurrences)
                .wordsFound((HashMap<String, Integer>) whitelistStats)
                .wordsFoundByList(toByListMap())
                .statsWithoutWhiteList(languageStats.toSentenceStatsWithoutWhiteList())
                .build();
    }
}
