/*
 * Wraps the text a regex runs over so that a runaway match is stopped: once the time limit has
 * passed, the next charAt throws a RuntimeException naming the pattern. A subSequence shares the
 * same deadline.
 */
package com.calvitra.vtapi.types.analysis;

public class TimeoutRegexCharSequence implements CharSequence {

    private final CharSequence inner;

    private final long timeoutMillis;

    /** System time in milliseconds after which charAt throws. */
    private final long timeoutTime;

    private final String text;

    private final String pattern;

    public TimeoutRegexCharSequence(CharSequence inner, long timeoutMillis, String text, String pattern) {
        this(inner, timeoutMillis, System.currentTimeMillis() + timeoutMillis, text, pattern);
    }

    private TimeoutRegexCharSequence(CharSequence inner, long timeoutMillis, long timeoutTime, String text, String pattern) {
        this.inner = inner;
        this.timeoutMillis = timeoutMillis;
        this.timeoutTime = timeoutTime;
        this.text = text;
        this.pattern = pattern;
    }

    @Override
    public char charAt(int index) {
        if (System.currentTimeMillis() > timeoutTime) {
            throw new RuntimeException("Regex '" + pattern + "' timed out after " + timeoutMillis
                    + " ms on text '" + text + "'");
        }
        return inner.charAt(index);
    }

    @Override
    public int length() {
        return inner.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return new TimeoutRegexCharSequence(inner.subSequence(start, end), timeoutMillis, timeoutTime, text, pattern);
    }

    @Override
    public String toString() {
        return inner.toString();
    }
}
