/*
 * Finds watch-word dictionary terms in paragraphs. flatten tags each entry with its list's id and
 * name, and the constructor groups entries by term into case-sensitive and case-insensitive sets,
 * compiling one regex per distinct term that maps to the shared entry list. searchParagraph runs
 * the case-insensitive patterns over a lowercased copy and the case-sensitive ones over the
 * original text. It produces one hit per match for each distinct language and list pair, then
 * orders the hits by start and list id. The maps are filled only in the constructor and only read
 * afterwards.
 */
package com.calvitra.vtapi.analysis.languagetool;

import com.calvitra.vtapi.config.Constants;
import com.calvitra.vtapi.types.analysis.TimeoutRegexCharSequence;
import com.calvitra.vtapi.types.dto.DictionaryHit;
import com.calvitra.vtapi.types.dto.WatchWordListSettings;
import com.calvitra.vtapi.utils.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
public class WatchWordSearcher {

	/**
	 * Keys are compiled patterns, one per distinct lowercased term; each value is the same list
	 * object held in the constructor's term map, so entries added later for that term appear here.
	 */
	private final Map<Pattern, List<DictionaryEntry>> combinedDictMap = new HashMap<Pattern, List<DictionaryEntry>>();
	/**
	 * Same as above for case-sensitive terms, keyed by the term exactly as written.
	 */
	private final Map<Pattern, List<DictionaryEntry>> combinedCaseSensitiveDictMap = new HashMap<Pattern, List<DictionaryEntry>>();
	
	/**
	 * Produce a flat dictionary where each term is annotated with the list that contains it.
	 * This dictionary is thus acceptable input to the constructor.
	 */
	public static List<DictionaryEntry> flatten(List<WatchWordListSettings> lists) {
		List<DictionaryEntry> flattened = new ArrayList<>();
		for (WatchWordListSettings list : lists) {
			for (DictionaryEntry entry : list.getEntries()) {
				if (entry == null) continue;
				// Builds a copy of each entry rather than changing the list's own entries.
				flattened.add(DictionaryEntry.builder()
					.group(entry.getGroup())
					.pattern(entry.getPattern())
					.description(entry.getDescription())
					.caseSensitive(entry.getCaseSensitive())
					.language(entry.getLanguage())
					.suggestions(entry.getSuggestions())
					.occurrences(entry.getOccurrences())
					.listId(list.getId())
					.listName(list.getName())
					.build());
			}
		}
		return flattened;
	}

	public WatchWordSearcher(List<DictionaryEntry> dict) {
		Map<String, List<DictionaryEntry>> dictMap = new HashMap<String, List<DictionaryEntry>>();
		Map<String, List<DictionaryEntry>> caseSensitiveDictMap = new HashMap<String, List<DictionaryEntry>>();
		dict.stream().forEach(dictEntry -> {
			try {
				// Lowercasing lets "API" and "api" share one pattern and entry list.
				String canonicalTerm = Boolean.TRUE.equals(dictEntry.getCaseSensitive()) ?
						dictEntry.getPattern() : dictEntry.getPattern().toLowerCase();
				
				if(Boolean.TRUE.equals(dictEntry.getCaseSensitive())) {  // a case sensitive dictionary entry
					// The pattern is compiled only the first time a term is seen; later entries
					// just join the list.
					if(!caseSensitiveDictMap.containsKey(canonicalTerm)) {
						ArrayList<DictionaryEntry> entries = new ArrayList<DictionaryEntry>();
						caseSensitiveDictMap.put(canonicalTerm, entries);
						combinedCaseSensitiveDictMap.put(Pattern.compile(createPatternString(canonicalTerm)), entries);
					}
					caseSensitiveDictMap.get(canonicalTerm).add(dictEntry);
				} else {  // a case insensitive dictionary entry
					if(!dictMap.containsKey(canonicalTerm)) {
						ArrayList<DictionaryEntry> entries = new ArrayList<DictionaryEntry>();
						dictMap.put(canonicalTerm, entries);
						combinedDictMap.put(Pattern.compile(createPatternString(canonicalTerm)), entries);
					}
					dictMap.get(canonicalTerm).add(dictEntry);
				}
			} catch(Exception exception) { // catches pattern exceptions in watchword list
				log.trace("Ignoring watchword pattern {} ", dictEntry);
			}
		});
	}

	/**
	 * Create the string that represent the regex pattern to look for. Adding \b if it's needed around the pattern 
	 * will allow whole word search.
	 * 
	 * @param term 
	 * @return search pattern in string form from the search term
	 * @throws IOException
	 */
	private String createPatternString(String term) throws IOException {
		// preprocess text the same way that the language tool will
		// so the standardised text is accepted by the engine.
		term = TextUtils.getInstance().preProcessText(term, false);
		log.trace("creating pattern for "+ term);
		// protects any special characters so it will be interpreted as is
		String patternString = "("+ Pattern.quote(term) +")";

		// The lookahead "(?=\. )" lets a number that ends a sentence match even though a dot
		// follows it.
		if (Constants.NUMERIC_TERM_PATTERN.matcher(term).matches()) {
			// this is to check for a pattern like "23", but should not be matched within "334.234"
			patternString = "(?<![\\d\\.-])"+patternString+"((?=\\. )|(?![\\d\\.-]))";
		} else {
			// The leading \b is left off for terms matching NON_WORD_START_PATTERN and the
			// trailing one for terms matching NON_WORD_END_PATTERN; otherwise "cat" becomes
			// \b(\Qcat\E)\b and is not found inside "concatenate".
			if (!Constants.NON_WORD_START_PATTERN.matcher(term).matches()) {
				patternString = "\\b"+patternString;
			}
			if (!Constants.NON_WORD_END_PATTERN.matcher(term).matches()) {
				patternString = patternString+"\\b";
			}
		}
		return patternString;
	}

	/**
	 * Collects the group names of every entry under p that has de's language (two nulls count as
	 * equal) and de's list id; e.g. two entries for one term in the same list and language,
	 * grouped "A" and "B", give ["A","B"].
	 */
	public List<String> extractGroupsForLang(Map<Pattern, List<DictionaryEntry>> dicts, Pattern p, DictionaryEntry de) {
		ArrayList<String> groups = new ArrayList<String>();
		dicts.get(p).forEach(entry -> {
			if(!((entry.getLanguage() == null && de.getLanguage() == null)
			|| (entry.getLanguage() != null && entry.getLanguage().equals(de.getLanguage()))))
				return;
			if (!Objects.equals(entry.getListId(), de.getListId()))
				return;
			groups.add(entry.getGroup());
		});
		return groups;
	}

	/**
	 * Searches the paragraph with both dictionaries (lowercasing it for the case insensitive one)
	 * and returns the hits sorted by start position and list id.
	 * 
	 * @param paragraph
	 * @return match group list
	 */
	public List<DictionaryHit> searchParagraph(String paragraph){
		final ArrayList<DictionaryHit> results = new ArrayList<>();
		// Offsets from the lowercased copy are reported as paragraph positions, so it is lowercased
		// char by char and keeps the paragraph's length.
		char[] lowered = paragraph.toCharArray();
		for (int i = 0; i < lowered.length; i++) {
			lowered[i] = Character.toLowerCase(lowered[i]);
		}
		searchDictMap(combinedDictMap, false, new String(lowered), results);
		searchDictMap(combinedCaseSensitiveDictMap, true, paragraph, results);
		ArrayList<DictionaryHit> sortedResults = new ArrayList<>(results);
		// nullsFirst is needed because compareListIds does not accept nulls.
		sortedResults.sort(Comparator.comparingInt(DictionaryHit::getStart)
				.thenComparing(DictionaryHit::getListId, Comparator.nullsFirst(WhiteListHelper::compareListIds)));
		return sortedResults;
	}

	private void searchDictMap(Map<Pattern, List<DictionaryEntry>> map, boolean caseSensitive, String text, ArrayList<DictionaryHit> results) {
		map.keySet().forEach(p -> {
			try {
				// A failure while matching, including one raised through the timeout wrapper,
				// stops only this pattern; the catch below logs it.
				Matcher matcher = p.matcher(new TimeoutRegexCharSequence(text, 1000, text, p.pattern()));
				while(matcher.find()) {
					// Reset for each match so every language and list pair yields at most one hit
					// per occurrence.
					ArrayList<List<String>> usedLanguageLists = new ArrayList<List<String>>();
					map.get(p).forEach(de -> {
						List<String> languageList = Arrays.asList(de.getLanguage(), de.getListId());
						if(usedLanguageLists.contains(languageList))
							return;
						usedLanguageLists.add(languageList);
						// Pattern, description and suggestions come from the first entry of each
						// pair, while group merges the groups of all entries in that pair.
						results.add(DictionaryHit.builder()
								.start(matcher.start())
								.end(matcher.end())
								.group(extractGroupsForLang(map, p, de))
								.pattern(de.getPattern())
								.description(de.getDescription())
								.caseSensitive(caseSensitive)
								.language(de.getLanguage())
								.suggestions(de.getSuggestions())
								.listId(de.getListId())
								.listName(de.getListName())
								.build());
					});
				}
			} catch(Exception exception) {
				// The remaining patterns are still searched after this warning.
				log.warn("problem executing regex for paragraph '"+text
						+"' with search string pattern '"+p.toString()+"'"
						+" using dictionary with case sensitivity = {}: ", caseSensitive, exception);
			}
		});
	}
}
