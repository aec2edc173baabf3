/*
 * Measures one sentence for readability scoring: numbers are stripped, the text is split into
 * cleaned tokens, and each token is matched against an indexed whitelist phrase, treated as a URL,
 * or counted as a normal word. A whitelisted phrase consumes all of its tokens at once, notifies
 * the listeners and adds a fixed syllable amount per word, while noWhiteListSyllableCount keeps
 * the real count. Normal words feed syllableCount, the LIX long-word tally and the long-word list
 * with paragraph offsets. The two shorter constructors delegate, one indexing the whitelist and
 * one defaulting to one syllable per whitelisted word.
 */
package com.calvitra.vtapi.analysis.languagetool;

import com.calvitra.nlp.syllables.SyllableCounterFactory;
import com.calvitra.vtapi.config.Constants;
import com.calvitra.vtapi.types.dto.LongWord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Data
public class SentenceDescriptor {
	/**
	 * Counts every token after numbers are stripped, including whitelisted and URL tokens.
	 */
	private int wordCount = 0;
	private int syllableCount = 0;
	private int noWhiteListSyllableCount = 0;
	private boolean isPassive = false;
	private String text;
	private int start = -11;
	private int end = -1;
	private int lixLongWordCount = 0;
	/**
	 * Each entry's start and end are paragraph offsets, not sentence offsets.
	 */
	private List<LongWord> longWords = new ArrayList<>();
	
	public SentenceDescriptor() { }
	
	public SentenceDescriptor(String text, int start, int end, List<WhiteListEntry> whitelistEntries, 
			List<WhiteListListener> whiteListListeners, String languageDetected) {
		// Builds the first-token index on every call, so callers with many sentences can build it
		// once and use the Map overload instead.
		this(text, start, end, WhiteListHelper.indexByFirstToken(whitelistEntries), whiteListListeners, languageDetected);
	}

	/**
	 * Constructor. Parses through a sentence and generates word count metrics
	 * 
	 * @param text sentence to parse
	 * @param start start index within the paragraph where this sentence appears
	 * @param end end index within the paragraph where this sentence appears
	 * @param whitelistIndex whitelist phrases indexed by their first token
	 * @param whiteListListeners which listeners are collecting information about whitelisted text
	 * @param languageDetected
	 */
	public SentenceDescriptor(String text, int start, int end, Map<String, List<WhiteListEntry>> whitelistIndex, 
			List<WhiteListListener> whiteListListeners, String languageDetected) {
		this(text, start, end, whitelistIndex, whiteListListeners, languageDetected, 1);
	}
	
	/**
	 * Constructor of last resort.
	 * 
	 * @param text
	 * @param start
	 * @param end
	 * @param whitelistIndex
	 * @param whiteListListeners
	 * @param languageDetected
	 * @param syllablesPerWhitelistedWord assigns this many syllable count to each whitelisted word. This can give you a comparable grade level with the other algorithms. 
	 * For example if you want to approximate the Smog index, and consider any word whitelisted on the page, over 3 syllables as a complex word, 
	 * use the value 3. Setting this to 1 (the default) will allow you to see which content is whitelisted as a proportion of the evaluated text. 
	 * Setting it to 0 ignores the whitelisted words in the syllable count.
	 */
	public SentenceDescriptor(String text, int start, int end, Map<String, List<WhiteListEntry>> whitelistIndex, 
			List<WhiteListListener> whiteListListeners, String languageDetected, int syllablesPerWhitelistedWord) {
		
		// Strip numbers before splitting into words
		String[] words = getWords(Constants.NUMBER_PATTERN.matcher(text).replaceAll(""));
		this.text = text;
		wordCount = words.length;
		// w can jump several tokens at once over a whitelisted phrase, which is why a while loop
		// is used.
		int w = 0;
		int position = 0;
		while(w<words.length) {
			String word = words[w].toLowerCase();
			// Searches the original text, numbers included, from the end of the previous token so
			// a repeated word maps to its next occurrence rather than its first.
			position = text.indexOf(words[w], position);
			boolean isUrl = Constants.URL_PATTERN.matcher(word).matches();
			int wordSyllableCount = countSyllables(languageDetected, word);
			if(!isUrl) {  // use different whitelist mechanism, not syllable counter, for URLs

				// The lookup uses the lowercased token, and whitelist phrase tokens are lowercased
				// too.
				WhiteListEntry matchingPhrase = getMatchingWhitelistEntry(words, whitelistIndex, w, word);
				
				if(matchingPhrase != null) { // hit whitelist
					int phraseWordCount = matchingPhrase.getWhitelistPhrase().size();
					// Example: phrase "thou art" with syllablesPerWhitelistedWord 3 adds 2 here
					// (one per word) but 6 to syllableCount on the next line.
					noWhiteListSyllableCount += countSyllables(languageDetected, words, w, phraseWordCount);
					
					syllableCount += phraseWordCount * syllablesPerWhitelistedWord; // ensure whitelisted words move counter relative to their length
					handleWhiteListPhrase(whiteListListeners, matchingPhrase);
					// Moves position onto the phrase's last word, so the step below passes the
					// whole phrase.
					for (int p = w + 1; p < w + phraseWordCount; p++) {
						position = text.indexOf(words[p], position + words[p - 1].length());
					}
					word = words[w + phraseWordCount - 1];
					// Skipping the whole phrase keeps its words out of handleLongWord and the LIX
					// tally.
					w += phraseWordCount;
				} else {  // normal non whitelisted word
					noWhiteListSyllableCount += wordSyllableCount;
					
					syllableCount += wordSyllableCount;
					// Example: a sentence starting at 40 with the word at position 5 records a
					// long word at 45.
					handleLongWord(languageDetected, word, wordSyllableCount, start+position);
					w++;
					
					// For LIX, we count number of long words (> 6 characters)
					if(word.length() > Constants.LONG_WORD_LENGTH)
						lixLongWordCount++;
				}
			} else {  // is a URL, handle in a special way
				WhiteListEntry matchingPhrase = getMatchingWhitelistEntry(words, whitelistIndex, w, word);
				if(matchingPhrase != null) // hit whitelist
					handleWhiteListPhrase(whiteListListeners, matchingPhrase);
				// A URL counts as one syllable in both counters whatever its length, and advances
				// one token even when a whitelist phrase matched.
				syllableCount += 1;
				noWhiteListSyllableCount += 1;
				w++;
			}
			// Moves position past the token so the next indexOf starts after it.
			position += word.length();	
		}
		this.start = start;
		this.end = end;
	}

	private static int countSyllables(String languageDetected, String word) {
		// The counter is looked up by language on every call.
		return SyllableCounterFactory.getSyllableCounterByLanguage(languageDetected).countSyllables(word);
	}
	
	// sums the syllables of the count words starting at index from
	private static int countSyllables(String languageDetected, String[] words, int from, int count) {
		int total = 0;
		// Stays in bounds because a phrase only matches when every one of its tokens was found in
		// words.
		for(int i=from; i<from+count; i++) {
			total += countSyllables(languageDetected, words[i].toLowerCase());
		}
		return total;
	}
		
	/**
	 * Find the words in the given text
	 * 
	 * @param text
	 * @return
	 */
	public String[] getWords(final String text) {
		// Uses the same tokenising as WhiteListHelper applies to phrases, so tokens line up with
		// phrase terms; text with no word characters yields an empty array and a word count of 0.
		return Arrays.stream(Constants.WORD_BREAK_PATTERN.split(text))
			.map(w -> Constants.WORD_TOKEN_CLEANSE_PATTERN.matcher(w.trim()).replaceAll(""))
			.filter(w -> w.length() > 0)
			.toList().toArray(new String[0]);
	}
	
	/**
	 * end is exclusive: "readability" at 45 ends at 56.
	 */
	public void addLongWord(String word, int position) {
		longWords.add(LongWord.builder()
				.text(word)
				.start(position)
				.end(position + word.length())
				.build()
				);
	}
	
	private WhiteListEntry getMatchingWhitelistEntry(String[] words,
			Map<String, List<WhiteListEntry>> whitelistIndex, int w, String lowerCaseWord) {
		
		List<WhiteListEntry> bucket = whitelistIndex.get(lowerCaseWord);
		if(bucket == null) return null;
			
		// The first matching entry wins, and entries built by WhiteListHelper are ordered longest
		// phrase first, so longer phrases are tried first.
		for(WhiteListEntry entry: bucket) {
			if(getMatchWhitelistPhrase(words, entry.getWhitelistPhrase(), w, lowerCaseWord)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Example: words ["thou","art","here"], phrase ["thou","art"], nextWord 0: "thou" matches and
	 * nextWord moves to 1, then "art" matches as the last term, so match stays true; with words
	 * ["thou"] alone the sentence runs out and match becomes false because 1 != 2.
	 */
	private boolean getMatchWhitelistPhrase(String[] words, List<String> phrase, int nextWord, String lowerCaseWord) {
		boolean match = true;
		for(int t=0; t<phrase.size() && match; t++) {
			final String term = phrase.get(t);
			if(term.equals(t==0?lowerCaseWord:words[nextWord].toLowerCase())) {
				if(t+1<phrase.size() && nextWord+1<words.length) {
					nextWord ++;
				} else {
					match = t+1==phrase.size();
				}
			} else {
				match = false;
			}
		}
		return match;
	}
	
	public void handleWhiteListPhrase(List<WhiteListListener> whiteListListeners,
			WhiteListEntry phrase) {
		// Each listener receives the entry once per occurrence in the sentence.
		if(whiteListListeners != null) {  // listeners are optional
			whiteListListeners.forEach(whiteListListener -> {
				whiteListListener.addWhitelistedEntry(phrase);
			});
		}
	}

	public void handleLongWord(String languageDetected, String word, int syllableCount, int position) {
		// English counts a word as long above 3 syllables (e.g. "international"); other languages
		// use length above 6 characters.
		if(languageDetected.equals("EN")) {  
			if(syllableCount > 3)
				addLongWord(word, position);
		} else {
			if(word.length() > Constants.LONG_WORD_LENGTH) { // use LIX semantic to define long words.
				addLongWord(word, position);
			}
		}
	}
	
}
