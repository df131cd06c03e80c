package com.altarel.util;

public final class UrlDecoder {
    /**
     * Decodes the specified string: "+" becomes a space and "%xx" escape
     * sequences are converted to characters.
     * <p>
     * Note that if the String s does not contain any '+' or '%'
     * characters then it returned intact.
     *
     * @param s           the string to decode
     *
     * @return the decoded string
     *
     */

    public static String decode(String s) {

        int nextEscapeIndex;
        int nextPlusCharIndex = s.indexOf('+');
        int nextPctCharIndex = s.indexOf('%');

        // With no '+' or '%', the same string instance is returned.
        if (nextPlusCharIndex < 0) {
            if (nextPctCharIndex < 0)
                return s;
            else
                nextEscapeIndex = nextPctCharIndex;
        } else if (nextPctCharIndex < 0) {
            nextEscapeIndex = nextPlusCharIndex;
        } else
            nextEscapeIndex = Math.min(nextPctCharIndex, nextPlusCharIndex);

        int len = s.length();
        StringBuilder buffer = new StringBuilder(len);
        buffer.append(s.substring(0, nextEscapeIndex));
        int pos = nextEscapeIndex;
        byte bytes[] = null;
        char ch;
        int escapePos = 0;

        while (pos < len) {
            ch = s.charAt(pos);
            switch (ch) {
            case '+':
                buffer.append(' ');
                pos++;
                break;

            case '%':
                try {
                    /*
                     * The byte array is allocated once, sized for the
                     * remaining characters from the first escape on.
                     */

                    if (bytes == null) {
                        // Each escape takes three characters, so this holds every escape from here
                        // on. For example, "%41%42" needs 2 bytes.
                        bytes = new byte[(len - pos) / 3];
                    }

                    /*
                     * There may be multiple, contiguous escape sequences ...
                     * fill up the buffer contiguously and then perform the
                     * conversion to String. The outer loop allows for checking
                     * if there are any remaining characters or (possibly)
                     * other escape sequences.
                     */

                    while ((pos + 2 < len) && ch == '%') {
                        // convert the two characters following the % from
                        // hexadecimal

                        bytes[escapePos++] = (byte) Integer.parseInt(s.substring(pos + 1, pos + 3), 16);
                        pos += 3;
                        // 0 marks the end of input and stops the run.
                        ch = ((pos < len) ? s.charAt(pos) : 0);

                        /*
                         * When another % is encountered in the last two
                         * characters it does not match a valid pattern and will
                         * throw the IllegalArgumentException as expected.
                         */

                    }

                    // A '%' with fewer than two characters after it is rejected, for example
                    // "a%4".
                    if (pos < len && ch == '%') {
                        throw new IllegalArgumentException("URL.decode(): Incomplete trailing escape (%) pattern in " + s);
                    }

                    // Contiguous escapes are decoded together with the default charset. Under
                    // UTF-8, "%C3%A9" therefore yields one character.
                    buffer.append(new String(bytes, 0, escapePos));
                    escapePos = 0;
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("URLDecoder: Illegal hex characters in escape (%) pattern in " + s + " - " + e.getMessage());
                } // end try/catch

                break;

            default:
                buffer.append(ch);
                pos++;
                break;
            }
        }

        return buffer.toString();
    }
}
