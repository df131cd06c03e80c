/*
 * Buffers characters from a wrapped Reader in an 8192-char array and adds line reading that treats
 * "\n", "\r" and "\r\n" as one break, plus mark/reset within a read-ahead limit. nextChar is the
 * next unread index and nChars the end of valid data. fill refills the array while keeping marked
 * characters, and every reading method calls it once nextChar reaches nChars. A '\r' ending a line
 * in readLine sets skipLF, so whichever read, skip or ready call comes next drops a following
 * '\n'. After close, reading, skipping, mark and reset throw IOException.
 */
package com.torsavio.syncml.sdk.utils;

import java.io.IOException;
import java.io.Reader;

public class BufferedReader extends Reader {

    private static final int DEFAULT_CHAR_BUFFER_SIZE = 8192;

    private char cb[];
    private int nChars;
    private int nextChar;

    /**
     * -1 means no mark, and fill sets -2 once the read-ahead limit is passed; reset rejects both
     * values.
     */
    private int markedChar = -1;
    private int readAheadLimit = 0; /* Valid only when markedChar >= 0 */

    /**
     * If the next character is a line feed, skip it
     */
    private boolean skipLF;

    /**
     * The skipLF flag when the mark was set
     */
    private boolean markedSkipLF;

    private Reader in;

    private BufferedReader(Reader in, int initialBufferSize) {
        super(in);
        this.in = in;
        cb = new char[DEFAULT_CHAR_BUFFER_SIZE];
        nextChar = nChars = 0;
    }

    public BufferedReader(Reader r) {
        this(r, DEFAULT_CHAR_BUFFER_SIZE);
    }

    /* Checks to make sure that the stream has not been closed */
    private void ensureOpen() throws IOException {
        if (in == null)
            throw new IOException();
    }

    /**
     * Fills the input buffer, taking the mark into account if it is valid.
     */
    private void fill() throws IOException {
        int dst;
        if (markedChar < 0) {
            dst = 0;
        } else {
            // Shuffle in the current buffer
            int delta = nextChar - markedChar;
            // Suppose the mark is at 100, nextChar at 150 and the limit is 80. Then delta 50 is
            // below 80, so the 50 marked chars move to index 0 and new data is read after them.
            // With a limit of 40 the mark is dropped instead. A limit larger than the array grows
            // it to exactly that size.
            if (delta >= readAheadLimit) {
                // Gone forever
                markedChar = -2;
                readAheadLimit = 0;
                dst = 0;
            } else {
                if (readAheadLimit <= cb.length) {
                    // Shuffle in the current buffer
                    System.arraycopy(cb, markedChar, cb, 0, delta);
                    markedChar = 0;
                    dst = delta;
                } else {
                    // Reallocate a buffer of readAheadLimit chars
                    char ncb[] = new char[readAheadLimit];
                    System.arraycopy(cb, markedChar, ncb, 0, delta);
                    cb = ncb;
                    markedChar = 0;
                    dst = delta;
                }
                nextChar = nChars = delta;
            }
        }

        int n;
        do {
            // Repeats on zero, so only data or end of stream (-1) ends the loop. On -1 nChars and
            // nextChar stay equal, which callers treat as end of input.
            n = in.read(cb, dst, cb.length - dst);
        } while (n == 0);
        if (n > 0) {
            nChars = dst + n;
            nextChar = dst;
        }
    }

    public int read() throws IOException {
        ensureOpen();
        for (;;) {
            if (nextChar >= nChars) {
                fill();
                if (nextChar >= nChars)
                    return -1;
            }
            // A '\n' right after a '\r' that ended a line in readLine is dropped here, so "\r\n"
            // counts as one break.
            if (skipLF) {
                skipLF = false;
                if ('\n' == cb[nextChar]) {
                    ++nextChar;
                    continue;
                }
            }
            return cb[nextChar++];
        }
    }

    private int readInto(char[] cbuf, int offset, int length) throws IOException {
        if (nextChar >= nChars) {
            /*
             * If the requested length is larger than the buffer, and if there is no mark/skipLF
             * stuff to worry about, then read directly into the user's buffer to avoid excessive
             * copying.
             */
            if (length >= cb.length && markedChar < 0 && !skipLF) { // No mark
                return in.read(cbuf, offset, length);
            }
            fill();
        }
        if (nextChar >= nChars)
            return -1;
        if (skipLF) {
            skipLF = false;
            if ('\n' == cb[nextChar]) {
                ++nextChar;
                if (nextChar >= nChars) {
                    fill();
                }
                if (nextChar >= nChars)
                    return -1;
            }
        }
        int n = Math.min(length, nChars - nextChar);
        System.arraycopy(cb, nextChar, cbuf, offset, n);
        nextChar += n;
        return n;
    }

    public int read(char cbuf[], int off, int len) throws IOException {
        ensureOpen();
        // The off + len < 0 test catches int overflow of the sum.
        if (off < 0 || off > cbuf.length || len < 0 || off + len > cbuf.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }
        int n = readInto(cbuf, off, len);
        if (n <= 0)
            return n;
        // After the first chunk, more is read only while the wrapped reader reports ready, so the
        // call returns what it has rather than waiting for the full len.
        while (n < len && in.ready()) {
            int n1 = readInto(cbuf, off + n, len - n);
            if (n1 <= 0)
                break;
            n += n1;
        }
        return n;
    }

    /**
     * Returns the line without its terminator, or null at end of input when nothing was read. For
     * "ab\r\ncd" the first call returns "ab" and sets skipLF. The second call skips the '\n',
     * finds no terminator, collects "cd" in sb and returns it at end of input. Lines longer than
     * the buffer are built up in sb across fills.
     */
    public final String readLine() throws IOException {
        String s = null;
        boolean omitLF = skipLF;
        int startChar;

        ensureOpen();
        StringBuffer sb = null;
        for (;;) {
            if (nextChar >= nChars)
                fill();
            if (nextChar >= nChars) { /* EOF */
                if (sb != null && sb.length() > 0) {
                    s = sb.toString();
                }
                return s;
            }

            if (omitLF && ('\n' == cb[nextChar]))
                ++nextChar;
            skipLF = false;
            omitLF = false;

            boolean eol = false;
            char c = 0;
            int i;
            for (i = nextChar; i < nChars; i++) {
                c = cb[i];
                if ((c == '\n') || (c == '\r')) {
                    eol = true;
                    break;
                }
            }

            startChar = nextChar;
            nextChar = i;

            if (eol) {
                if (sb == null) {
                    s = String.valueOf(cb, startChar, (nextChar - startChar));
                } else {
                    sb.append(cb, startChar, nextChar - startChar);
                    s = sb.toString();
                }
                ++nextChar;
                if ('\r' == c) {
                    skipLF = true;
                }
                return s;
            }

            if (sb == null)
                sb = new StringBuffer(80);
            sb.append(cb, startChar, nextChar - startChar);
        }
    }

    /**
     * Returns the number of chars skipped, which is less than n only at end of input. A '\n'
     * dropped through skipLF is not counted toward n.
     */
    public long skip(long n) throws IOException {
        if (n < 0L) {
            throw new IllegalArgumentException();
        }
        ensureOpen();
        long r = n;
        while (r > 0) {
            if (nextChar >= nChars) {
                fill();
            }
            if (nextChar >= nChars) { /* EOF */
                break;
            }
            if (skipLF) {
                skipLF = false;
                if ('\n' == cb[nextChar]) {
                    ++nextChar;
                }
            }
            long d = nChars - nextChar;
            if (r <= d) {
                nextChar += r;
                r = 0;
                break;
            } else {
                r -= d;
                nextChar = nChars;
            }
        }
        return n - r;
    }

    public boolean ready() throws IOException {
        ensureOpen();
        // A pending '\n' is consumed here, so ready does not report true for a line feed that read
        // would discard.
        if (skipLF) {
            if (nextChar >= nChars && in.ready()) {
                fill();
            }
            if (nextChar < nChars) {
                if ('\n' == cb[nextChar]) {
                    ++nextChar;
                }
                skipLF = false;
            }
        }
        return ((nextChar < nChars) || in.ready());
    }

    public boolean markSupported() {
        return true;
    }

    /**
     * The mark survives only while fewer than limit chars are read past it, a rule that fill
     * enforces.
     */
    public void mark(int limit) throws IOException {
        if (limit < 0) {
            throw new IllegalArgumentException();
        }
        ensureOpen();
        readAheadLimit = limit;
        markedChar = nextChar;
        markedSkipLF = skipLF;
    }

    public void reset() throws IOException {
        ensureOpen();
        // Fails when no mark was set or fill has dropped it.
        if (markedChar < 0)
            throw new IOException();
        nextChar = markedChar;
        skipLF = markedSkipLF;
    }

    public void close() throws IOException {
        if (in == null) {
            return;
        }
        // A second close returns at the null check above.
        in.close();
        in = null;
        cb = null;
    }

    /**
     * Same as readLine.
     */
    public final String nextLine() throws IOException {
        return readLine();
    }
}
