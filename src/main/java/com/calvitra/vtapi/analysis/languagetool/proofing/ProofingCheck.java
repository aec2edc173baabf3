package com.calvitra.vtapi.analysis.languagetool.proofing;

/**
 * The proofing checks. The constant name is used as a finding's
 * {@code checkKey}.
 */
public enum ProofingCheck {
    /** Inconsistent spellings of the same word, commonly one British and one American. */
    SPELLING_VARIANTS,
    /** Hyphen-needed, e.g. "state of the art algorithm". */
    COMPOUND_MODIFIERS,
    /** An opening bracket or quote that is never closed. */
    UNCLOSED_BRACKETS_AND_QUOTES,
    /** Two or more consecutive spaces. */
    REPEATED_SPACES,
    /** Whitespace immediately before punctuation. */
    SPACE_BEFORE_PUNCTUATION,
    /** A multi-word phrase capitalised inconsistently. */
    CAPITALISATION_OF_REPEATED_PHRASES
}
