/*
 * Static stream helpers. copy moves every byte from an input stream to an output stream in
 * 4096-byte chunks, and closeQuietly closes a Closeable while swallowing IOException.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public final class IOUtils {

    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    private IOUtils() {

    }

    public static int copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        long count = 0L;
        int n = 0;
        // copy reads until read returns -1 and does not flush or close either stream.
        while (-1 != (n = in.read(buffer))) {
            out.write(buffer, 0, n);
            count += n;
        }
        // The running total is a long, so it cannot wrap. A copy over Integer.MAX_VALUE bytes,
        // such as 3 GB, still writes all data but returns -1.
        return count > Integer.MAX_VALUE ? -1 : (int) count;
    }

    public static void closeQuietly(Closeable closeable) {
        // A null argument does nothing.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ioe) {
            }
        }
    }
}
