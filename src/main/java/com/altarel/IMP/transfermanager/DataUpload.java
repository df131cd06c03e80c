/*
 * POSTs the first length bytes of an in-memory body to serverUrl in fixed-length streaming mode,
 * writing 8 KB slices and passing each slice to dataSink when one is set. Between slices it checks
 * for cancellation and completion; an upload stopped that way is released without reading a
 * response and is reported as complete. Otherwise the response, status, Retry-After and date are
 * read. The task is released through manager.releaseWithFlag, with true only for codes up to 200,
 * and the listener receives onComplete or onError.
 */
package com.altarel.IMP.transfermanager;

import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class DataUpload extends UploadTask {

    /**
     * Must hold at least length bytes: the loop writes indices 0 to length-1, and a shorter array
     * makes out.write throw, which the outer catch turns into onError.
     */
    protected byte[] body;
    private int length;

    public DataUpload() {
        super();
    }

    public DataUpload(URL serverUrl, byte[] body, int length, HashMap<String, String> headers) {
        super();
        this.setServerUrl(serverUrl);
        this.setBody(body);
        this.setLength(length);
        this.setHeaders(headers);
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setLength(int length) {
        this.length = length;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        OutputStream out = null;

        TagLogger.debug("RP-Transfer", this.withTransferId("DataUpload to " + this.serverUrl));
        TagLogger.verbose("RP-Transfer", this.withTransferId("byte count = " + length));

        this.contentType = null;

        try {
            connection = (HttpURLConnection) serverUrl.openConnection2();

            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Fixed-length mode streams the body without buffering it whole, and the connection
            // then expects exactly length bytes.
            connection.setFixedLengthStreamingMode(length);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setUseCaches(false);

            this.addHeaders(this.headers, connection);

            connection.addRequestProperty("Content-Length", Integer.toString(length));

            out = connection.getOutputStream();

            int offset = 0;
            int remaining = length;

            // send data in 8K chunks

            while (remaining > 0 && !this.isCancelled() && !this.isCompleted()) {
                // A 20000-byte body is sent as slices of 8192, 8192 and 3616 bytes. baseOffset
                // grows by each slice and is not reset here, so it adds to any earlier value.
                int count = Math.min(8192, remaining);
                out.write(this.body, offset, count);
                if (this.dataSink != null)
                    this.dataSink.update(this.body, offset, count);

                offset += count;
                remaining -= count;
                this.baseOffset += count;

                if (this.listener != null)
                    this.listener.onProgress(this);
            }
            out.flush();

            // if we didn't send all the data, then stop here (no need to read response)

            if (this.isCancelled() || this.isCompleted()) {
                try {
                    connection.disconnect();
                }
                catch (Exception e) {}
                manager.releaseWithFlag(this, false);
                if (this.listener != null)
                    this.listener.onComplete(this);
                return;
            }

            this.contentType = this.readResponse(connection);
            TagLogger.debug("RP-Transfer", this.withTransferId("response = " + this.contentType));

            // A second IOException from getResponseCode is not caught here and goes to the outer
            // catch.
            try {
                this.responseCode = connection.getResponseCode();
            }
            catch (IOException e) {
                // retry once if reading the status fails
                this.responseCode = connection.getResponseCode();
            }

            String responseMessage = connection.getResponseMessage();
            setTimeout(connection.getHeaderFieldInt("Retry-After", 5));
            this.readDateHeader(connection);
            connection.disconnect();

            // Only codes up to 200 count as success; 201, 204 and all higher codes take the error
            // path.
            if (this.responseCode > HttpURLConnection.HTTP_OK) {

                TagLogger.debug("RP-Transfer", this.withTransferId("DataUpload response code = " + this.responseCode));
                TagLogger.debug("RP-Transfer", this.withTransferId("DataUpload response message = " + responseMessage));
                manager.releaseWithFlag(this, false);
                if (this.listener != null)
                    this.listener.onError(this, null);
            } else {
                manager.releaseWithFlag(this, true);
                if (this.listener != null)
                    this.listener.onComplete(this);
            }
        } catch (Exception e) {
            TagLogger.error("RP-Transfer", "Upload error: " + e.getMessage());
            manager.releaseWithFlag(this, false);
            if (this.listener != null)
                this.listener.onError(this, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
