/*
 * The JLanguageTool used by Analyser. Every list of sentences LanguageTool analyses, including
 * the ones check(String) analyses, is also handed to the Analyser, which keys them by position.
 * Adds the rule helpers Analyser needs: disabling every loaded rule, adding and enabling one rule,
 * and loading pattern-rule XML from a stream or from every *.xml file in a folder.
 */
package com.calvitra.vtapi.analysis.languagetool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.languagetool.AnalyzedSentence;
import org.languagetool.JLanguageTool;
import org.languagetool.Language;
import org.languagetool.rules.Rule;
import org.languagetool.rules.patterns.AbstractPatternRule;
import org.languagetool.rules.patterns.PatternRuleLoader;

public class LanguageTool extends JLanguageTool {

	private final Analyser analyser;

	public LanguageTool(Language language, Analyser analyser) {
		super(language);
		this.analyser = analyser;
	}

	/**
	 * check(String) analyses its sentences here, so the Analyser sees them before check returns.
	 */
	@Override
	protected List<AnalyzedSentence> analyzeSentences(List<String> sentences) throws IOException {
		List<AnalyzedSentence> analyzedSentences = super.analyzeSentences(sentences);
		analyser.addAnalyzedSentences(analyzedSentences);
		return analyzedSentences;
	}

	/** Disable every rule loaded so far. */
	public void disableAllRules() {
		disableRules(getAllRules().stream().map(Rule::getId).collect(Collectors.toList()));
	}

	public void addAndEnableRule(Rule rule) {
		addRule(rule);
		enableRule(rule.getId());
	}

	/** Load the pattern rules of a LanguageTool rule XML stream, and add and enable each one. */
	public void loadXMLRules(InputStream in) throws IOException {
		try (in) {
			for (AbstractPatternRule rule : new PatternRuleLoader().getRules(in, "rules.xml")) {
				addAndEnableRule(rule);
			}
		}
	}

	/** Load every *.xml rule file in dir; a null or missing dir loads nothing. */
	public void loadRulesFromCustomDir(String dir) throws IOException {
		File[] files = dir == null ? null : new File(dir).listFiles((d, name) -> name.endsWith(".xml"));
		if (files == null) {
			return;
		}
		for (File file : files) {
			loadXMLRules(new FileInputStream(file));
		}
	}
}
