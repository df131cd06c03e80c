/*
 * Splits a string on a single delimiter character and returns every token, including empty ones.
 * An optional escape character makes the following delimiter literal. Tokens come in order from
 * nextToken while hasMoreTokens holds, and pos marks where the next token starts.
 */
package com.torsavio.syncml.sdk.utils;

import java.util.NoSuchElementException;

public final class StringTokenizerStrict {
    private final String string;
    private int pos;
    private int len;
    private final char delim;
    private final char escape;

    public StringTokenizerStrict(String s, char delim, char escape) {
        string = s;
        this.delim = delim;
        this.escape = escape;
        pos = 0;
        len = s.length();
    }

    public StringTokenizerStrict(String s, char delim) {
        this(s, delim, '\0');
    }

    public final String nextToken() {
        if (pos >= len) {
            throw new NoSuchElementException();
        }

        int end = pos;
        int tokenStart = pos;
        StringBuilder token = null;
        while (end < len) {
            if (string.charAt(end) == delim) {
                // A delimiter preceded by the escape stays in the token and the escape is dropped.
                // With ',' and a backslash, the text a\,b,c gives "a,b" then "c". The index-0
                // check avoids looking before the string's start.
                if ((end == 0) || (string.charAt(end - 1) != escape)) {
                    break;
                }

                if (token == null) {
                    token = new StringBuilder();
                }

                token.append(string.substring(tokenStart, end - 1)).append(string.charAt(end));
                tokenStart = end + 1;
            }

            end++;
        }
        String result = null;
        if (token == null) {
            result = string.substring(pos, end);
        } else {
            result = token.append(string.substring(tokenStart, end)).toString();
        }
        // pos skips past the delimiter, so "a,,b" yields "a", "" and "b", and ",a" yields "" then
        // "a". A trailing delimiter, as in "a,", yields only "a" because pos then equals len.
        pos = end + 1;

        return result;
    }

    public final boolean hasMoreTokens() {
        return pos < len;
    }
}
