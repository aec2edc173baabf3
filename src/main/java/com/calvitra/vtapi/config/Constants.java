package com.calvitra.vtapi.config;

import com.calvitra.vtapi.types.dto.WatchWordSettings;
import com.calvitra.vtapi.types.dto.WriterSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class Constants {
  /** The value to consider as sentence that has too many words */
  public static final int LONG_SENTENCE_WORD_COUNT = 25;

  /** The value to consider as a sentence that has waaaay too many words */
  public static final int VERY_LONG_SENTENCE_WORD_COUNT = 30;

  /** The value to consider a word that has too many characters in it */
  public static final int LONG_WORD_LENGTH = 6;

  public static final int RESTORE_LIMIT = 32;

  /** The string version of the LONG_SENTENCE_WORD_COUNT */
  public static final String LONG_SENTENCE_WORD_COUNT_AS_STRING  = "25";

  /** The string version of the VERY_LONG_SENTENCE_WORD_COUNT */
  public static final String VERY_LONG_SENTENCE_WORD_COUNT_AS_STRING  = "30";

  /** The string representing a document source in a table */
  public static final String DOCUMENT_SOURCE_NAME = "Document";

  /** The string representing a URL source in a table */
  public static final String URL_SOURCE_NAME = "URL";

  /** The string representing a text source in a table */
  public static final String TEXT_SOURCE_NAME = "Text";

  /** The string representing an analysis source in a table */
  public static final String ANALYSIS_SOURCE_NAME = "Analysis";

  /** The string representing an analysis document format used */
  public static final String ANALYSIS_FORMAT = "docx";

  /** The string representing an analysis task used */
  public static final String ANALYSIS_TASK = "analyse";

  /** The string representing a blank paragraph */
  public static final String BLANK_PARAGRAPH = "BLANK";

  /** The API validator bad request code */
  public static final String BAD_REQUEST_CODE = "bad_request";

  /** The API validator payload too large code */
  public static final String PAYLOAD_TOO_LARGE_CODE = "payload_too_large";

  /** The priority queue for document jobs */
  public static final String DOCUMENT_PRIORITY_QUEUE = "documentPriorityQueue";

  /** The priority queue for URL jobs */
  public static final String URL_PRIORITY_QUEUE = "urlPriorityQueue";

  /** The priority queue for text jobs */
  public static final String TEXT_PRIORITY_QUEUE = "txtPriorityQueue";

  /** A custom api key header for API authentication */
  public static final String CUSTOM_AUTH_HEADER_KEY_NAME = "apiKey";

  /** A custom api account header for API authentication */
  public static final String CUSTOM_AUTH_HEADER_ACCOUNT_NAME = "apiAccount";

  /** Attribute key to store the api request */
  public static final String REQUEST_ATTRIBUTE_API_REQUEST = "apiRequest";

  /** The diagnostic context key to use for storing request context */
  public static final String MDI_CONTEXT = "apiContext";

  /** The API error code to use for unsupported document uploads */
  public static final String UNSUPPORTED_DOCUMENT_TYPE = "unsupported_doc_type";

  /** The API error code to use for server errors */
  public static final String SERVER_ERROR = "server_error";

  /** The No Content error code */
  public static final String NO_CONTENT_CODE = "no_context";

  /** The default no content message */
  public static final String NO_CONTENT_MESSAGE = "No content";

  /** The Blacklisted error code */
  public static final String BLACKLISTED_CODE = "blacklisted";

  /** The default blacklisted message */
  public static final String BLACKLISTED_MESSAGE = "%s is blacklisted!";

  /** The Timed out error code */
  public static final String TIMEOUT_CODE = "timeout";

  /** The default timed out message */
  public static final String TIMEOUT_MESSAGE = "Long running job was timed out";

  /** The adverb rule id */
  public static final String RULE_ADVERB = "VT_ADVERB";

  /** The passive rule id */
  public static final String RULE_PASSIVE_VOICE = "VT_PASSIVE_VOICE";

  /** The hidden verb rule id */
  public static final String RULE_HIDDEN_VERB = "VT_HIDDEN_VERB";

  /** The punctuation mark at paragraph end rule id */
  public static final String RULE_PUNCTUATION_MARK_AT_PARAGRAPH_END = "VT_PUNCTUATION_PARAGRAPH_END";

  /** The repeated spaces rule id */
  public static final String RULE_REPEATED_SPACES = "VT_REPEATED_SPACES";

  /** The space before punctuation rule id */
  public static final String RULE_SPACE_BEFORE_PUNCTUATION = "VT_SPACE_BEFORE_PUNCTUATION";

  /** The compound modifier proofing rule id */
  public static final String RULE_COMPOUND_MODIFIER = "VT_COMPOUND_MODIFIER";

  /** The capitalisation consistency rule id */
  public static final String RULE_CAPITALISATION_CONSISTENCY = "VT_CAPITALISATION_CONSISTENCY";

  /** The spelling consistency rule id */
  public static final String RULE_SPELLING_CONSISTENCY = "VT_SPELLING_CONSISTENCY";

  /** The LanguageTool word coherency rule id */
  public static final String RULE_WORD_COHERENCY = "EN_WORD_COHERENCY";

  /** The comma/parenthesis whitespace rule id */
  public static final String RULE_COMMA_PARENTHESIS_WHITESPACE = "COMMA_PARENTHESIS_WHITESPACE";

  /** The proofing rule subset of LanguageTool rules */
  public static final List<String> LANGUAGETOOL_PROOFING_RULES = List.of(
      RULE_COMMA_PARENTHESIS_WHITESPACE,
      "EN_COMPOUNDS",
      "EN_SPLIT_WORDS_HYPHEN",
      "EN_UNPAIRED_BRACKETS",
      "EN_UNPAIRED_QUOTES");

  /** The proofing rules file */
  public static final String PROOFING_RULES_FILE = "compound-modifier.xml";

  /** Rules executed in proofing-only mode: proofing rules plus selected LanguageTool rules */
  public static final Set<String> PROOFING_ONLY_RULES = Set.of(
      RULE_COMMA_PARENTHESIS_WHITESPACE,
      "EN_COMPOUNDS",
      "EN_SPLIT_WORDS_HYPHEN",
      "EN_UNPAIRED_BRACKETS",
      "EN_UNPAIRED_QUOTES",
      RULE_COMPOUND_MODIFIER,
      RULE_REPEATED_SPACES,
      RULE_SPACE_BEFORE_PUNCTUATION
  );

  /** The word token separator e.g " ". Also matches hard space unicode char U+00A0 (160) */
  public static final String WORD_TOKEN_REGEX = "\\s+|\\u00a0+";

  /** The word token cleanse e.g "test." to "test". removes a trailing full stop, comma, question mark, colon, semi-colon or hyphen */
  public static final String WORD_TOKEN_CLEANSE_REGEX = "[\\.,\\?:;\\-]$";

  /** The number char sequence e.g "2799R2" to "2799" */
  public static final String NUMBER_REGEX = "^\\d+";

  /** The padded number char sequence e.g "0087" */
  public static final java.util.regex.Pattern NUMBER_PATTERN = java.util.regex.Pattern.compile(NUMBER_REGEX);

  /** The cached compiled pattern for word token cleanse */
  public static final java.util.regex.Pattern WORD_TOKEN_CLEANSE_PATTERN = java.util.regex.Pattern.compile(WORD_TOKEN_CLEANSE_REGEX);

  /** To screen repeated character sequences e.g '3333...' */
  public static final java.util.regex.Pattern REPEATED_CHAR_SEQUENCE_PATTERN = java.util.regex.Pattern.compile("(.)\\1{19,}");

  /** To find a run of repeated characters inside a word e.g 'abxxxxxxxxxxxxxxxxxxxxc' */
  public static final java.util.regex.Pattern REPEATED_CHAR_RUN_PATTERN = java.util.regex.Pattern.compile(".*?(.)(\\1{19,}).*?");

  /** The sentence text pattern: used the trim a sentence text for checking */
  public static final java.util.regex.Pattern SENTENCE_TEXT_PATTERN = java.util.regex.Pattern.compile("[A-Za-z0-9]+");

  /** The sentence text pattern: used to trim sentence text for almost all analysis steps */
  public static final java.util.regex.Pattern ANALYSIS_SENTENCE_TEXT_PATTERN = java.util.regex.Pattern.compile("[\\p{L}\\p{N}]");

  /** The word break pattern: used to split the string based on break characters */
  public static final java.util.regex.Pattern WORD_BREAK_PATTERN = java.util.regex.Pattern.compile(WORD_TOKEN_REGEX);

  /** The white space pattern */
  public static final java.util.regex.Pattern WHITE_SPACE_PATTERN = java.util.regex.Pattern.compile("^\\t*");

  /** A pattern for remove a full stop */
  public static final java.util.regex.Pattern FULL_STOP_PATTERN = java.util.regex.Pattern.compile("\\.$");

  /** A pattern to screen for embedded apostrophes */
  public static final java.util.regex.Pattern EMBEDDED_APOSTROPHES_PATTERN = java.util.regex.Pattern.compile("e$");

  /** The pattern to match vowel groups, single vowels or consonant */
  public static final java.util.regex.Pattern VOWEL_GROUPS_PATTERN = java.util.regex.Pattern.compile("[^aeiouy]+");

  /** The XML control characters, excluding tab, line feed and carriage return */
  public static final java.util.regex.Pattern XML_CONTROL_PATTERN = java.util.regex.Pattern.compile("[\\u0000-\\u001F&&[^\\n\\r\\t]]");

  /** The illegal unicode surrogate blocks */
  public static final java.util.regex.Pattern UNICODE_SURROGATE_BLOCK_PATTERN = java.util.regex.Pattern.compile("[\\uD800-\\uDFFF\\uFFFE-\\uFFFF]");

  /** The word quotes to replace for normal apostrophe */
  public static final java.util.regex.Pattern WORD_QUOTES_PATTERN = java.util.regex.Pattern.compile("[\\u2018\\u2019]");

  /** The word fancy quotes to replace for a normal quote */
  public static final java.util.regex.Pattern WORD_FANCY_QUOTES_PATTERN = java.util.regex.Pattern.compile("[\\u201C\\u201D]");

  /** The word spaces to replace for a normal space */
  public static final java.util.regex.Pattern WORD_DIFFERENCE_SPACES_PATTERN = java.util.regex.Pattern.compile("\\p{Z}");

  /** The PDF normalize first pattern */
  public static final java.util.regex.Pattern PDF_NORMALIZE_FIRST_PATTERN = java.util.regex.Pattern.compile(" (\r\n|\r|\n|\n\r)");

  /** The PDF normalize second pattern */
  public static final java.util.regex.Pattern PDF_NORMALIZE_SECOND_PATTERN = java.util.regex.Pattern.compile("(\r\n|\r|\n|\n\r) ");

  /** The PDF normalize third pattern */
  public static final java.util.regex.Pattern PDF_NORMALIZE_THIRD_PATTERN = java.util.regex.Pattern.compile("(\\p{Pd})(\r\n|\r|\n|\n\r)");

  /** The PDF normalize fourth pattern */
  public static final java.util.regex.Pattern PDF_NORMALIZE_FOURTH_PATTERN = java.util.regex.Pattern.compile("(\r\n|\r|\n|\n\r)(\\s*?)([\\u2022\\u2219\\u25E6])");

  /** The PDF normalize fifth pattern */
  public static final java.util.regex.Pattern PDF_NORMALIZE_FIFTH_PATTERN = java.util.regex.Pattern.compile("([\\u2022\\u2219\\u25E6])(\\s*?)(\r\n|\r|\n|\n\r)");

  /** The PDF normalize sixth pattern */
  public static final java.util.regex.Pattern PDF_NORMALIZE_SIXTH_PATTERN = java.util.regex.Pattern.compile("\\.(\r\n|\r|\n|\n\r)");

  /** The PDF normalize seventh pattern */
  public static final java.util.regex.Pattern PDF_NORMALIZE_SEVENTH_PATTERN = java.util.regex.Pattern.compile("\n\n");

  /** The pattern for a line break */
  public static final java.util.regex.Pattern LINE_FEED_PATTERN = java.util.regex.Pattern.compile("(\r\n|\r|\n|\n\r)");

  /** The regular expression pattern for whitespace or underscores in a rule name */
  public static final java.util.regex.Pattern RULE_PATTERN = java.util.regex.Pattern.compile("[\\s_]");

  /** The control character pattern */
  public static final java.util.regex.Pattern CONTROL_CHARACTERS_PATTERN = java.util.regex.Pattern.compile("[\\x00-\\x08\\x0A-\\x1F\\x7F]");

  /** The formatting pattern for a REF field in a Word document */
  public static final java.util.regex.Pattern REF_PATTERN = java.util.regex.Pattern.compile(" ?REF _Ref[0-9]+ (\\\\r )?\\\\h ");

  /** The formatting pattern for a HYPERLINK field in a Word document */
  public static final java.util.regex.Pattern LINK_PATTERN = java.util.regex.Pattern.compile("HYPERLINK \\\\l \"_Toc[0-9]+\" ");

  /** The formatting pattern for a PAGEREF field in a Word document */
  public static final java.util.regex.Pattern PAGE_PATTERN = java.util.regex.Pattern.compile(" ?PAGEREF _Toc[0-9]+ (\\\\r )?\\\\h");

  /** The formatting pattern for a TOC field in a Word document */
  public static final java.util.regex.Pattern TOC_PATTERN = java.util.regex.Pattern.compile("TOC .* \\\\z");

  public static final java.util.regex.Pattern NUMERIC_TERM_PATTERN = java.util.regex.Pattern.compile("[\\d\\.-]*");

  public static final java.util.regex.Pattern NON_WORD_START_PATTERN = java.util.regex.Pattern.compile("\\W.*");

  public static final java.util.regex.Pattern NON_WORD_END_PATTERN = java.util.regex.Pattern.compile(".*\\W");

  public static final java.util.regex.Pattern URL_PATTERN = java.util.regex.Pattern.compile("((https?|ftp|file):\\/\\/)?[-a-zA-Z0-9@:%._\\+~#=]{1,256}\\.[a-zA-Z0-9()]{1,6}\\b([-a-zA-Z0-9()!@:%_\\+.~#?&\\/=]*)");

  /** The spelling rule id */
  public static final String VT_RULE_SPELLING_ID = "VT_SPELLING";

  /** The spelling rule description */
  public static final String VT_RULE_SPELLING_DESCRIPTION = "ExampleCorp disable spelling rule";

  /** Terms that end with -ly that are not adverbs */
  public static final Set<String> WORDS_TO_IGNORE_FOR_ADVERB_CHECKING = Set.of(
      "actually", "additionally", "allegedly", "ally", "alternatively", "anomaly", "apply", "approximately", "ashely",
      "ashly", "assembly", "awfully", "baily", "belly", "bely", "billy", "bradly", "bristly", "bubbly", "bully", "burly",
      "butterfly", "carly", "charly", "chilly", "comely", "completely", "comply", "consequently", "costly", "courtly",
      "crinkly", "crumbly", "cuddly", "curly", "currently", "daily", "dastardly", "deadly", "deathly", "definitely", "dilly",
      "disorderly", "doily", "dolly", "dragonfly", "early", "elderly", "elly", "emily", "especially", "exactly",
      "exclusively", "family", "finally", "firefly", "folly", "friendly", "frilly", "gadfly", "gangly", "generally",
      "ghastly", "giggly", "globally", "goodly", "gravelly", "grisly", "gully", "haily", "hally", "harly",
      "hardly", "heavenly", "hillbilly", "hilly", "holly", "holy", "homely", "homily", "horsefly", "hourly",
      "immediately", "instinctively", "imply", "italy", "jelly", "jiggly", "jilly", "jolly", "july", "karly",
      "kelly", "kindly", "lately", "likely", "lilly", "lily", "lively", "lolly", "lonely", "lovely", "lowly",
      "luckily", "mealy", "measly", "melancholy", "mentally", "molly", "monopoly", "monthly", "multiply", "nightly",
      "oily", "only", "orderly", "panoply", "particularly", "partly", "paully", "pearly", "pebbly", "polly", "potbelly",
      "presumably", "previously", "pualy", "quarterly", "rally", "rarely", "recently", "rely", "reply", "reportedly",
      "roughly", "sally", "scaly", "shapely", "shelly", "shirly", "shortly", "sickly", "silly", "sly", "smelly",
      "sparkly", "spindly", "spritely", "squiggly", "stately", "steely", "supply", "surly", "tally", "timely",
      "trolly", "ugly", "underbelly", "unfortunately", "unholy", "unlikely", "usually", "waverly", "weekly", "wholly",
      "willy", "wily", "wobbly", "wooly", "worldly", "wrinkly", "yearly");

  /** Pattern to identify if a string is a website */
  public static final java.util.regex.Pattern WEBSITE_SCHEME_PATTERN = java.util.regex.Pattern.compile("^https?://.*",Pattern.CASE_INSENSITIVE);

  /** A map to hold supported rules for various languages */
  public static final Map<String, List<String>> LANGUAGE_RULES = Map.ofEntries(
      Map.entry("EN", Arrays.asList("passive-voice.xml", "hidden-verb.xml", "adverb.xml")),
      Map.entry("FR", List.of("passive-voice.xml"))
  );

  /** The list of rules to disable on the web: not applicable cases */
  public static final List<String> WEB_DISABLED_RULES = List.of(RULE_PUNCTUATION_MARK_AT_PARAGRAPH_END);

  /** The supported languages */
  protected static final String[] SUPPORTED_LANGUAGES = new String[] {"EN", "FR", "ES", "DE"};

  /** Patterns whose matches subtract a syllable from the count */
  private static final Pattern[] subtractSyllables = {
          Pattern.compile("cial"), Pattern.compile("tia"), Pattern.compile("cius"),
          Pattern.compile("cious"), Pattern.compile("giu"), Pattern.compile("ion"),
          Pattern.compile("iou"), Pattern.compile("sia$"), Pattern.compile(".ely$"),
          Pattern.compile("vement$"), Pattern.compile("gement$"), Pattern.compile("zement$"),
          Pattern.compile("sement$"), Pattern.compile("tement$"),
          Pattern.compile("(?<!^)cement$")
  };

  /** Patterns whose matches add a syllable to the count */
  private static final Pattern[] addSyllables = {
          Pattern.compile("ia"), Pattern.compile("riet"), Pattern.compile("dien"),
          Pattern.compile("iu"), Pattern.compile("io"), Pattern.compile("ii"),
          Pattern.compile("[aeiouym]bl$"), Pattern.compile("[aeiou]{3}"),
          Pattern.compile("^mc"), Pattern.compile("ism$"),
          Pattern.compile("([^aeiouy])\\1l$"), Pattern.compile("[^l]lien"), Pattern.compile("^coa[dglx]."),
          Pattern.compile("[^gq]ua[^auieo]"), Pattern.compile("dnt$")
  };


  // LT rules
  /** The list of disabled rules */
  private static final List<String> disabledRules = Arrays.asList(new String[]{
      "PUNCTUATION_PARAGRAPH_END",
      "ENGLISH_WORD_REPEAT_BEGINNING_RULE",
      "WHITESPACE_RULE",
      RULE_COMMA_PARENTHESIS_WHITESPACE,
      "DASH_RULE",
      "COPYRIGHT",
      "FILE_EXTENSIONS_CASE",
      "above-mentioned-above-mentioned",
      "EN_COMPOUNDS",
      "EN_SPLIT_WORDS_HYPHEN",
      "COMMA_PERIOD_CONFUSION",
      "UPPERCASE_SENTENCE_START",
      "EN_UNPAIRED_BRACKETS",
      "EN_UNPAIRED_QUOTES",
      "EN_QUOTES",
      RULE_PUNCTUATION_MARK_AT_PARAGRAPH_END
  });

  /** The list of disabled rules for pdfs */
  private static final List<String> pdfDisabledRules = List.of(RULE_PUNCTUATION_MARK_AT_PARAGRAPH_END);

  /** The list of disabled rules for rtfs */
  private static final List<String> rtfDisabledRules = List.of(RULE_PUNCTUATION_MARK_AT_PARAGRAPH_END);

  /** The list of disabled rules for doc */
  private static final List<String> docDisabledRules = List.of(RULE_PUNCTUATION_MARK_AT_PARAGRAPH_END);

  /** The list of disabled rules for docx */
  private static final List<String> docxDisabledRules = List.of(RULE_PUNCTUATION_MARK_AT_PARAGRAPH_END);

  /** The list of disabled formatted specific rules */
  private static final Map<String, List<String>> formatDisabledRules = Map.ofEntries(
      Map.entry("pdf", pdfDisabledRules),
      Map.entry("docx", docxDisabledRules),
      Map.entry("rtf", rtfDisabledRules),
      Map.entry("doc", docDisabledRules)
  );

  /** The list of disabled categories for languagetool */
  private static final List<String> disabledCategories = Arrays.asList(new String[]{
      "CREATIVE_WRITING",
      "PLAIN_ENGLISH",
      "REDUNDANCY",
      "STYLE",
      "WIKIPEDIA",
      "TEXT_ANALYSIS"
  });

  private static Constants instance = null;

  private Constants() {
  }

  public static synchronized Constants getInstance() {
    if (instance == null)
      instance = new Constants();
    return instance;
  }

  public static String[] getSupportedLanguages() {
    return SUPPORTED_LANGUAGES;
  }

  public Pattern[] getSubtractSyllables() {
    return subtractSyllables;
  }

  public Pattern[] getAddSyllables() {
    return addSyllables;
  }

  public List<String> getDisabledRules() {
    return disabledRules;
  }

  public List<String> getDisabledCategories() {
    return disabledCategories;
  }

  public Map<String, List<String>> getFormatDisabledRules() {
    return formatDisabledRules;
  }

  /**
   * @return new default writer settings: default thresholds, an empty watchword list and an empty readability
   *          whitelist.
   */
  public WriterSettings getDefaultWriterSettings() {
    return WriterSettings.builder()
            .longSentenceWordCount(LONG_SENTENCE_WORD_COUNT)
            .veryLongSentenceWordCount(VERY_LONG_SENTENCE_WORD_COUNT)
            .watchwordList(WatchWordSettings.builder().entries(new ArrayList<>()).build())
            .readabilityWhiteList(List.of())
            .build();
  }
}
