/*
 * Converts between lists of string tokens and one string in which the tokens are joined by a comma
 * or hash, using a backslash to escape delimiters and backslashes inside tokens. Writing doubles
 * every backslash and then puts a backslash before each delimiter the write mode selects. Reading
 * splits only at delimiters preceded by an even run of backslashes, then undoes both escapes token
 * by token. The nested enums hold the regex patterns for each mode, so a string splits back at its
 * join points only when it is read with a mode that uses the same delimiter it was written with.
 */
package ch.lorlenix.jira.jsu.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class EscapedDelimiterConversionUtil {

    /**
     * Matches one backslash; escaping doubles each match.
     */
    private static final Pattern PAT_BACKSLASH = Pattern.compile("\\\\");
    /**
     * Matches a pair of backslashes, which reading collapses back to one.
     */
    private static final Pattern PAT_ESCAPED_BACKSLASH = Pattern.compile("\\\\\\\\");

    /**
     * In replacement syntax a backslash must itself be escaped, so this two-character string
     * inserts one backslash and the next one inserts two.
     */
    private static final String STR_REPLACE_BACKSLASH = "\\\\";
    private static final String STR_REPLACE_ESCAPED_BACKSLASH = "\\\\\\\\";

    private EscapedDelimiterConversionUtil() {

    }

    /**
     * Removes the escapes from a single token already cut out of a delimited string; null gives
     * null. Delimiter escapes go first: each backslash plus delimiter found by the mode's unescape
     * pattern becomes the bare delimiter, then every remaining pair of backslashes becomes one.
     * For example the token a\,b\\c becomes a,b\\c after the first pass and a,b\c after the
     * second.
     */
    public static String unescapeToken(@Nonnull final DELIMITER_READ_MODE readMode, @Nullable final String escapedToken) {
        if (null == escapedToken) {
            return null;
        }
        int valueLength = escapedToken.length();
        // first reset start offset
        int lastStart = 0;

        // appendReplacement copies the text between matches into this buffer, so lastStart only
        // has to remember where the last match ended for the tail.
        final StringBuffer sb = new StringBuffer();

        // unescape delimiters: a backslash followed by the delimiter of the read mode
        Matcher escapedDelimiterMatcher = readMode.getUnescapePattern().matcher(escapedToken);
        boolean found;
        do {
            // if escaped delimiter found append
            found = escapedDelimiterMatcher.find();
            if (found) {
                MatchResult matchResult = escapedDelimiterMatcher.toMatchResult();
                lastStart = matchResult.end();
                // Group 2 is the delimiter alone, so the escaping backslash in group 1 is dropped;
                // the delimiter characters have no special meaning in replacement syntax.
                escapedDelimiterMatcher.appendReplacement(sb, escapedDelimiterMatcher.group(2));
            }
        } while (found);

        // appendReplacement only copies text up to each match, so the text after the last match,
        // or the whole token when nothing matched, is appended here.
        if (lastStart != valueLength) {
            sb.append(escapedToken.substring(lastStart, valueLength));
        }

        String value = sb.toString();

        // value might now still contain escaped backslashes only, which can be now be unescaped
        Matcher escapedBackslashMatcher = PAT_ESCAPED_BACKSLASH.matcher(value);
        value = escapedBackslashMatcher.replaceAll(STR_REPLACE_BACKSLASH);

        return value;
    }

    /**
     * Escapes a single token for writing; null gives null. Backslashes are doubled before
     * delimiters are escaped, so the backslashes added in front of delimiters are not doubled
     * again. With COMMA, a,b\c becomes a\,b\\c; with HASH only # is prefixed and commas stay as
     * they are.
     */
    public static String escapeToken(@Nonnull final DELIMITER_WRITE_MODE writeMode, @Nullable final String unescapedToken) {
        if (null == unescapedToken) {
            return null;
        }
        // first escape all backslashes no matter if escaped or not
        Matcher escapedBackslashMatcher = PAT_BACKSLASH.matcher(unescapedToken);
        String result = escapedBackslashMatcher.replaceAll(STR_REPLACE_ESCAPED_BACKSLASH);
        // then escape only active delimiters
        Matcher matcher = writeMode.getEscapePattern().matcher(result);
        // The replacement writes a literal backslash followed by the matched delimiter.
        result = matcher.replaceAll(DELIMITER_WRITE_MODE.getReplaceEscapedDelimiter());

        return result;
    }

    /**
     * Escapes each token in order into a new list sized to the input; null gives null, an empty
     * list gives a new empty list, and null elements stay null.
     */
    public static List<String> escapeTokens(@Nonnull final DELIMITER_WRITE_MODE writeMode, @Nullable final List<String> unescapedTokens) {
        if (null == unescapedTokens) {
            return null;
        }
        List<String> encodedTokens = new ArrayList<>(unescapedTokens.size());
        if (unescapedTokens.isEmpty()) {
            return encodedTokens;
        }
        for (String unEncodedToken : unescapedTokens) {
            encodedTokens.add(escapeToken(writeMode, unEncodedToken));
        }

        return encodedTokens;
    }

    /**
     * Joins the escaped tokens with the write mode's delimiter character; a null or empty list
     * gives null rather than an empty string. With COMMA, the tokens "a,b" and "c" give a\,b,c.
     */
    public static String escapeTokensAsDelimitedString(@Nonnull final DELIMITER_WRITE_MODE writeMode, @Nullable final List<String> unescapedTokens) {
        if (null == unescapedTokens || unescapedTokens.isEmpty()) {
            return null;
        }
        List<String> escapedTokens = escapeTokens(writeMode, unescapedTokens);
        return StringUtils.join(escapedTokens, writeMode.getDelimiter().getValue());
    }

    /**
     * Splits a delimited string into unescaped tokens; null gives null and an empty string gives
     * an empty list. A trailing delimiter yields no empty last token, while two delimiters in a
     * row yield an empty token between them. For example a\,b,c gives "a,b" and "c".
     */
    public static List<String> unescapeDelimitedStringAsTokens(@Nonnull final DELIMITER_READ_MODE readMode, @Nullable final String escapedDelimitedString) {

        if (null == escapedDelimitedString) {
            return null;
        }

        List<String> unescapedTokens = new ArrayList<>();
        Matcher matcher = readMode.getInspectionPattern().matcher(escapedDelimitedString);
        int valueLength = escapedDelimitedString.length();

        int lastStart = 0;
        while (matcher.find()) {
            MatchResult matchResult = matcher.toMatchResult();
            // Group 1 is the whole run of backslashes directly before the delimiter, possibly
            // empty.
            String escapeChars = matchResult.group(1);
            // an even number of backslashes means the delimiter itself is not escaped
            if (escapeChars.length() % 2 == 0) {
                // The token runs from the end of the previous real delimiter up to, but not
                // including, this one. For a\,b,c the first match has one backslash and is
                // skipped, so it stays inside the token; the second match ends at 5 and gives the
                // substring a\,b from 0 to 4.
                String token = unescapeToken(readMode, escapedDelimitedString.substring(lastStart, matchResult.end() - 1));
                // reset start offset
                lastStart = matchResult.end();
                unescapedTokens.add(token);
            }
        }

        // add the remainder as last token
        if (lastStart != valueLength) {
            unescapedTokens.add(unescapeToken(readMode, escapedDelimitedString.substring(lastStart, valueLength)));
        }

        return unescapedTokens;
    }

    /**
     * Read modes pair a delimiter with the pattern that finds split points and the pattern that
     * strips escapes from each token. UNESCAPE_ALL splits at both # and , and unescapes both,
     * while reporting COMMA as its delimiter.
     */
    public enum DELIMITER_READ_MODE {
        // delimiter, inspection pattern, unescape pattern
        COMMA(DELIMITER.COMMA, Pattern.compile("(\\\\*+),"), Pattern.compile("(\\\\)(,)")),
        HASH(DELIMITER.HASH, Pattern.compile("(\\\\*+)#"), Pattern.compile("(\\\\)(#)")),
        UNESCAPE_ALL(DELIMITER.COMMA, Pattern.compile("(\\\\*+)[#,]"), Pattern.compile("(\\\\)([#,])"));

        private final DELIMITER delimiter;
        private final Pattern inspectionPattern;
        private final Pattern unescapePattern;

        DELIMITER_READ_MODE(@Nonnull final DELIMITER delimiter, @Nonnull final Pattern inspectionPattern, @Nonnull final Pattern unescapePattern) {
            this.delimiter = delimiter;
            this.inspectionPattern = inspectionPattern;
            this.unescapePattern = unescapePattern;
        }

        /**
         * Returns the first declared mode with the given delimiter, so a lookup gives COMMA or
         * HASH; UNESCAPE_ALL is never returned because COMMA, which shares its delimiter, is
         * declared before it.
         */
        public static DELIMITER_READ_MODE getMode(@Nonnull final DELIMITER delimiter) {
            // @formatter:off
            return Arrays.stream(DELIMITER_READ_MODE.values())
                    .filter(mode -> mode.getDelimiter().equals(delimiter))
                    .findFirst()
                    .orElse(null);
            // @formatter:on
        }

        public DELIMITER getDelimiter() {
            return delimiter;
        }

        public Pattern getInspectionPattern() {
            return inspectionPattern;
        }

        public Pattern getUnescapePattern() {
            return unescapePattern;
        }
    }

    /**
     * Write modes choose which characters escapeToken prefixes with a backslash; the _ESCAPE_ALL
     * variants escape both # and , while still joining with their own delimiter.
     */
    public enum DELIMITER_WRITE_MODE {
        // delimiter, escape pattern
        COMMA(DELIMITER.COMMA, Pattern.compile("(,)")),
        COMMA_ESCAPE_ALL(DELIMITER.COMMA, Pattern.compile("([#,])")),
        HASH(DELIMITER.HASH, Pattern.compile("(#)")),
        HASH_ESCAPE_ALL(DELIMITER.HASH, Pattern.compile("([#,])"));

        /**
         * Replacement text: a literal backslash followed by capture group 1, the matched
         * delimiter.
         */
        private static final String REPLACE_ESCAPED_DELIMITER = "\\\\$1";
        private final DELIMITER delimiter;
        private final Pattern escapePattern;

        DELIMITER_WRITE_MODE(@Nonnull final DELIMITER delimiter, @Nonnull final Pattern escapePattern) {
            this.delimiter = delimiter;
            this.escapePattern = escapePattern;
        }

        public static String getReplaceEscapedDelimiter() {
            return REPLACE_ESCAPED_DELIMITER;
        }

        /**
         * Like the read-mode lookup, returns the first declared match, so only COMMA or HASH come
         * back and never an _ESCAPE_ALL mode.
         */
        public static DELIMITER_WRITE_MODE getMode(@Nonnull final DELIMITER delimiter) {
            // @formatter:off
            return Arrays.stream(DELIMITER_WRITE_MODE.values())
                    .filter(mode -> mode.getDelimiter().equals(delimiter))
                    .findFirst()
                    .orElse(null);
            // @formatter:on
        }

        public DELIMITER getDelimiter() {
            return delimiter;
        }

        public Pattern getEscapePattern() {
            return escapePattern;
        }
    }

    public enum DELIMITER {
        COMMA(','),
        HASH('#');

        private final char value;

        DELIMITER(char value) {
            this.value = value;
        }

        public char getValue() {
            return value;
        }
    }
}
