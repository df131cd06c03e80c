/*
 * Downloads url with an Apache HttpClient GET into the local file at serverUrl's path, resuming at
 * totalBytes. The file is opened read-write, positioned at totalBytes, and written in 16 KB reads.
 * The expected length comes from Content-Length, or else from X-RP-ESTIMATED-FILESIZE, and is
 * stored with setBytesSent to compute progress. On each exit path the task closes what it opened,
 * removes itself from the DownloadManager and calls the listener. Status 200 or lower, or 206,
 * gives onComplete; other statuses, cancellation, completion and exceptions give onError.
 */
package com.altarel.IMP.transfermanager;

import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class FileDownload extends TransferTask {

    protected FileDownload() {
        super();
    }

    /**
     * The target URL's path is used as the local file name to open.
     */
    public FileDownload(URL source, URL target) {
        super();
        this.setUrl(source);
        this.setServerUrl(target);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    @Override
    public void enqueue() {
        this.manager.enqueue(this);
    }

    /**
     * Re-enqueues directly without calling super.restart, so the logging and base restart steps in
     * TransferTask.restart do not run.
     */
    @Override
    public void restart() {
        this.enqueue();
    }

    /**
     * Starts the HTTP connection and transfer.
     */
    @Override
    public void run() {
        HttpClient httpClient = new DefaultHttpClient();
        ClientConnectionManager connectionManager = httpClient.getConnectionManager();

        HttpGet request;

        // new HttpGet throws IllegalArgumentException for a URL string that is not a valid URI.
        // That case is reported and the task removed before any file is opened.
        try {
            request = new HttpGet(url.toString());
        } catch (Exception e) {
            TagLogger.error("RP-Transfer", this.withTransferId("FileDownload error: " + e));
            try { connectionManager.shutdown(); } catch (Exception e2) { }
            this.manager.remove(this);
            if (this.listener != null)
                this.listener.onError(this, e);
            return;
        }

        // Identity encoding asks the server not to compress, so the bytes read are the file's
        // bytes and Content-Length measures them.
        request.addHeader("Accept-Encoding", "identity");
        request.addHeader("Host", url.getHost());

        BasicHttpParams params = new BasicHttpParams();
        // Both timeouts are the multiplier times 15 seconds; for example, a multiplier of 2 gives
        // 30000 ms to connect and 30000 ms between reads.
        HttpConnectionParams.setConnectionTimeout(params, ConfigManager2.getConfig().getTimeoutMultiplier() * 15 * 1000);
        HttpConnectionParams.setSoTimeout(params, ConfigManager2.getConfig().getTimeoutMultiplier() * 15 * 1000);

        request.setParams(params);

        this.addHeaders(this.headers, request);

        RandomAccessFile fo = null;
        InputStream in = null;
        try {
            long downloaded = this.totalBytes;
            long start = downloaded;
            long length = 0;
            String path = this.serverUrl.getPath();

            fo = new RandomAccessFile(path, "rw");
            // Seeking to totalBytes keeps the bytes already on disk and writes new data after
            // them. downloaded starts at the same value, so progress covers the whole file.
            fo.seek(this.totalBytes);

            byte buffer[] = new byte[16 * 1024];
            int count;

            HttpResponse response = httpClient.execute(request);

            Header lengthHeader = response.getFirstHeader("Content-Length");
            if (lengthHeader != null)
                length = Long.valueOf(lengthHeader.getValue());
            else {
                lengthHeader = response.getFirstHeader("X-RP-ESTIMATED-FILESIZE");
                if (lengthHeader != null)
                    length = Long.valueOf(lengthHeader.getValue());
            }

            this.setBytesSent(length);

            logResponseHeaders(response);

            TagLogger.debug("RP-Transfer", this.withTransferId("FileDownload from " + url.toString() + " to " + this.serverUrl.toString()));
            TagLogger.debug("RP-Transfer", this.withTransferId("file length = " + this.getBytesSent()));

            in = response.getEntity().getContent();

            StatusLine statusLine = response.getStatusLine();
            this.responseCode = statusLine.getStatusCode();

            // The body is read only for status 200 or lower, or 206. The read comes before the
            // cancel checks, so bytes read just as the task is cancelled are not written.
            while ((this.responseCode <= HttpStatus.SC_OK || this.responseCode == HttpStatus.SC_PARTIAL_CONTENT) && (count = in.read(buffer, 0, buffer.length)) != -1 && !this.isCancelled() && !this.isCompleted()) {
                fo.write(buffer, 0, count);
                downloaded += count;
                this.baseOffset += count;
                // Progress is bytes on disk over start plus expected length. Resuming at 1,000,000
                // with 3,000,000 expected, after 500,000 more bytes it is 1,500,000 / 4,000,000 =
                // 0.375; with no known length it is 1.0.
                if (length > 0)
                    this.progress = (float) downloaded / (start + this.getBytesSent());
                else
                    this.progress = 1.0f;

                if (this.transfer != null)
                    this.transfer.setBytesTransferred(downloaded);

                this.reportProgress();
            }


            // A cancelled or completed download is reported through onError with a "canceled"
            // exception, and the partial file is kept.
            if (this.isCancelled() || this.isCompleted()) {
                try { fo.close(); } catch (Exception e) { }
                try { connectionManager.shutdown(); } catch (Exception e) { }
                try { in.close(); } catch (Exception e) { }

                this.manager.remove(this);
                if (this.listener != null)
                    this.listener.onError(this, new Exception("canceled"));
                return;
            }

            this.readDateHeader(response); // Call before closing response

            String responseMessage = statusLine.getReasonPhrase();

            TagLogger.debug("RP-Transfer", this.withTransferId("downloaded " + downloaded + " bytes"));
            fo.close();
            in.close();
            try { connectionManager.shutdown(); } catch (Exception e) { }

            if (this.responseCode > HttpStatus.SC_OK && this.responseCode != HttpStatus.SC_PARTIAL_CONTENT) {
                TagLogger.debug("RP-Transfer", this.withTransferId("FileDownload response code = " + this.responseCode));
                TagLogger.debug("RP-Transfer", this.withTransferId("Download response message = " + responseMessage));
                this.manager.remove(this);
                if (this.listener != null)
                    this.listener.onError(this, null);
            } else {
                this.manager.remove(this);
                if (this.listener != null)
                    this.listener.onComplete(this);
            }
        } catch (Exception e) {
            TagLogger.error("RP-Transfer", this.withTransferId("FileDownload error: "), e);
            try { if (fo != null) fo.close(); } catch (Exception e2) { }
            try { if (in != null) in.close(); } catch (Exception e2) { }
            try { connectionManager.shutdown(); } catch (Exception e2) { }

            this.manager.remove(this);
            if (this.listener != null) {
                try {
                    this.listener.onError(this, e);
                } catch (Exception e2) {
                }

            }
        }
    }

    /**
     * Skipped once cancelled; listener exceptions are swallowed so they cannot end the read loop.
     */
    private void reportProgress() {
        if (this.listener != null && !this.isCancelled()) {
            try {
                this.listener.onProgress(this);
            } catch (Exception e) { }
        }
    }
}
