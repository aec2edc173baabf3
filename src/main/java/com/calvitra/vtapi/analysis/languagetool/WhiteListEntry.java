/*
 * Holds one whitelist phrase as lowercased tokens for matching, with its first-seen original text
 * and an optional spelling for each list id.
 */
package com.calvitra.vtapi.analysis.languagetool;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class WhiteListEntry {
	private List<String> whitelistPhrase;
	private String unNormalisedPhrase;
	/**
	 * Stays null unless a phrase came from a list with an id.
	 */
	private Map<String, String> spellingByListId;

	public WhiteListEntry(List<String> whitelistPhrase, String unNormalisedPhrase) {
		this.whitelistPhrase = whitelistPhrase;
		this.unNormalisedPhrase = unNormalisedPhrase;
	}

	@Override
	public String toString() {
		return String.format("<WhiteListEntry %s %s>", unNormalisedPhrase, whitelistPhrase);
	}
}
