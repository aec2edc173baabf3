/*
 * Cleans raw text before analysis and offers small helpers for storing strings in files.
 * preProcessText runs removeInvalidXmlCharacters, quote replacement and removeLongCharacterStrings
 * in that order, then rejects text that is empty, begins like markup or has nothing left, by
 * throwing an IOException. prepareForAnalysis cleans text in a similar way, but its loops only
 * overwrite characters with spaces through blankUnanalysableCharacters and blank, so they never
 * change the text's length. The file helpers build names from a folder plus an encoded URL, and
 * they log I/O failures at trace level instead of throwing them.
 */
package com.calvitra.vtapi.utils;

import com.calvitra.vtapi.config.Constants;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;

/**
 * Text util class.
 *
 */
@Slf4j
public class TextUtils {

    /**
     * Words delimited by spaces or non-breaking spaces.
     */
    private static final Pattern ANALYSIS_WORD_PATTERN = Pattern.compile("[^ \\u00a0]+");

    /**
     * Different analysis constants.
     */
    private static final int LONG_CHARACTER_STRING_THRESHOLD = 500;
    /**
     * Length of a repeated-character run that prepareForAnalysis keeps before it blanks the rest
     * of the run.
     */
    private static final int REPEATED_CHAR_RUN_KEPT = 5;

    /**
     * Created lazily on the first getInstance call. The synchronized getter makes sure that
     * concurrent first calls share one object.
     */
    private static TextUtils instance = null;

    public static synchronized TextUtils getInstance() {
        if (instance == null) {
            instance = new TextUtils();
        }
        return instance;
    }

    /**
     * Remove invalid XML characters from Text.
     *
     * @param text The text to remove invalid XML characters from.
     * @return the clean String, or an empty String if text is null.
     */
    public String removeInvalidXmlCharacters(String text) {
        // A null input gives an empty string rather than an exception, so callers such as
        // preProcessText can go on to call trim safely.
        if (text == null) {
            return "";
        }

        StringBuilder validXmlContent = new StringBuilder();
        // Control characters become spaces, but the later loop drops surrogate matches outright,
        // so the result can be shorter than the input.
        text = Constants.XML_CONTROL_PATTERN.matcher(text).replaceAll(" ");

        for (final char c : text.toCharArray()) {
            // Each char is tested by itself as a one-character string, so the pattern only ever
            // sees single code units.
            if (!Constants.UNICODE_SURROGATE_BLOCK_PATTERN.matcher(c + "").matches()) {
                validXmlContent.append(c);
            }
        }

        return validXmlContent.toString();
    }

    /**
     * Take out invalid words or mangled words from the text.
     * - checks for words that are longer than the threshold value
     * - drops words that consist entirely of repeated characters
     * - checks for words that have repetitive characters and cuts them down to 5
     * EXAMPLE 555555555555555555555555555555555555555555555555555555555555555555555555555 -> 55555
     *
     * @param text      the text to remove long character strings from.
     * @param threshold the maximum number of characters a word can be.
     * @return the clean String.
     */
    public String removeLongCharacterStrings(String text, final int threshold) {
        StringBuilder validContent = new StringBuilder();

        // Splits on each single space or non-breaking space, so two adjacent separators give an
        // empty word, which is kept and re-emitted as an extra space.
        String[] words = text.split("[ \\u00a0]");
        for (String word : words) {
            // For example, with a threshold of 500, a 501-character word is dropped entirely.
            if (word.length() > threshold) {
                continue;
            }

            if (Constants.REPEATED_CHAR_SEQUENCE_PATTERN.matcher(word).matches()) {
                continue;
            }

            Matcher m = Constants.REPEATED_CHAR_RUN_PATTERN.matcher(word);
            if (m.find()) {
                // The rebuilt word is the text before group 1, the first five characters of group
                // 2, and the text after group 2.
                word = word.substring(0, m.start(1)) + m.group(2).substring(0, REPEATED_CHAR_RUN_KEPT)
                        + word.substring(m.end(2));
            }

            // Every kept word gets a trailing space, so the result always ends with one;
            // preProcessText trims it off.
            validContent.append(word).append(" ");
        }

        return validContent.toString();
    }

    /**
     * Clean up the text by removing invalid characters, long strings and trimming.
     *
     * @param text     The text to clean up.
     * @param isWebScan True if the text has come from a web scan.
     * @return The cleaned up text.
     * @throws IOException if the text is empty, looks like markup or has no content left.
     */
    public String preProcessText(String text, boolean isWebScan) throws IOException {
        text = removeInvalidXmlCharacters(text);

        // Captured before quote replacement and word removal, so the empty and markup checks below
        // look at the text as it was after only XML cleaning.
        String trimmedText = text.trim();

        text = Constants.WORD_QUOTES_PATTERN.matcher(text).replaceAll("'").trim();

        text = removeLongCharacterStrings(text, LONG_CHARACTER_STRING_THRESHOLD).trim();

        if (isWebScan) {
            text = Constants.WORD_FANCY_QUOTES_PATTERN.matcher(text).replaceAll("\"");
        }

        // The first three checks use trimmedText, but the last one uses the fully processed text.
        // This means input whose words were all removed is also rejected.
        if ("".equals(trimmedText)
                || trimmedText.startsWith("<")
                || trimmedText.contains("<?xml")
                || Constants.WORD_DIFFERENCE_SPACES_PATTERN.matcher(text).replaceAll("").isEmpty()) {
            // The message embeds the processed text, not the original input.
            throw new IOException("'" + text + "' - Text not suitable for analysis");
        }

        return text;
    }

    /**
     * Blank all uninformative characters from the text, preserving
     * character offsets within it.
     *
     * @param text the text to clean
     * @return the cleaned text
     */
    public String prepareForAnalysis(String text) {
        // Control characters are replaced first, and then quotes are replaced in the result of
        // that step.
        StringBuilder prepared = new StringBuilder(
                Constants.WORD_QUOTES_PATTERN.matcher(
                        Constants.XML_CONTROL_PATTERN.matcher(text).replaceAll(" "))
                        .replaceAll("'"));

        //Blank out surrogate characters, leaving a space in their place
        for (int i = 0; i < prepared.length(); i++) {
            // setCharAt overwrites the character in place, so this loop keeps every index
            // unchanged.
            if (Character.isSurrogate(prepared.charAt(i))) {
                prepared.setCharAt(i, ' ');
            }
        }

        //Blank uninformative characters from words. Characters are replaced
        //rather than removed so that character offsets stay the same.
        Matcher words = ANALYSIS_WORD_PATTERN.matcher(prepared.toString());
        // The matcher runs over a snapshot string, so edits made to prepared do not disturb the
        // iteration. The start indices stay valid because blanking never changes the length.
        while (words.find()) {
            blankUnanalysableCharacters(prepared, words.start(), words.group());
        }

        return prepared.toString();
    }

    /**
     * Take out invalid or mangled words from the text.
     * <ul>
     * <li>blank out words longer than the threshold value (500)</li>
     * <li>blank out words consisting entirely of repeated characters</li>
     * <li>in words with a run of repeated characters, keep only the first
     * five of the run</li>
     * </ul>
     *
     * @param text the text to analyse, which will be modified in place
     * @param wordStart the character index in text at which this word starts
     * @param word a word delimited by whitespace
     */
    private void blankUnanalysableCharacters(StringBuilder text, int wordStart, String word) {
        // A word is blanked whole, from wordStart up to wordStart plus its length, when it is over
        // 500 characters or matches the repeated-sequence pattern.
        if (word.length() > LONG_CHARACTER_STRING_THRESHOLD
                || Constants.REPEATED_CHAR_SEQUENCE_PATTERN.matcher(word).matches()) {
            //word is too long to be informative or it consists entirely of
            //a sequence of repeated characters
            blank(text, wordStart, wordStart + word.length());
            return;
        }

        Matcher repeated = Constants.REPEATED_CHAR_RUN_PATTERN.matcher(word);
        // The blanked range starts five characters after group 1 begins and ends where group 2
        // ends. For example, if group 1 starts at 2 and group 2 ends at 20, indices 7 to 19 become
        // spaces.
        if (repeated.find()) {
            //word contains a run of repeated characters - keep the start of
            //the run and blank out the rest
            blank(text, wordStart + repeated.start(1) + REPEATED_CHAR_RUN_KEPT, wordStart + repeated.end(2));
        }
    }

    /**
     * Replace all characters between start and end
     * in text with spaces
     *
     * @param text the text to blank
     * @param start the start of a range, inclusive
     * @param end the end of a range, exclusive
     */
    private static void blank(StringBuilder text, int start, int end) {
        // The start index is inclusive and the end index is exclusive: blank(text, 3, 6)
        // overwrites indices 3, 4 and 5.
        for (int i = start; i < end; i++) {
            text.setCharAt(i, ' ');
        }
    }

    /**
     * URL-encoding turns the whole URL into one file name, because characters such as slashes are
     * percent-encoded. readURL builds the same name, so it finds what writeURL wrote.
     */
    public void writeURL(String folder, String url, String content) {
        writeString(folder + "/" + URLEncoder.encode(url, StandardCharsets.UTF_8), content);
    }

    public String readURL(String folder, String url) {
        return readString(folder + "/" + URLEncoder.encode(url, StandardCharsets.UTF_8));
    }

    public void writeString(String filename, String content) {
        try (FileOutputStream fos = new FileOutputStream(filename);
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {
            bos.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The failure is only logged, so callers cannot tell whether the write succeeded.
            log.trace("Issue with writing string", e);
        }
    }

    public String readString(String filename) {
        try {
            return FileUtils.readFileToString(new File(filename), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.trace("Issue with reading string", e);
        }
        // Reached only after a read failure, so a null result means the file could not be read.
        return null;
    }

}
