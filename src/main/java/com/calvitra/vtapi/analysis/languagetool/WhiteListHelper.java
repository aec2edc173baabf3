/*
 * Turns plain term lists into WhiteListEntry phrases that SentenceDescriptor matches token by
 * token. Phrases are lowercased and tokenised with the same break and cleanse patterns as
 * SentenceDescriptor.getWords, duplicates across lists are merged, and the result is sorted
 * longest first. indexByFirstToken then buckets the phrases by first token and keeps that order
 * within each bucket. compareListIds supplies the list-id order used here and by WatchWordSearcher
 * when sorting hits.
 */
package com.calvitra.vtapi.analysis.languagetool;

import com.calvitra.vtapi.config.Constants;
import com.calvitra.vtapi.types.dto.TermListSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class WhiteListHelper {

	private static final Pattern DIGITS = Pattern.compile("\\d+");

	private static WhiteListHelper instance = null;
	private WhiteListHelper() {}
	/**
	 * Lazy, synchronized creation; the instance holds no state.
	 */
	public static synchronized WhiteListHelper getInstance() {
		if(instance == null) instance = new WhiteListHelper();
		return instance;
	}

	/**
	 * Return entries as list of lowercased tokens for matching, keeping the original text
	 * of each phrase alongside.
	 */
	public List<WhiteListEntry> getWhiteListAsPhraseWordList(List<String> whitelist) {
		if (whitelist == null) return new ArrayList<>();
		// The single list has no id, so spellingByListId stays null on every entry.
		return getWhiteListUnionAsPhraseWordList(List.of(TermListSettings.builder().terms(whitelist).build()));
	}

	/**
	 * Same as above, but merges multiple lists. Each phrase entry keeps a map from list id to the
	 * original spelling.
	 *
	 * Lists are processed in ascending list-id order so, if a smaller id had a phrase first, that phrase
	 * takes precedence.
	 */
	public List<WhiteListEntry> getWhiteListUnionAsPhraseWordList(List<TermListSettings> lists) {
		LinkedHashMap<List<String>, WhiteListEntry> entries = new LinkedHashMap<>();
		ArrayList<TermListSettings> ordered = new ArrayList<>(lists);
		// Null lists sort first and are then skipped; ids are ordered null first, then by
		// compareListIds, e.g. null, "3", "12", "abc".
		ordered.sort(Comparator.nullsFirst(Comparator.comparing(TermListSettings::getId, Comparator.nullsFirst(WhiteListHelper::compareListIds))));
		for (TermListSettings list : ordered) {
			if (list == null || list.getTerms() == null) continue;
			for (String phrase : list.getTerms()) {
				if (phrase == null) continue;
				List<String> tokens = Arrays.stream(Constants.WORD_BREAK_PATTERN.split(phrase.toLowerCase()))
						.map(w -> Constants.WORD_TOKEN_CLEANSE_PATTERN.matcher(w.trim()).replaceAll(""))
						.filter(w -> w.length() > 0)
						.collect(Collectors.toList());
				if (tokens.isEmpty()) continue;
				// Keying by the token list merges "Thou Art" and "thou art" into one entry whose
				// original text is the first one seen.
				WhiteListEntry entry = entries.computeIfAbsent(tokens, t -> new WhiteListEntry(t, phrase));
				if (list.getId() != null) {
					if (entry.getSpellingByListId() == null) {
						entry.setSpellingByListId(new TreeMap<>(WhiteListHelper::compareListIds));
					}
					// putIfAbsent keeps the first spelling within each list id.
					entry.getSpellingByListId().putIfAbsent(list.getId(), phrase);
				}
			}
		}
		// multi-word phrases win over single words, longest first, so "thou art" beats "thou";
		// the joined token text breaks ties deterministically
		ArrayList<WhiteListEntry> phraseList = new ArrayList<>(entries.values());
		// Example: ["thou","art"] sorts before ["thou"] and ["art"], and the last two are ordered
		// "art" then "thou".
		phraseList.sort(Comparator.comparingInt((WhiteListEntry e) -> -e.getWhitelistPhrase().size())
				.thenComparing(e -> String.join(" ", e.getWhitelistPhrase())));
		return phraseList;
	}

	/**
	 * Compares list ids. All-digit ids come before any other id and are ordered by length first,
	 * then lexicographically, so "23" comes before "123". Other ids are ordered lexicographically.
	 *
	 * Nulls are not supported; callers must ensure no nulls are compared.
	 */
	public static int compareListIds(String a, String b) {
		boolean aDigits = DIGITS.matcher(a).matches();
		boolean bDigits = DIGITS.matcher(b).matches();
		// Example: "9" sorts before "abc" because only one of them is all digits.
		if (aDigits != bDigits) return aDigits ? -1 : 1;
		if (aDigits) {
			// Example: "23" against "123" compares lengths 2 and 3 and returns a negative value.
			int byLength = Integer.compare(a.length(), b.length());
			return byLength != 0 ? byLength : a.compareTo(b);
		}
		return a.compareTo(b);
	}

	/**
	 * Index a whitelist by the first token of each entry
	 *
	 * To save iterating over all whitelist entries
	 */
	public static Map<String, List<WhiteListEntry>> indexByFirstToken(List<WhiteListEntry> entries) {
		HashMap<String, List<WhiteListEntry>> index = new HashMap<>();
		if (entries != null) {
			for (WhiteListEntry entry: entries) {
				// get(0) needs a non-empty phrase, which getWhiteListUnionAsPhraseWordList
				// guarantees; each bucket keeps the input order, so it stays longest first.
				index.computeIfAbsent(entry.getWhitelistPhrase().get(0), k -> new ArrayList<>()).add(entry);
			}
		}
		return index;
	}

}
