package com.torsavio.syncml.sdk.datacodecs.versit;

import com.torsavio.syncml.sdk.utils.BufferedReader;

import java.io.IOException;

public final class VersitIOUtils {
    private VersitIOUtils() {
    }

    /**
     * Reads one logical value starting at the next line. Once a line contains softBreakMarker, a trailing '='
     * is treated as a soft break for that line and all later ones. Leading spaces and tabs are
     * stripped from every line, so a folded " x" joins as "x". This returns null only when no line
     * is left at the start. If the input ends mid-value, the text read so far is returned.
     */
    public static String readUnfoldedValue(BufferedReader bufferedReader, String softBreakMarker) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        String line = bufferedReader.nextLine();
        boolean readAny = false;
        boolean softBreaks = false;
        while (line != null) {
            if (!softBreaks) {
                softBreaks = line.contains(softBreakMarker);
            }
            int start = 0;
            while (start < line.length() && (' ' == line.charAt(start) || '\t' == line.charAt(start))) {
                start++;
            }
            boolean complete;
            if (softBreaks && !line.isEmpty() && '=' == line.charAt(line.length() - 1)) {
                // a trailing '=' continues the value on the next line
                stringBuilder.append(line.substring(start, line.length() - 1));
                complete = false;
            } else {
                stringBuilder.append(line.substring(start));
                complete = true;
            }
            if (complete) {
                // a next line starting with a space or tab is a folded continuation
                bufferedReader.mark(2);
                int next = bufferedReader.read();
                if (32 == next || 9 == next) {
                    complete = false;
                }
                bufferedReader.reset();
            }
            if (complete) {
                readAny = true;
                break;
            }
            line = bufferedReader.nextLine();
            readAny = true;
        }
        return readAny ? stringBuilder.toString() : null;
    }
}
