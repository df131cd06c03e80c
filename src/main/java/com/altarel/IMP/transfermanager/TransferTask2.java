package com.altarel.IMP.transfermanager;

import android.os.SystemClock;

import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.util.SignalMonitor;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Base for transfer tasks run by the upload executor, which calls onStart before run and onEnd
 * after it. State -1 means unset, 2 completed and 5 cancelled, as tested by isCompleted and
 * isCancelled.
 */
public abstract class TransferTask2 implements Runnable {
    /**
     * Unique id for this task
     */
    protected String transferId;

    /**
     * Task execution priority. Default is 1.
     */
    protected int priority = 1;

    /**
     * Underlying {@link Transfer} object
     */
    protected Transfer transfer;

    /**
     * Upload state; negative if not set
     */
    protected volatile int state = -1;

    /**
     * Event notification listener
     */
    protected TransferListener2 listener = null;

    /**
     * File path for an upload task
     */
    protected String filePath;

    /**
     * Request URL
     */
    protected URL url;

    /**
     * Server URL, passed to the transfer when the task starts
     */
    protected URL serverUrl;

    /**
     * Progress of the job
     */
    protected float progress;

    /**
     * Content type
     */
    protected String contentType;

    /**
     * Response code
     */
    protected int responseCode;

    /**
     * Server or request specific HTTP headers
     */
    protected HashMap<String, String> headers;

    /**
     * Extracted from HTTP response headers
     */
    protected String serverDate;

    /**
     * Task timeout value in milliseconds; minimum is 5 seconds and maximum is 5 hours
     */
    protected int timeoutMs;

    // See: getBytesTransferred()
    protected long bytesSent;
    protected long baseOffset;
    protected long lastOffset = 0;

    // Elapsed time at which the task was enqueued to the upload manager
    protected long queueTime;

    // See: getElapsedTime()
    protected long startTime;

    protected TransferTask2() {
        // Starts at the 5-second minimum, i.e. 5000 ms, until a subclass sets another value.
        setTimeout(5);
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void onStart() {
        // elapsedRealtime is monotonic and unaffected by wall-clock changes. getElapsedTime
        // measures from this point.
        startTime = SystemClock.elapsedRealtime();
        TagLogger.verbose("RP-Transfer", SignalMonitor.getNetworkDescription());
        if (transfer != null) {
            transfer.onBeforeStart();
        }
    }

    public void onEnd() {
        if (transfer != null) {
            transfer.onAfterStart();
        }
    }

    public void cancel() {
        // Only the flag is set here. Running work must poll isCancelled to stop.
        this.state = 5;
    }

    public void restart() {
        TagLogger.verbose("RP-Transfer", SignalMonitor.getNetworkDescription());
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public void setServerUrl(URL url) {
        this.serverUrl = url;
    }

    public URL getServerUrl() {
        return this.serverUrl;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTransfer(Transfer transfer) {
        this.transfer = transfer;
    }

    public void setListener(TransferListener2 listener) {
        this.listener = listener;
    }

    public float getProgress() {
        return this.progress;
    }

    public String getContentType() {
        return this.contentType;
    }

    public int getResponseCode() {
        return this.responseCode;
    }

    public int getTimeoutMs() {
        return this.timeoutMs;
    }

    /**
     * Set task timeout value. Valid range is 5 - 18000 seconds. If timeoutSecs is greater than the maximum value,
     * it will be silently clamped to it. Any values below the minimum are raised to the minimum.
     *
     * @param timeoutSecs timeout value in seconds
     */
    protected void setTimeout(int timeoutSecs) {
        // Out-of-range values are clamped, e.g. 2 gives 5000 ms, 20000 gives 18,000,000 ms, and 60
        // gives 60000 ms. The 18,000,000 maximum fits in an int.
        if (timeoutSecs < 5 || timeoutSecs > 5 * 3600) {

            // note: timeouts > 5 hours are clamped
            if (timeoutSecs > 5 * 3600) {
                this.timeoutMs = 5 * 3600 * 1000;   // 5 hours
            } else {
                this.timeoutMs = 5 * 1000;
            }
            return;
        }

        this.timeoutMs = timeoutSecs * 1000;
    }

    public void setFilePath(String path) {
        this.filePath = path;
    }

    public boolean isCancelled() {
        return this.state == 5;
    }

    public boolean isCompleted() {
        return this.state == 2;
    }

    /**
     * Set the base offset, so that the transfer can determine how many bytes were actually uploaded.
     *
     * @param offset base offset value
     */
    public void setBaseOffset(long offset) {
        this.baseOffset = offset;
    }

    /**
     * Get the base offset, i.e. the offset before the transfer
     *
     * @return base offset value
     */
    public long getBaseOffset() {
        return this.baseOffset;
    }

    /**
     * Get the total number of bytes sent, i.e. the final offset after the transfer.
     *
     * @return total bytes sent
     */
    public long getBytesSent() {
        // setBytesSent stores the offset in the transfer through setQueuedTime, and this reads it
        // back through getQueuedTime. The local field is used only when no transfer is attached.
        if (this.transfer != null) {
            return this.transfer.getQueuedTime();
        }

        // if no transfer available, fall back to synced local variable
        return this.bytesSent;
    }

    /**
     * Update the total number of bytes sent; should be called each time data are sent to the server. Note this
     * value is intended to represent the final upload offset (i.e. at the end of transfer). For running
     * calculations based on completed offsets, use {@link #getBytesTransferred()}.
     *
     * @param offset total number of bytes sent
     */
    public void setBytesSent(long offset) {
        this.bytesSent = offset;
        if (this.transfer != null) {
            // The value is mirrored so that getBytesSent, which prefers the transfer, returns it.
            this.transfer.setQueuedTime(offset);
        }
    }

    /**
     * Get the number of bytes transferred since the task has started. This is the difference between the base
     * offset and the total bytes sent, i.e. {@code getBytesSent() - getBaseOffset()}.
     *
     * @return number of bytes transferred since the task started
     */
    public long getBytesTransferred() {
        // Example: base offset 1000 with 4000 bytes sent gives 3000 bytes transferred by this run.
        return getBytesSent() - baseOffset;
    }

    public long getElapsedTime() {
        // Meaningful only after onStart. Before that startTime is 0, so this gives the time since
        // boot.
        return SystemClock.elapsedRealtime() - startTime;
    }

    public String getTransferId() {
        return this.transferId;
    }

    /**
     * Store the "queue time". This is typically the time the task was first enqueued to the upload manager job
     * queue. The time is elapsed time (see: {@link android.os.SystemClock#elapsedRealtime()}.
     * <p>
     * Note: Not directly related to transfers in progress. Transfer start time is measured separately, see:
     * {@link #getElapsedTime()}.
     *
     * @param queueTime queue time value
     */
    public void setQueueTime(long queueTime) {
        this.queueTime = queueTime;
    }

    /**
     * Get the queue time, if set previously.
     *
     * @return queue time value
     */
    public long getQueueTime() {
        return this.queueTime;
    }

    /**
     * Set any extra HTTP headers to be used for the request.
     * Calls to this method override prior calls to either this method
     * or {@link #putHeader(String, String)}.
     *
     * @param headers a map with the header name and value
     */
    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Set an extra HTTP headers to be used for the request.
     *
     * @param name header name
     * @param value header value
     */
    public void putHeader(String name, String value) {
        if (this.headers == null) {
            // The map is created lazily, since setHeaders may have left it null.
            this.headers = new HashMap<>();
        }
        this.headers.put(name, value);
    }

    /**
     * Add all request headers in {@code headers} to {@code conn}.
     *
     * @param headers request headers to add, or {@code null} to do nothing
     * @param conn    request connection to which headers should be added
     */
    protected void addHeaders(HashMap<String, String> headers, URLConnection conn) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // addRequestProperty appends rather than replaces. A name already present on the
                // connection gets a second value.
                conn.addRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    protected void addHeaders(HashMap<String, String> headers, HttpRequestBase req) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // addHeader also appends, so an existing header of the same name is kept alongside
                // this one.
                req.addHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    protected String readStream(InputStream stream) {
        // With the start-of-input delimiter, the whole stream becomes one token. An empty stream
        // yields "".
        Scanner s = new Scanner(stream).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    protected String readResponse(HttpURLConnection conn) {
        String s = null;
        try {
            if (conn != null) {
                InputStream stream;
                // Only 200 reads the input stream. Every other code, including other 2xx codes,
                // reads the error stream.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    stream = conn.getInputStream();
                } else {
                    stream = conn.getErrorStream();
                }

                if (stream != null) {
                    s = readStream(stream);
                    stream.close();
                }
            }
        } catch (IOException e) {
        }

        // Null when conn is null or an IOException occurred. Callers get no exception.
        return s;
    }

    /**
     * Read the date from a server response header and store it locally as received.
     * The date can be obtained later by calling {@link #getServerDate()}.
     *
     * @param conn connection from which the Date header is to be extracted
     */
    protected void readDateHeader(URLConnection conn) {
        String dateStr = conn.getHeaderField("Date");
        if (dateStr != null) {
            // A response without a Date header keeps the previously stored date.
            this.serverDate = dateStr;
        }
    }

    protected void readDateHeader(HttpResponse response) {
        Header dateHdr = response.getFirstHeader("Date");
        if (dateHdr != null) {
            String dateStr = dateHdr.getValue();
            if (dateStr != null) {
                this.serverDate = dateStr;
            }
        }
    }

    /**
     * Get the server date as taken from the Date header of an HTTP response, or {@code null} if it has not
     * been read.
     *
     * @return the date string from the HTTP response
     */
    public String getServerDate() {
        // Logs on every call, not only when the date changes.
        TagLogger.verbose("RP-Transfer", "Date from Header: " + this.serverDate);
        return this.serverDate;
    }

    /**
     * Dump request headers to the log for debugging purposes.
     *
     * @param req HTTP request for which headers are to be logged
     */
    protected void logRequestHeaders(HttpRequestBase req) {
        TagLogger.verbose("RP-Transfer", withTransferId("request headers from " + req.getURI().toString()));
        HeaderIterator iter = req.headerIterator();
        while (iter.hasNext()) {
            Header hdr = iter.nextHeader();
            TagLogger.verbose("RP-Transfer", "\t" + hdr.getName() + ": " + hdr.getValue());
        }
    }

    /**
     * Dump response headers to the log for debugging purposes.
     *
     * @param conn HTTP request for which headers are to be logged
     */
    protected void logResponseHeaders(URLConnection conn) {
        TagLogger.verbose("RP-Transfer", withTransferId("response headers from " + conn.getURL().toString()));
        Map<String, List<String>> headers = conn.getHeaderFields();
        if (headers != null) {
            for (Map.Entry<String, List<String>> hdr: headers.entrySet()) {
                // Multiple values of one header are joined with ", " on a single line.
                StringBuilder sb = new StringBuilder("\t" + hdr.getKey() + ": ");
                Iterator<String> iter = hdr.getValue().iterator();
                while (iter.hasNext()) {
                    sb.append(iter.next());
                    if (iter.hasNext()) {
                        sb.append(", ");
                    }
                }
                TagLogger.verbose("RP-Transfer", sb.toString());
            }
        }
    }

    protected void logResponseHeaders(HttpResponse response) {
        TagLogger.verbose("RP-Transfer", withTransferId("response headers from " + response.toString()));
        HeaderIterator iter = response.headerIterator();
        while (iter.hasNext()) {
            Header hdr = iter.nextHeader();
            TagLogger.verbose("RP-Transfer", "\t" + hdr.getName() + ": " + hdr.getValue());
        }
    }

    /**
     * Prepend the transfer id to a string, for generating log messages which include the transfer id in their content.
     *
     * @param str log message string
     * @return new log message string, which has the format "{id}: {message}"
     */
    protected String withTransferId(String str) {
        // Before onStart the id is null, giving "null: message".
        return getTransferId() + ": " + str;
    }
}
