/*
 * Logs an IOException at verbose level under the SyncException tag, prefixing its message with the
 * name of the first listed subtype it matches. The class is a static utility, and its private
 * constructor keeps it from being instantiated.
 */
package com.torsavio.android.sync.glue.transport;

import com.minonia.android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectStreamException;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.net.HttpRetryException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileLockInterruptionException;
import java.util.zip.ZipException;

import javax.net.ssl.SSLException;

public final class ExceptionLogger {

    private ExceptionLogger() {
    }

    public static final String LOG_TAG = "SyncException";

    /**
     * The branches are tested in order, and a subclass is reported under the first ancestor it
     * matches. A plain IOException, any unlisted subtype, or a null argument matches no branch, so
     * nothing is logged and no exception is raised.
     */
    public static void logException(IOException e, Log log) {

        if (e instanceof MalformedURLException) {

            log.verboseFormat(LOG_TAG, "MalformedURLException : %s",
                    e.getMessage());

        } else if (e instanceof SocketException) {

            // Subclasses such as ConnectException and NoRouteToHostException are reported here
            // under the parent name.
            log.verboseFormat(LOG_TAG, "SocketException : %s", e.getMessage());

        } else if (e instanceof HttpRetryException) {

            log.verboseFormat(LOG_TAG, "HttpRetryException : %s",
                    e.getMessage());

        } else if (e instanceof InterruptedIOException) {

            // A SocketTimeoutException is a subclass of InterruptedIOException, so read and
            // connect timeouts are logged with this label.
            log.verboseFormat(LOG_TAG, "InterruptedIOException : %s",
                    e.getMessage());

        } else if (e instanceof ProtocolException) {

            log.verboseFormat(LOG_TAG, "ProtocolException : %s", e.getMessage());

        } else if (e instanceof UnknownHostException) {

            log.verboseFormat(LOG_TAG, "UnknownHostException : %s",
                    e.getMessage());

        } else if (e instanceof SSLException) {

            log.verboseFormat(LOG_TAG, "SSLException : %s", e.getMessage());

        } else if (e instanceof UnsupportedEncodingException) {

            log.verboseFormat(LOG_TAG, "UnsupportedEncodingException : %s",
                    e.getMessage());

        } else if (e instanceof UTFDataFormatException) {

            log.verboseFormat(LOG_TAG, "UTFDataFormatException : %s",
                    e.getMessage());

        } else if (e instanceof ZipException) {

            log.verboseFormat(LOG_TAG, "ZipException : %s", e.getMessage());

        } else if (e instanceof FileLockInterruptionException) {

            log.verboseFormat(LOG_TAG, "FileLockInterruptionException : %s",
                    e.getMessage());

        } else if (e instanceof ClosedChannelException) {

            // Subclasses such as AsynchronousCloseException and ClosedByInterruptException are
            // reported here.
            log.verboseFormat(LOG_TAG, "ClosedChannelException : %s",
                    e.getMessage());

        } else if (e instanceof ObjectStreamException) {

            log.verboseFormat(LOG_TAG, "ObjectStreamException : %s",
                    e.getMessage());

        }

    }

}
