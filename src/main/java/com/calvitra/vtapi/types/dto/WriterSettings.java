/*
 * Holds writer settings that can arrive in a legacy single-list form or a newer multi-list form,
 * and turns both forms into one list-of-lists view. Each effective method uses the multi-list
 * field when it is non-null. Otherwise it wraps the legacy field as a single unnamed list, and if
 * that is also missing it returns an empty immutable list. Null lists are dropped, and null
 * contents become empty.
 */
package com.calvitra.vtapi.types.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Data
@NoArgsConstructor //-- to deserialize
@AllArgsConstructor
public class WriterSettings implements Serializable {

	private static final long serialVersionUID = -829791726967671175L;

	private static final int LEGACY_SYLLABLES_PER_WHITELISTED_WORD = 1;
	private static final int SYLLABLES_PER_WHITELISTED_WORD = 2;

	@Getter
	@Setter
	private Integer longSentenceWordCount;
	
	@Getter
	@Setter
	private Integer veryLongSentenceWordCount;
	
	@Getter
	@Setter
	private List<String> readabilityWhiteList;
	
	@Getter
	@Setter
	private WatchWordSettings watchwordList;
	
	@Getter
	@Setter
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private Boolean proofingChecks;
	
	@Getter
	@Setter
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private List<String> hyphenationExceptions;
	
	@Getter
	@Setter
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String documentLanguage;

	@Getter
	@Setter
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private List<TermListSettings> readabilityWhiteLists;

	@Getter
	@Setter
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private List<WatchWordListSettings> watchwordLists;

	@Getter
	@Setter
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private List<TermListSettings> hyphenationExceptionLists;

	public List<TermListSettings> effectiveWhiteLists() {
		return effectiveTermLists(readabilityWhiteLists, readabilityWhiteList);
	}

	// Settings without the multi-list white lists use the legacy syllable count
	public int whiteListSyllablesPerWord() {
		// Only whether readabilityWhiteLists is null decides this, so a non-null but empty list
		// still gives 2.
		return readabilityWhiteLists == null
				? LEGACY_SYLLABLES_PER_WHITELISTED_WORD
				: SYLLABLES_PER_WHITELISTED_WORD;
	}

	/**
	 * Hyphenation exceptions get the same normalisation as the readability white lists.
	 */
	public List<TermListSettings> effectiveHyphenationExceptionLists() {
		return effectiveTermLists(hyphenationExceptionLists, hyphenationExceptions);
	}

	public List<WatchWordListSettings> effectiveWatchwordLists() {
		if (watchwordLists == null) {
			// A legacy watchword list whose entries are null counts as absent and gives an empty
			// list.
			if (watchwordList != null && watchwordList.getEntries() != null) {
				return List.of(WatchWordListSettings.builder().entries(watchwordList.getEntries()).build());
			}
			return List.of();
		}
		List<WatchWordListSettings> result = new ArrayList<>();
		for (WatchWordListSettings list : watchwordLists) {
			if (list != null) {
				// Only id, name and entries are set on each rebuilt list. Null entries become an
				// empty mutable ArrayList, whereas null term lists become an immutable List.of().
				result.add(WatchWordListSettings.builder()
						.id(list.getId())
						.name(list.getName())
						.entries(list.getEntries() == null ? new ArrayList<>() : list.getEntries())
						.build());
			}
		}
		return result;
	}

	private static List<TermListSettings> effectiveTermLists(List<TermListSettings> lists, List<String> legacy) {
		if (lists == null) {
			// For example, if lists is null and legacy is [a, b], the result is one list with
			// terms [a, b] and no id or name. If both are null, the result is an empty immutable
			// list.
			return legacy == null ? List.of() : List.of(TermListSettings.builder().terms(legacy).build());
		}
		List<TermListSettings> result = new ArrayList<>();
		for (TermListSettings list : lists) {
			if (list != null) {
				result.add(TermListSettings.builder()
						.id(list.getId())
						.name(list.getName())
						.terms(list.getTerms() == null ? List.of() : list.getTerms())
						.build());
			}
		}
		return result;
	}
}
