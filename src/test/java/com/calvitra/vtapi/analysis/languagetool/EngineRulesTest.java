/*
 * Checks the analysis-engine pieces without Spring: SRX sentence splitting keeps offsets, the
 * rule files route passives and hidden verbs through Analyser, AdverbChecker filters -ly words,
 * language detection, and the regex time limit.
 */
package com.calvitra.vtapi.analysis.languagetool;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvitra.vtapi.analysis.languagetool.srx.SRXSentenceTokenizer;
import com.calvitra.vtapi.config.Constants;
import com.calvitra.vtapi.types.analysis.AdverbChecker;
import com.calvitra.vtapi.types.analysis.DocumentLanguageDetector;
import com.calvitra.vtapi.types.analysis.TimeoutRegexCharSequence;
import com.calvitra.vtapi.types.dto.Paragraph;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.languagetool.language.AmericanEnglish;
import org.springframework.mock.env.MockEnvironment;

class EngineRulesTest {

	/**
	 * A fresh Analyser is set up with the default writer settings on each call, so no state
	 * carries over between calls. The language may be null, as the English cases pass it.
	 */
	private static Paragraph analyse(String text, String language) throws Exception {
		Analyser analyser = new Analyser();
		analyser.setup(Constants.getInstance().getDefaultWriterSettings());
		// MockEnvironment gives the analyser a Spring Environment without starting an application
		// context.
		analyser.analyseParagraphs(List.of(text), language, new MockEnvironment(), null);
		return analyser.getAnalysis().getParagraphs().get(0);
	}

	@Test
	void srxSplittingKeepsOffsets() {
		// The tokenizer's rules come from the packaged vt-segment.srx resource, the same rules the
		// analyser loads.
		SRXSentenceTokenizer tokenizer = new SRXSentenceTokenizer(new AmericanEnglish(),
				Analyser.class.getResourceAsStream("/analysis/languagetool/vt-segment.srx"), null);
		// Four sentences are expected, so neither "Mr." nor "e.g." may end one. Joining the pieces
		// must return the exact text, including the doubled space, the tab and the trailing space,
		// so no character is lost and offsets stay valid.
		String text = "Mr. Smith came.  Did he stay? Yes!\tHe left, e.g. at noon. ";
		List<String> pieces = tokenizer.tokenize(text);
		assertEquals(4, pieces.size());
		assertEquals(text, String.join("", pieces));
	}

	@Test
	void passivesAndHiddenVerbsAreRouted() throws Exception {
		Paragraph passive = analyse("The report was written by the team.", null);
		assertEquals(1, passive.getPassives().size());
		assertEquals("write", passive.getPassives().get(0).getVerb());
		assertEquals("was written", passive.getPassives().get(0).getPassivePiece());

		Paragraph hidden = analyse("We made a decision to proceed.", null);
		assertEquals(1, hidden.getHiddenVerbs().size());
		assertEquals("decision", hidden.getHiddenVerbs().get(0).getNoun());

		// With "fr" the French rules apply, and the passive is reported under its infinitive
		// "écrire".
		Paragraph french = analyse("Le rapport a été écrit par l'équipe.", "fr");
		assertEquals(1, french.getPassives().size());
		assertEquals("écrire", french.getPassives().get(0).getVerb());
	}

	@Test
	void formatWithoutExceptionsKeepsItsRules() throws Exception {
		Analyser analyser = new Analyser();
		analyser.setup(Constants.getInstance().getDefaultWriterSettings());
		analyser.analyseParagraphs(List.of("Hello there."), "en", new MockEnvironment(), null);
		// The analyser must first have analysed something. The check is only that "docm", a format
		// with no exceptions, does not throw.
		assertDoesNotThrow(() -> analyser.determineRulesForFormat("docm"));
	}

	@Test
	void adverbCheckerSkipsIgnoredWords() {
		assertTrue(AdverbChecker.getInstance().isAdverb("quickly"));
		// "family" and "friendly" end in -ly but must not be taken as adverbs.
		assertFalse(AdverbChecker.getInstance().isAdverb("family"));
		assertFalse(AdverbChecker.getInstance().isAdverb("friendly"));
	}

	@Test
	void languageIsDetected() {
		assertEquals("EN", DocumentLanguageDetector.getInstance().detectLanguage(List.of(
				Paragraph.builder().text("The committee will publish its findings in the spring.").build())));
		assertEquals("FR", DocumentLanguageDetector.getInstance().detectLanguage(List.of(
				Paragraph.builder().text("Le comité publiera ses conclusions au printemps prochain.").build())));
	}

	@Test
	void regexTimesOut() {
		// Java memoises simple nested loops such as (a+)+, so use a pattern whose bounded repeat
		// of .* still backtracks through every combination when no "b" is found.
		String text = "a".repeat(40);
		// The text has no "b", so the matcher tries every way of splitting the 40 "a"s among
		// twelve ".*a" groups before failing. The matcher reads the text through the wrapper's
		// CharSequence methods, which is where the limit of 50 can be enforced.
		String pattern = "(.*a){12}b";
		RuntimeException e = assertThrows(RuntimeException.class, () -> Pattern.compile(pattern)
				.matcher(new TimeoutRegexCharSequence(text, 50, text, pattern)).find());
		assertNotNull(e.getMessage());
	}
}
