/*
 * Supplies the Android versions of the library's platform services: digests, file streams, HTTP,
 * URL encoding, logging, date formatting, XML parsers, files and buffered streams. Most getters
 * return a fresh small adapter over a standard Java or Android class on each call. The log is
 * built once in the constructor, and the HTTP manager is built once on first request, then shared.
 * The configuration fixes the log threshold and is also handed to the HTTP manager.
 */
package com.bridato.lcc.platform.android;

import android.content.Context;

import com.bridato.lcc.platform.BufferedInputStreamFactory;
import com.bridato.lcc.platform.BufferedOutputStreamFactory;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.DateFormatter;
import com.bridato.lcc.platform.Encoder;
import com.bridato.lcc.platform.FileFactory;
import com.bridato.lcc.platform.FileStreamFactory;
import com.bridato.lcc.platform.HttpManager;
import com.bridato.lcc.platform.Log;
import com.bridato.lcc.platform.MessageDigest;
import com.bridato.lcc.platform.Platform;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The library on Android: android.util.Log at the configured "logLevel", Apache HttpClient
 * through AndroidHttpManager (made on first use), java.io files and java.security digests.
 */
class AndroidPlatform implements Platform {
    private final Context context;
    private final Configuration configuration;
    private final Log log;
    /**
     * Stays null until getHttpManager first runs, and is only read or written under that method's
     * lock.
     */
    private HttpManager httpManager;

    AndroidPlatform(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
        // logLevel is an android.util.Log priority number, e.g. "3" for DEBUG, and INFO is used
        // when it is absent. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException, so constructing the platform fails.
        String level = configuration.getValue("logLevel");
        this.log = new AndroidLog(level != null ? Integer.parseInt(level) : android.util.Log.INFO);
    }

    @Override
    public final MessageDigest getMessageDigest(String type) {
        final java.security.MessageDigest digest;
        try {
            // An unknown algorithm name surfaces as an unchecked IllegalArgumentException that
            // wraps the NoSuchAlgorithmException.
            digest = java.security.MessageDigest.getInstance(type);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
        // Each returned adapter owns one java.security digest. Because digest() completes the hash
        // and resets that digest, the same adapter can hash new data afterwards.
        return new MessageDigest() {
            @Override
            public void update(byte[] buffer, int offset, int length) {
                digest.update(buffer, offset, length);
            }

            @Override
            public byte[] digest() {
                return digest.digest();
            }

            @Override
            public void reset() {
                digest.reset();
            }
        };
    }

    @Override
    public final FileStreamFactory getFileStreamFactory() {
        return new AndroidFileStreamFactory();
    }

    @Override
    public final synchronized HttpManager getHttpManager() {
        // Lazy creation under the lock means concurrent first callers all receive one shared
        // AndroidHttpManager, built with this platform's context and configuration.
        if (httpManager == null) {
            httpManager = new AndroidHttpManager(context, configuration, this);
        }
        return httpManager;
    }

    @Override
    public final Encoder getEncoder() {
        return new Encoder() {
            @Override
            public String urlEncode(String value) {
                try {
                    // Uses form encoding, where spaces become '+', e.g. "a b&c" gives "a+b%26c".
                    // Every Java platform must support UTF-8, so the catch only satisfies the
                    // checked exception.
                    return URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    @Override
    public final Log getLog() {
        return log;
    }

    @Override
    public final DateFormatter getDateFormatter() {
        return new DateFormatter() {
            @Override
            public String format(Date date, String pattern) {
                // Builds a new SimpleDateFormat per call, which avoids sharing that class's
                // mutable state between callers. Locale.US fixes month and day names whatever the
                // device locale, and the default time zone applies.
                return new SimpleDateFormat(pattern, Locale.US).format(date);
            }
        };
    }

    @Override
    public final XmlPullParserFactory getXmlPullParserFactory(String type) throws XmlPullParserException {
        return XmlPullParserFactory.newInstance();
    }

    @Override
    public final FileFactory getFileFactory() {
        return new FileFactory() {
            @Override
            public File getFile(String path) {
                return new File(path);
            }
        };
    }

    @Override
    public final BufferedOutputStreamFactory getBufferedOutputStreamFactory() {
        return new BufferedOutputStreamFactory() {
            @Override
            public BufferedOutputStream create(OutputStream out, int size) {
                return new BufferedOutputStream(out, size);
            }
        };
    }

    @Override
    public final BufferedInputStreamFactory getBufferedInputStreamFactory() {
        return new BufferedInputStreamFactory() {
            @Override
            public BufferedInputStream create(InputStream in, int size) {
                return new BufferedInputStream(in, size);
            }

            @Override
            public int lengthOf(byte[] buffer) {
                // Reports the array's full capacity, not how many bytes it currently holds.
                return buffer.length;
            }
        };
    }

    /**
     * Writes at or above the configured level to android.util.Log.
     */
    static final class AndroidLog implements Log {
        /**
         * Priority threshold: messages with a lower android.util.Log priority are dropped.
         */
        private final int level;

        AndroidLog(int level) {
            this.level = level;
        }

        @Override
        public boolean isLoggable(int l) {
            // Compares Android priorities as numbers, e.g. with level INFO (4), DEBUG (3) and
            // VERBOSE (2) are rejected while WARN (5) passes.
            return l >= level;
        }

        @Override
        public void debug(String tag, String message) {
            if (isLoggable(android.util.Log.DEBUG)) {
                // String.valueOf turns a null message into the text "null", so it is still logged.
                android.util.Log.d(tag, String.valueOf(message));
            }
        }

        @Override
        public void info(String tag, String message) {
            if (isLoggable(android.util.Log.INFO)) {
                android.util.Log.i(tag, String.valueOf(message));
            }
        }

        @Override
        public void warn(String tag, String message) {
            if (isLoggable(android.util.Log.WARN)) {
                android.util.Log.w(tag, String.valueOf(message));
            }
        }

        @Override
        public void error(String tag, String message, Throwable t) {
            // Errors skip the threshold check and are written at every logLevel setting.
            android.util.Log.e(tag, String.valueOf(message), t);
        }

        @Override
        public void log(String tag, String message) {
            // Writes at VERBOSE, so these messages appear only when logLevel is 2 or lower.
            if (isLoggable(android.util.Log.VERBOSE)) {
                android.util.Log.v(tag, String.valueOf(message));
            }
        }
    }
}
