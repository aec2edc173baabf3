/*
 * A LanguageTool sentence tokenizer over an SRX document, split with the net.loomchild.segment
 * library. The document is read once, from the file at srxPath when one is given, else from the
 * stream. Segments keep all of their characters, whitespace included, so the pieces join back to
 * the text exactly and offsets can be found by summing piece lengths.
 */
package com.calvitra.vtapi.analysis.languagetool.srx;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.loomchild.segment.TextIterator;
import net.loomchild.segment.srx.SrxDocument;
import net.loomchild.segment.srx.SrxTextIterator;
import net.loomchild.segment.srx.io.Srx2SaxParser;

import org.languagetool.Language;
import org.languagetool.tokenizers.SentenceTokenizer;

public class SRXSentenceTokenizer implements SentenceTokenizer {

	private final SrxDocument srxDocument;

	/** The language code the SRX language maps are matched against, e.g. "en". */
	private final String languageCode;

	private boolean singleLineBreaksMarksParagraph = false;

	public SRXSentenceTokenizer(Language language, InputStream srxStream, String srxPath) {
		this.languageCode = language.getShortCode();
		try (InputStream in = srxPath != null ? new FileInputStream(srxPath) : srxStream;
				Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			this.srxDocument = new Srx2SaxParser(Map.of(Srx2SaxParser.VALIDATE_PARAMETER, false)).parse(reader);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public List<String> tokenize(String text) {
		List<String> sentences = new ArrayList<>();
		TextIterator iterator = new SrxTextIterator(srxDocument, languageCode, text);
		while (iterator.hasNext()) {
			sentences.add(iterator.next());
		}
		return sentences;
	}

	@Override
	public void setSingleLineBreaksMarksParagraph(boolean lineBreakParagraphs) {
		this.singleLineBreaksMarksParagraph = lineBreakParagraphs;
	}

	@Override
	public boolean singleLineBreaksMarksPara() {
		return singleLineBreaksMarksParagraph;
	}
}
