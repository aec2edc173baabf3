/*
 * Drives text analysis of a document through LanguageTool. setup loads writer settings, white
 * lists, hyphenation exceptions and watch words and builds a fresh Analysis; prepareText then adds
 * each paragraph; complete detects the language, builds the rule set, checks every paragraph and
 * runs the document-wide proofing checks. analyseParagraphs is a second entry point: it takes raw
 * paragraph texts, keeps proofing off and stores sentence details, passives, hidden verbs and noun
 * chunks on each paragraph. Both paths call langTool.check per paragraph, then read allSentences,
 * the position-keyed map that addAnalyzedSentences fills, and pair each rule match with its
 * sentence by object identity. processMatch routes every match into passives, adverbs, hidden
 * verbs, grammar issues or proofing issues, steered by the shared proofingEnabled flag.
 */
package com.calvitra.vtapi.analysis.languagetool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.vtapi.analysis.languagetool.proofing.CapitalisationConsistencyChecker;
import com.calvitra.vtapi.analysis.languagetool.proofing.DocumentLanguage;
import com.calvitra.vtapi.analysis.languagetool.proofing.HeadingHeuristic;
import com.calvitra.vtapi.analysis.languagetool.proofing.ProofingCheck;
import com.calvitra.vtapi.analysis.languagetool.proofing.ProofingCheckMapper;
import com.calvitra.vtapi.analysis.languagetool.proofing.SpellingVariantChecker;
import com.calvitra.vtapi.analysis.languagetool.proofing.UnclosedBracketFilter;
import com.calvitra.vtapi.analysis.languagetool.rules.PunctuationMarkAtParagraphEnd;
import com.calvitra.vtapi.analysis.languagetool.rules.RepeatedSpacesRule;
import com.calvitra.vtapi.analysis.languagetool.rules.SpaceBeforePunctuationRule;
import com.calvitra.vtapi.analysis.languagetool.srx.SRXSentenceTokenizer;
import com.calvitra.vtapi.config.Constants;
import com.calvitra.vtapi.types.analysis.AdverbChecker;
import com.calvitra.vtapi.types.analysis.DocumentLanguageDetector;
import com.calvitra.vtapi.types.dto.Adverb;
import com.calvitra.vtapi.types.dto.DictionaryHit;
import com.calvitra.vtapi.types.dto.GrammarIssue;
import com.calvitra.vtapi.types.dto.HiddenVerb;
import com.calvitra.vtapi.types.dto.NounChunk;
import com.calvitra.vtapi.types.dto.Paragraph;
import com.calvitra.vtapi.types.dto.Passive;
import com.calvitra.vtapi.types.dto.ProofingFinding;
import com.calvitra.vtapi.types.dto.ProofingIssue;
import com.calvitra.vtapi.types.dto.Sentence;
import com.calvitra.vtapi.types.dto.SentenceDetail;
import com.calvitra.vtapi.types.dto.WriterSettings;
import com.calvitra.vtapi.types.exceptions.InterruptLongJobException;
import com.calvitra.vtapi.utils.CommonUtils;
import com.calvitra.vtapi.utils.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.languagetool.AnalyzedSentence;
import org.languagetool.AnalyzedToken;
import org.languagetool.AnalyzedTokenReadings;
import org.languagetool.Language;
import org.languagetool.Languages;
import org.languagetool.ResourceBundleTools;
import org.languagetool.language.AmericanEnglish;
import org.languagetool.language.French;
import org.languagetool.rules.CategoryId;
import org.languagetool.rules.Rule;
import org.languagetool.rules.RuleMatch;
import org.languagetool.rules.en.EnglishUnpairedQuotesRule;
import org.languagetool.rules.spelling.SpellingCheckRule;
import org.springframework.core.env.Environment;

/**
 * Where all text analysis takes place.
 */
@Slf4j
public class Analyser {

	/**
	 * Keyed by the start offset of each sentence within the checked text; the linked map keeps
	 * insertion order, so loops visit sentences in text order. addAnalyzedSentences clears and
	 * refills it, so it only ever holds the most recently split text.
	 */
	@Getter
	@JsonIgnore
	private final LinkedHashMap<Integer, AnalyzedSentence> allSentences = new LinkedHashMap<>();

	@Getter
	@JsonIgnore
	private final ObjectMapper objectMapper;

	/** Cached {@link Language} per code (accessed via a synchronized method). */
	private final Map<String, Language> languages = new HashMap<>();

	// this should be "StyleReport" for more clarity
	@Getter
	private Analysis analysis;

	/** One entry per whitelist term (phrase = multiple LT tokens). */
	@Getter
	private List<WhiteListEntry> whiteListEntries;

	/** first-word → entries whose first LT token matches (fast lookup). */
	private Map<String, List<WhiteListEntry>> whiteListIndex;

	/**
	 * Set by setup; the sentence builders and handleDocumentChecks dereference it, so setup must
	 * run before any analysis.
	 */
	@Getter
	private WriterSettings writerSettings;

	/** The {@link LanguageTool} for the language in use. */
	@Getter
	@JsonIgnore
	private LanguageTool langTool;

	/**
	 * Null when the settings yield no watch words; prepareText checks for null before searching.
	 */
	@Getter
	private WatchWordSearcher searchHelper;

	/**
	 * Supplied on each complete or analyseParagraphs call; handleRules, logCategoriesAndRules and
	 * addAnalyzedSentences read properties from it, so it is null until one of those entry points
	 * runs.
	 */
	@Getter
	private Environment environment;

	/**
	 * True if proofing rules are active for the current analysis. Set in complete() (and cleared in
	 * analyseParagraphs()) so later rule processing knows whether to route matches to proofing issues.
	 */
	private boolean proofingEnabled;

	/** Normalised compound forms from the Hyphenation Exceptions lists; used to skip {@code COMPOUND_MODIFIERS} findings. */
	private Set<String> hyphenationExceptions = Set.of();

	/**
	 * Paragraphs the caller flagged as headings (via the three-arg {@link #prepareText}). The
	 * capitalisation consistency check treats these paragraphs as headings.
	 */
	private final Set<Paragraph> headingParagraphs = Collections.newSetFromMap(new IdentityHashMap<>());


	public Analyser() {
		 this.objectMapper = CommonUtils.getInstance().getObjectMapper();
	}

	/**
	 * Get/create {@link Language} object(s).
	 *
	 * @param code the common language code to use, e.g. "EN" or "FR"
	 * @return the cached or newly created language
	 */
	private synchronized Language getCachedOrCreateLanguage(String code) {

		// The cache is keyed by the exact code passed in, so "EN" and "en" would be cached as
		// separate entries.
		Language language = languages.get(code);
		if (language == null) {
			// Only "FR" gets French; every other code, unknown ones included, gets AmericanEnglish
			// but is still cached under its own code.
			if (code.equals("FR")) {
				language = new French();
			} else {
				language = new AmericanEnglish();
			}
			// The SRX sentence tokenizer is installed once per cached Language, so every
			// LanguageTool later built from that code reuses the same Language object and
			// tokenizer.
			language.setSentenceTokenizer(new SRXSentenceTokenizer(language, Analyser.class.getResourceAsStream(CommonUtils.getInstance().getInternalRulePath() + "/vt-segment.srx"), CommonUtils.getInstance().getSrxPath()));
			languages.put(code, language);
		}
		return language;
	}

	/**
	 * Complete the document analysis.
	 *
	 * @param environment
	 * @param rulesConfig
	 * @param extension the file extension
	 * @param source
	 * @throws IOException
	 * @throws InterruptLongJobException
	 */
	public void complete(Environment environment, String rulesConfig, String extension, String source) throws IOException, InterruptLongJobException {

		// Order matters: handleLanguage sets languageDetected, which the proofing flag reads; the
		// flag must be set before handleRules so enableProofingRules runs; every paragraph is
		// checked before the document-wide checks read the results.
		this.environment = environment;
		handleLanguage();
		// Proofing needs all three conditions: a source other than "URL", proofing requested in
		// the settings, and "EN" detected. For example, an EN document from "URL" with proofing
		// requested still gets none.
		this.proofingEnabled = !"URL".equals(source) && isProofingRequested()
								&& "EN".equals(analysis.getLanguageDetected());
		handleRules(rulesConfig, extension, source);
		handleFinalAnalysis();
		handleDocumentChecks();
	}

	/** True when the document opted into the proofing (non-style) checks. */
	private boolean isProofingRequested() {
		// A null writerSettings or a null proofing flag both count as not requested.
		return writerSettings != null && Boolean.TRUE.equals(writerSettings.getProofingChecks());
	}

	/**
	 * Run the document-level checks that need every paragraph at once: bracket pairing across
	 * paragraphs, capitalisation consistency (headings excluded) and spelling variants.
	 */
	private void handleDocumentChecks() {
		// With proofing off, proofingFindings is left null rather than set to an empty list.
		if (!proofingEnabled) {
			analysis.setProofingFindings(null);
			return;
		}
		// Bracket pairing runs across the whole paragraph list before the other checks, since a
		// bracket opened in one paragraph may close in another.
		UnclosedBracketFilter.pairAcrossParagraphs(analysis.getParagraphs());
		List<ProofingFinding> findings = CapitalisationConsistencyChecker.getInstance().check(
				analysis.getParagraphs(),
				p -> headingParagraphs.contains(p) || HeadingHeuristic.looksLikeHeading(p.getText()));
		findings.addAll(SpellingVariantChecker.getInstance().check(analysis.getParagraphs(),
				DocumentLanguage.fromRequest(writerSettings.getDocumentLanguage()).orElse(null)));
		analysis.setProofingFindings(findings);
	}

	/**
	 * Detect the language and create {@link #langTool}.
	 */
	private void handleLanguage() {

		// the language code, e.g. "EN"
		useLanguage(DocumentLanguageDetector.getInstance().detectLanguage(analysis.getParagraphs()));
	}

	/**
	 * Build {@link #langTool} for the given common language code (e.g. "EN", "FR").
	 */
	private void useLanguage(String lang) {

		// The detected code is stored first, because the rule setup and processMatch compare it
		// with "EN".
		analysis.setLanguageDetected(lang);
		// A new LanguageTool is built on every call and given this Analyser, while the Language
		// itself comes from the cache. LanguageTool 5.6 loads synthesizer dictionaries through
		// static state, so every analyser loads them, and builds its LanguageTool, one at a time:
		// its own Language's synthesizer, and the shared one that the disambiguation rules use.
		synchronized (Analyser.class) {
			Language language = getCachedOrCreateLanguage(lang);
			language.getSynthesizer();
			Languages.getLanguageForShortCode(language.getShortCode()).getSynthesizer();
			langTool = new LanguageTool(language, this);
		}
	}

	/**
	 * Analyse a plain list of paragraphs: detect the language (or use the supplied one), then run the
	 * LanguageTool/CalviTra rules over each paragraph and record the per-paragraph issues in
	 * {@link Analysis#getParagraphs()}. Proofing is not applied.
	 */
	public void analyseParagraphs(List<String> paragraphTexts, String languageCode, Environment environment,
			String rulesConfig) throws IOException, InterruptLongJobException {

		this.environment = environment;
		// Cleared so processMatch never produces proofing issues on this path, even if an earlier
		// complete call set the flag.
		this.proofingEnabled = false;

		List<Paragraph> analyzable = new ArrayList<>();
		for (int i = 0; i < paragraphTexts.size(); i++) {
			// The list position serves as both index and counter. Blank paragraphs stay in the
			// analysis, marked "BLANK", but are kept out of language detection and checking.
			Paragraph paragraph = addParagraph((long) i, (long) i, paragraphTexts.get(i));
			if (paragraphTexts.get(i).isBlank()) {
				paragraph.setSkipped("BLANK");
			} else {
				analyzable.add(paragraph);
			}
		}

		// A supplied code is upper-cased, so "fr" selects French; the language is detected from
		// the non-blank paragraphs only when the code is null.
		useLanguage(languageCode != null ? languageCode.toUpperCase()
				: DocumentLanguageDetector.getInstance().detectLanguage(analyzable));

		// Fixed to the "docx" extension and "Document" source, so the docx format exceptions apply
		// whenever format exceptions are enabled.
		handleRules(rulesConfig, "docx", "Document");

		for (Paragraph paragraph : analyzable) {
			analyseParagraph(paragraph);
		}
	}

	/** Detect style/issues for a single paragraph, recording the results on the paragraph itself. */
	private void analyseParagraph(Paragraph paragraph) throws IOException, InterruptLongJobException {

		// Passives and hidden verbs collected for the previous paragraph are cleared, so only this
		// paragraph's items are attached below.
		analysis.clearParagraphData();

		// LanguageTool sees the prepared text, while spans below are sliced from the original; the
		// offsets only line up when preparation keeps characters at the same positions.
		String text = TextUtils.getInstance().prepareForAnalysis(paragraph.getText());

		// The loop below reads allSentences straight after this check, so it relies on that map
		// holding the sentences of this text.
		List<RuleMatch> matches = langTool.check(text);

		List<SentenceDetail> sentenceDetails = new ArrayList<>();
		List<NounChunk> nounChunks = new ArrayList<>();
		// Each sentence's key is its start offset in the text, passed on so sentence and
		// noun-chunk positions are paragraph-relative.
		for (Map.Entry<Integer, AnalyzedSentence> entry : allSentences.entrySet()) {

			AnalyzedSentence as = entry.getValue();
			for (AnalyzedTokenReadings t : as.getTokens()) {
				if (t.isSentenceEnd()) {
					addSentenceDetail(text, entry.getKey(), as, t, matches, sentenceDetails);
				}
			}
			// Noun phrases for this sentence.
			nounChunks.addAll(NounChunkExtractor.extract(as, paragraph.getText(), entry.getKey()));
		}

		if (analysis.analysisListener != null) {
			analysis.analysisListener.newParagraph(paragraph);
		}

		// Slice the flagged text from the original paragraph text; the prepared {@code text} was used
		// only for LanguageTool / segmentation.
		String passiveTextBase = paragraph.getText();
		// Offsets come from matches on the prepared text but are applied to the original text, so
		// each span must fit within paragraph.getText().
		analysis.getPassives().forEach(p -> p.setPassivePiece(
				passiveTextBase.substring(p.getStart(), p.getEnd())));
		analysis.getHiddenVerbs().forEach(h -> h.setText(
				passiveTextBase.substring(h.getStart(), h.getEnd())));

		// The lists are handed over as they are, after the slicing above has filled in their text.
		paragraph.setPassives(analysis.getPassives());
		paragraph.setHiddenVerbs(analysis.getHiddenVerbs());
		paragraph.setSentences(sentenceDetails);
		paragraph.setNounChunks(nounChunks);
	}

	/** Build a per-sentence metrics/style record and add it to {@code out}. */
	private void addSentenceDetail(String text, int paragraphPosition, AnalyzedSentence as, AnalyzedTokenReadings token,
			List<RuleMatch> matches, List<SentenceDetail> out) {

		// The end token's position is relative to its sentence, so adding the sentence's key makes
		// it paragraph-relative.
		int end = paragraphPosition + token.getEndPos();
		String raw = text.substring(paragraphPosition, end);
		// Skip leading whitespace so the sentence starts at its first visible character.
		int start = paragraphPosition + raw.length() - raw.stripLeading().length();
		String sentence = text.substring(start, end);

		// Sentences of one character or less, or with no match of the sentence-text pattern,
		// produce no detail, and their rule matches are never processed.
		if (sentence.length() <= 1 || !Constants.ANALYSIS_SENTENCE_TEXT_PATTERN.matcher(sentence).find()) {
			return;
		}

		SentenceDescriptor sentenceDescriptor = new SentenceDescriptor(sentence, start, end,
				whiteListIndex, analysis.getWhiteListListeners(), analysis.getLanguageDetected(),
				writerSettings.whiteListSyllablesPerWord());
		// Counting hidden verbs before processing lets the record show whether this sentence's own
		// matches added any.
		int hiddenVerbsBefore = analysis.getHiddenVerbs().size();
		// Matches are paired with this sentence by reference, since each RuleMatch carries the
		// AnalyzedSentence it was found in.
		matches.stream().filter(m -> m.getSentence() == as).forEach(match -> processMatch(sentenceDescriptor, text, match));

		out.add(SentenceDetail.builder().start(start).end(end).wordCount(sentenceDescriptor.getWordCount())
		.syllableCount(sentenceDescriptor.getSyllableCount()).lixLongWordCount(sentenceDescriptor.getLixLongWordCount())
		.passive(sentenceDescriptor.isPassive())
		.hiddenVerb(analysis.getHiddenVerbs().size() > hiddenVerbsBefore).build());
	}

	/**
	 * Determine rules configuration.
	 *
	 * @param rulesConfig
	 * @param extension a document file extension
	 * @param source
	 * @throws IOException
	 */
	private void handleRules(String rulesConfig, String extension, String source) throws IOException {

		// Trace-only listing of the spelling rules, which are all disabled further down.
		log.trace("Spelling rules:");
		for (SpellingCheckRule e : langTool.getAllSpellingCheckRules()) {
			log.trace("- {}", e);
		}

		// For any language but EN, every rule loaded so far is disabled, so only the rules added
		// below are active.
		if (!analysis.getLanguageDetected().equals("EN")) {
			/*
			 * Once all rules are available turn off the ones not valid for the given language or added later.
			 */
			langTool.disableAllRules();
		}

		ResourceBundle messages = ResourceBundleTools.getMessageBundle(langTool.getLanguage());
		// The unpaired-quotes and paragraph-end rules are added and enabled for every language,
		// including non-EN ones.
		langTool.addAndEnableRule(new EnglishUnpairedQuotesRule(messages, langTool.getLanguage()));
		langTool.addAndEnableRule(new PunctuationMarkAtParagraphEnd(messages, langTool.getLanguage(), true));

		// Load XML rules and enable them, unless excluded else where;
		for (String r : Constants.LANGUAGE_RULES.getOrDefault(analysis.getLanguageDetected(), new ArrayList<>())) {
				// Each rule file named for the language is loaded from the lower-cased language
				// folder; a language without an entry loads none.
				langTool.loadXMLRules(Analyser.class.getResourceAsStream(String.format("%s/rules/%s/%s",
						CommonUtils.getInstance().getInternalRulePath(), analysis.getLanguageDetected().toLowerCase(), r)));
		}

		// Load custom rules and enable them, unless excluded else where
		langTool.loadRulesFromCustomDir(CommonUtils.getInstance().getRulesPath());

		// Disable any spelling rules ...
		langTool.disableRules(langTool.getAllSpellingCheckRules().stream()
				.map(SpellingCheckRule::getId).collect(Collectors.toList()));

		// Disable any configured rules ...
		langTool.disableRules(Constants.getInstance().getDisabledRules());

		// Disable any categories / internal errors ...
		disableCategories();

		// Disable categories / rules, and enable others, per file type/extension:
		if (Boolean.TRUE.equals(environment.getProperty("vtapi.scanning.enable-format-exceptions", Boolean.class))) {
			// Document sources get the extension's exceptions and any other source gets the web
			// exclusions; both apply only when the format-exceptions property is true, and a
			// missing property counts as false.
			if ("Document".equals(source)) {
				determineRulesForFormat(extension);
			} else {
				langTool.disableRules(Constants.WEB_DISABLED_RULES);
			}
		}

		// Proofing rules are enabled after all the disabling above, so they stay on even if a
		// configured list disables them; the rules config below is applied last and can still
		// override them.
		if (proofingEnabled) {
			enableProofingRules(messages);
		}

		// An explicit rulesConfig argument wins; the configured file is read only when none is
		// passed.
		if (rulesConfig == null) {
			// Check to see if we are using a rules config file ...
			String filename = environment.getProperty("vtapi.languagetool.rules-config");
			if (filename != null) {
				rulesConfig = TextUtils.getInstance().readString(filename);
			}
		}

		// If we are using a rules config ...
		if (rulesConfig != null) {
			log.trace("Using the final rules config: {}", rulesConfig);
			// Applied after every other step, so the user's lines have the final say over rules
			// and categories.
			handleRulesConfig(rulesConfig);
		}

		// Logged last so the output reflects the final rule set.
		logCategoriesAndRules();
	}

	/**
	 * Enable the proofing rules: repeated spaces, spaces before punctuation, compound modifiers and the
	 * configured LanguageTool proofing rules. Their findings are routed to proofing issues by
	 * {@link #processMatch}.
	 */
	private void enableProofingRules(ResourceBundle messages) throws IOException {

		// Both rules are added for the current language, though proofing is only enabled when EN
		// was detected.
		langTool.addAndEnableRule(new RepeatedSpacesRule(messages, langTool.getLanguage(), true));
		langTool.addAndEnableRule(new SpaceBeforePunctuationRule(messages, langTool.getLanguage(), true));
		// The compound-modifier rules come from the English rules folder regardless of the
		// language folder used above.
		langTool.loadXMLRules(Analyser.class.getResourceAsStream(String.format("%s/rules/en/%s",
				CommonUtils.getInstance().getInternalRulePath(), "compound-modifier.xml")));

		Constants.LANGUAGETOOL_PROOFING_RULES.forEach(langTool::enableRule);
		// EN_WORD_COHERENCY is disabled after the enable loop, so it stays off even if the
		// proofing rule list names it.
		langTool.disableRule("EN_WORD_COHERENCY");
	}

	/**
	 * The user provided rule configuration looks like this:
     *
     *    --CHUNKING
     *    ++COMPOUNDING
     *    -MORFOLOGIK_RULE_EN_US
     *    -EN_QUOTES
     *    +EN_UNPAIRED_QUOTES
     *
     * The rule configuration is provided as a string using the above syntax on SEPARATE lines,
     * starting with a plus (+) followed by a RULE_ID to enable that rule, and starting with a
     * dash (-) to disable it.
     *
     * For categories, start either with ++ to enable the category or -- to disable it.
	 *
	 */
	private void handleRulesConfig(String rulesConfig) {

		try (Scanner scanner = new Scanner(rulesConfig)) {
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				// The double-sign prefixes must be tested first, since "--CHUNKING" also starts
				// with "-" and would otherwise disable a rule named "-CHUNKING". Lines with
				// neither sign, blank ones included, are ignored, and the text after the prefix is
				// used untrimmed.
				if (line.startsWith("--")) {
					langTool.disableCategory(new CategoryId(line.substring(2)));
				} else if (line.startsWith("++")) {
					langTool.enableRuleCategory(new CategoryId(line.substring(2)));
				} else if (line.startsWith("-")) {
					langTool.disableRule(line.substring(1));
				} else if (line.startsWith("+")) {
					langTool.enableRule(line.substring(1));
				}
			}
		}
	}

	/**
	 * This is where we do all our document level analysis.
	 *
	 * @throws IOException
	 * @throws InterruptLongJobException
	 */
	private void handleFinalAnalysis() throws IOException, InterruptLongJobException {

		for (Paragraph paragraph : analysis.getParagraphs()) {

			// Clear the paragraph-level data before checking this paragraph.
			analysis.clearParagraphData();

			// The stored, pre-processed paragraph text is checked, and addSentence slices that
			// same text with the allSentences offsets.
			List<RuleMatch> matches = langTool.check(paragraph.getText());

			// allSentences is read right after check, so it must hold this paragraph's sentences
			// by then.
			for (Map.Entry<Integer, AnalyzedSentence> entry : allSentences.entrySet()) {

				final AnalyzedSentence as = entry.getValue();

				for (AnalyzedTokenReadings t : as.getTokens()) {
					if (t.isSentenceEnd()) {
						addSentence(paragraph.getText(), entry.getKey(), as, t, matches);
					}
				}
			}

			// Signal new paragraph to the listener
			if (analysis.analysisListener != null) {
				// The listener hears of the paragraph only after all its sentences have been
				// processed.
				analysis.analysisListener.newParagraph(paragraph);
			}

			// Add passives and hidden verbs
			analysis.setParagraphData(paragraph);
		}
	}

	/**
	 * Output the enabled categories and rules to the log file.
	 */
	private void logCategoriesAndRules() {

		// Logging is opt-in; a missing property counts as false.
		if (Boolean.TRUE.equals(environment.getProperty("vtapi.languagetool.show-categories", Boolean.class))) {
			log.info("LanguageTool Enabled Categories:");
			for (CategoryId category : langTool.getCategories().keySet()) {
				log.info("{}", category);
			}
		}

		if (Boolean.TRUE.equals(environment.getProperty("vtapi.languagetool.show-rules", Boolean.class))) {
			log.info("LanguageTool Enabled Rules:");
			for (Rule rule : langTool.getAllActiveRules()) {
				log.info("{}", rule);
			}

			log.info("LanguageTool Disabled Rules:");
			for (String rule : langTool.getDisabledRules()) {
				log.info("{}", rule);
			}
		}
	}

	/**
	 * Disables the configured categories that we don't want.
	 */
	private void disableCategories() {

		// Each configured id is wrapped as a CategoryId; unknown ids are passed to LanguageTool
		// like any other.
		for (String catId : Constants.getInstance().getDisabledCategories()) {
			langTool.disableCategory(new CategoryId(catId));
		}
	}

	/**
	 * There are many ways we can tune LT: - disabling categories, rules,  etc ... We do that here.
	 *
	 * This one deals with document format specific tuning.
	 *
	 * @param format
	 */
	public void determineRulesForFormat(String format)  {

		// Looks up the disabled rules for this extension; an extension with no entry yields null
		// from the map.
		List<String> formatExceptions = Constants.getInstance().getFormatDisabledRules().get(format);
		if (formatExceptions != null) {
			langTool.disableRules(formatExceptions);
		}
	}

	/**
	 * Set up ready to rock.
	 *
	 */
	public void setup(WriterSettings writerSettings) {

		// Setup must run once per document, before prepareText, complete or analyseParagraphs.
		this.writerSettings = writerSettings;

		// Fresh per document: paragraph identity is per-document, and keeping it across documents would
		// pin every previously analysed paragraph (and its text) in memory forever.
		headingParagraphs.clear();

		// Flatten the effective hyphenation-exception terms for the compound-modifier skip check.
		this.hyphenationExceptions = writerSettings.effectiveHyphenationExceptionLists().stream()
				.flatMap(l -> l.getTerms().stream())
				.filter(Objects::nonNull)
				.map(Analyser::normaliseCompound)
				.filter(s -> !s.isEmpty())
				.collect(Collectors.toSet());

		// White-list entries (incl. phrases) and their first-token index.
		this.whiteListEntries = WhiteListHelper.getInstance().getWhiteListUnionAsPhraseWordList(writerSettings.effectiveWhiteLists());
		// Index by first token so a sentence word only has to be compared with the entries that
		// could start at it.
		this.whiteListIndex = WhiteListHelper.indexByFirstToken(whiteListEntries);
		// A new Analysis replaces the previous one, so the paragraphs, issues and watch words of
		// the last document are no longer reachable through this Analyser.
		this.analysis = Analysis.builder().writerSettings(writerSettings).whiteListListeners(new ArrayList<>()).build().reset();

		// And the helper ...
		List<DictionaryEntry> watchwords = WatchWordSearcher.flatten(writerSettings.effectiveWatchwordLists());
		// No searcher is built for an empty watch-word list; prepareText then skips the search.
		this.searchHelper = watchwords.isEmpty() ? null : new WatchWordSearcher(watchwords);
	}

	/*
	 * Route a rule match to passives, adverbs, hidden verbs, grammar issues or proofing issues.
	 */
	protected void processMatch(SentenceDescriptor sentenceDescriptor, String finalText, RuleMatch match) {

		// The span is cut from the same text LanguageTool checked, so match positions index it
		// directly.
		String rule = match.getRule().getId();
		String matchText = finalText.substring(match.getFromPos(), match.getToPos());

		// Routing is by rule-id prefix and the first branch that matches wins; a passive match
		// also marks the whole sentence as passive.
		if (rule.startsWith("VT_PASSIVE_VOICE")) {
			addPassive(match, matchText);
			sentenceDescriptor.setPassive(true);
		} else if (rule.startsWith("VT_ADVERB")) {
			addAdverb(finalText, match, matchText);
		} else if (rule.startsWith("VT_HIDDEN_VERB")) {
			addHiddenVerb(match, finalText);
		} else {

			// Matches from other rules are recorded only when the language is EN; for other
			// languages they are dropped.
			if (analysis.getLanguageDetected().equals("EN")) {
				// Proofing-only findings are routed solely to proofingIssues (no grammarIssue duplicate);
				// everything else keeps its grammar record, plus a proofing record when proofing is enabled.
				if (!proofingEnabled || !isProofingOnly(match.getRule())) {
					// Example: with proofing on, a rule in PROOFING_ONLY_RULES gives only a
					// proofing issue and any other rule gives both; with proofing off every rule
					// gives only a grammar issue.
					addGrammar(match, matchText);
				}
				if (proofingEnabled) {
					addProofingIssue(match, finalText, matchText);
				}
			}
		}
	}

	/** True when the finding belongs to the dedicated proofingIssues collection only. */
	private static boolean isProofingOnly(Rule rule) {
		return Constants.PROOFING_ONLY_RULES.contains(rule.getId());
	}

	/**
	 * Pre-process a paragraph's text and add it to the analysis with the next paragraph index.
	 */
	public String prepareText(String text) throws IOException {
		// -1 is the sentinel that makes the three-argument overload take the next paragraph index.
		return prepareText(text, -1L );
	}

	/**
	 * Pre-process a paragraph's text and add it to the analysis.
	 */
	public String prepareText(String text, Long paragraphIndex) throws IOException {
		return prepareText(text, paragraphIndex, false);
	}

	/**
	 * Add a paragraph read from a document file with the next paragraph index. A blank paragraph,
	 * or one that preProcessText rejects as not suitable, is skipped.
	 */
	public void prepareDocumentParagraph(String text, boolean isHeading) {
		if (text.isBlank()) {
			return;
		}
		try {
			prepareText(text, -1L, isHeading);
		} catch (IOException exception) {
			log.debug("Skipping paragraph: {}", exception.getMessage());
		}
	}

	/**
	 * Pre-process a paragraph's text, add it to the analysis and search it for watch words.
	 * An index of -1 means the next paragraph index.
	 */
	public String prepareText(String text, Long paragraphIndex, boolean isHeading) throws IOException {

		// The Long is unboxed for this comparison, so a null index throws NullPointerException.
		if (paragraphIndex == -1L) {
			paragraphIndex = this.analysis.nextParagraphIndex();
		}

		String processedText = TextUtils.getInstance().preProcessText(text, false);
		// The counter -1 is only a placeholder, replaced on the next line by the analysis counter.
		Paragraph paragraph = addParagraph(paragraphIndex, -1L, processedText);
		paragraph.setParagraphCounter(this.analysis.nextParagraphCounter());

		// Record structural headings for the capitalisation consistency check.
		if (isHeading) {
			// Stored by identity, so two paragraphs with equal text are still told apart.
			headingParagraphs.add(paragraph);
		}

		if (searchHelper != null) {
			// Watch words are searched in the processed text, the same text stored on the
			// paragraph.
			List<DictionaryHit> dictHits = searchHelper.searchParagraph(processedText);
			if (!dictHits.isEmpty()) {
				analysis.addWatchWords(paragraph, dictHits);
			}
		}

		return processedText;
	}

	/**
	 * A grammar issue has a short hand identifier. It is the rule id, or, when the message carries a
	 * suggestion, the rule id joined with the matched text, lower-cased and normalised by
	 * {@code RULE_PATTERN}.
	 */
	protected String extractGrammarRuleIdentifier(RuleMatch match, String matchText) {

		String hint = match.getMessage();
		String ruleId = match.getRule().getId();

		// Example: rule "X" matching "Foo" with a suggestion in its message becomes "x-foo", after
		// which every RULE_PATTERN match is replaced with "-".
		if (hint.contains("<suggestion>")) {
			ruleId = Constants.RULE_PATTERN.matcher((ruleId.concat("-" + matchText)).toLowerCase()).replaceAll("-");
		}

		return ruleId;
	}

	/**
	 * Add a grammar item to the analysis.
	 *
	 * @param match
	 * @param matchText
	 * @return
	 */
	protected GrammarIssue addGrammar(final RuleMatch match, final String matchText) {

		// Built from the raw match message, so any suggestion tags are kept in the description.
		return analysis.addGrammarIssue(GrammarIssue.builder()
					.start(match.getFromPos()).end(match.getToPos())
					.description(match.getMessage()).categoryId(match.getRule().getCategory().getId().toString())
					.ruleId(extractGrammarRuleIdentifier(match, matchText))
					.ruleName(match.getRule().getDescription())
					.build());
	}

	/**
	 * Add a proofing issue to the analysis. Dropped (no item) when the match maps to no proofing check,
	 * for compound-modifier hits covered by a hyphenation exception, and for unclosed bracket/quote hits
	 * that the filter recognises as false positives.
	 */
	protected ProofingIssue addProofingIssue(final RuleMatch match, final String finalText, final String matchText) {

		// The mapper decides the check from the match and its text; no check means no proofing
		// issue.
		ProofingCheck checkKey = ProofingCheckMapper.map(match, matchText);
		if (checkKey == null) {
			return null;
		}
		// Compared after normalising, so a match "E-commerce" is dropped when the exceptions hold
		// "e commerce".
		if (checkKey == ProofingCheck.COMPOUND_MODIFIERS && isHyphenationException(matchText)) {
			return null;
		}
		// The filter looks at the full paragraph text around the match span to spot false
		// positives.
		if (checkKey == ProofingCheck.UNCLOSED_BRACKETS_AND_QUOTES
				&& UnclosedBracketFilter.isFalsePositive(finalText, match.getFromPos(), match.getToPos())) {
			return null;
		}
		// Suggestion tags in the message become single quotes, so "Use <suggestion>x</suggestion>"
		// reads "Use 'x'".
		return analysis.addProofingIssue(ProofingIssue.builder()
				.start(match.getFromPos()).end(match.getToPos())
				.checkKey(checkKey.name()).ruleId(match.getRule().getId())
				.message(SUGGESTION_TAGS.matcher(match.getMessage()).replaceAll("'"))
				.suggestions(proofingSuggestions(checkKey, match))
				.build());
	}

	/**
	 * No suggestions for unclosed brackets and quotes; otherwise a copy of LanguageTool's suggestions,
	 * or null when there are none.
	 */
	private static List<String> proofingSuggestions(ProofingCheck checkKey, RuleMatch match) {
		// Bracket and quote findings never carry suggestions.
		if (checkKey == ProofingCheck.UNCLOSED_BRACKETS_AND_QUOTES) {
			return null;
		}
		List<String> suggestions = match.getSuggestedReplacements();
		// An empty list is reported as null, not as an empty list.
		return (suggestions == null || suggestions.isEmpty()) ? null : new ArrayList<>(suggestions);
	}

	/**
	 * Matches both the opening and the closing suggestion tag.
	 */
	private static final Pattern SUGGESTION_TAGS =
			Pattern.compile("</?suggestion>");

	/** True when the flagged text equals an exception compound term. */
	private boolean isHyphenationException(String matchText) {
		// Short-cut that skips normalising when no exceptions are configured.
		if (hyphenationExceptions.isEmpty()) {
			return false;
		}
		return hyphenationExceptions.contains(normaliseCompound(matchText));
	}

	/**
	 * Normalise a compound form for comparison: trim, turn runs of whitespace, NBSP and hyphens into a
	 * single space and lowercase, so "E-commerce" and "e commerce" match.
	 */
	private static String normaliseCompound(String s) {
		return s.trim()
				.replaceAll("[\\s\\u00A0-]+", " ")
				.toLowerCase(Locale.ROOT);
	}

	/**
	 * Add a HV item to the analysis.
	 *
	 * @param match
	 * @param finalText
	 */
	protected HiddenVerb addHiddenVerb(final RuleMatch match, final String finalText) {

		// The rule message is kept as the noun, while the text is the matched span.
		return analysis.addHiddenVerb(HiddenVerb.builder().start(match.getFromPos()).end(match.getToPos())
					.noun(match.getMessage()).text(finalText.substring(match.getFromPos(), match.getToPos()))
					.build());
	}

	/**
	 * Add an adverb item to the analysis if the matched text is an adverb.
	 *
	 * @param finalText
	 * @param match
	 * @param matchText
	 */
	protected Adverb addAdverb(final String finalText, final RuleMatch match, final String matchText) {

		// VT_ADVERB matches are kept only when the checker confirms the text is an adverb;
		// otherwise nothing is recorded and null is returned.
		if (AdverbChecker.getInstance().isAdverb(matchText)) {
			return analysis.addAdverb(Adverb.builder().start(match.getFromPos()).end(match.getToPos())
						.text(finalText.substring(match.getFromPos(), match.getToPos()))
						.build());
		}

		return null;
	}

	/**
	 * Add a passive item to the analysis.
	 *
	 * @param match
	 * @param matchText
	 */
	protected Passive addPassive(final RuleMatch match, final String matchText) {

		// Both suggestion tags are stripped from the message to leave the verb.
		return analysis.addPassive(Passive.builder().start(match.getFromPos()).end(match.getToPos())
					.verb(match.getMessage().replaceAll("<.?suggestion>", "")).passivePiece(matchText)
					.build());
	}

	/**
	 * Create a paragraph and add it to the analysis.
	 *
	 * @param paragraphIndex
	 * @param paragraphCounter
	 * @param text
	 * @return
	 */
	public Paragraph addParagraph(Long paragraphIndex, Long paragraphCounter, final String text) {

		// The paragraph id is the same value as its index.
		return analysis.addParagraph(Paragraph.builder()
				.id(paragraphIndex)
				.paragraphIndex(paragraphIndex)
				.paragraphCounter(paragraphCounter)
				.text(text)
				.isReadable(true)
				.build());
	}

	/**
	 * Call this from wherever sentences have been split up.
	 *
	 * This updates the cached sentence start pos values.
	 *
	 * @param sentences
	 */
	public void addAnalyzedSentences(final List<AnalyzedSentence> sentences) {

		// For speeding up retrieval of sentences by position values.
		this.allSentences.clear();
		// Each sentence is keyed by the running total of earlier sentence lengths; sentences of 12
		// and 20 characters get keys 0 and 12.
		int nextPosition = 0;
		for (AnalyzedSentence s : sentences) {
			this.allSentences.put(nextPosition, s);
			nextPosition += s.getText().length();
		}

		// Token logging is opt-in and runs after the map is rebuilt; a missing property counts as
		// false.
		if (Boolean.TRUE.equals(environment.getProperty("vtapi.languagetool.show-token-readings", Boolean.class))) {

			log.info("------------------------\n------------------------\nSentence: {}", sentences);
			log.info("Sentence token readings:");
			for (Map.Entry<Integer, AnalyzedSentence> entry : allSentences.entrySet()) {
				log.info("  Analysed Sentence: {}", entry.getValue());

				// Sentences without tokens are skipped in the log.
				if (entry.getValue().getTokens() != null) {
					for (AnalyzedTokenReadings readings : entry.getValue().getTokens()) {
						for (AnalyzedToken tr : readings.getReadings()) {
							log.info("    Tokens: {}", tr);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles sentences as provided by LanguageTool.
	 *
	 * @param paragraphPosition
	 * @param as
	 * @param t
	 */
	public void addSentence(String processedText, int paragraphPosition, final AnalyzedSentence as, final AnalyzedTokenReadings t,
			List<RuleMatch> ruleMatches) {

		// Unlike addSentenceDetail, leading whitespace is not stripped here, so the sentence
		// starts at its key.
		String sentence = processedText.substring(paragraphPosition, paragraphPosition + t.getEndPos());

		/*
		 * For this code to work the text must have been pre-processed in the same way as the sentences have been in
		 * the sentence tokenizing stage.
		 */

		if (Constants.SENTENCE_TEXT_PATTERN.matcher(sentence).find() && sentence.length() > 1) {

			// The descriptor gets the white-list index and listeners so white-listed words are
			// handled while measuring the sentence.
			SentenceDescriptor sentenceDescriptor = new SentenceDescriptor(sentence, paragraphPosition,
					paragraphPosition + t.getEndPos(), whiteListIndex, analysis.getWhiteListListeners(),
					analysis.getLanguageDetected(), writerSettings.whiteListSyllablesPerWord());

			// Only matches whose sentence is this same AnalyzedSentence object are processed.
			ruleMatches.stream()
				.filter(m -> m.getSentence() == as)
				.forEach(match -> this.processMatch(sentenceDescriptor, processedText, match));

			// Recorded only when the sentence passes the text-pattern and length checks above.
			addSentence(sentenceDescriptor);
		}
	}

	/**
	 * Add a {@link Sentence} to the analysis.
	 *
	 * @param sentenceDescriptor
	 */
	public Sentence addSentence(SentenceDescriptor sentenceDescriptor) {

		// The listener sees the descriptor before the sentence is stored.
		AnalysisListener analysisListener = analysis.getAnalysisListener();
		if (analysisListener != null) {
			analysisListener.newSentence(sentenceDescriptor);
		}

		// Long words are appended to the analysis's shared list rather than kept per sentence.
		analysis.getLongWords().addAll(sentenceDescriptor.getLongWords());
		// Only the span and word count are stored on the Sentence record.
		return analysis.addSentence(Sentence.builder().start(sentenceDescriptor.getStart()).end(sentenceDescriptor.getEnd())
				.wordCount(sentenceDescriptor.getWordCount()).build());
	}

}
