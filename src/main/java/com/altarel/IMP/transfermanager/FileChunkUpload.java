/*
 * POSTs one chunk of a file, length bytes starting at file position offset, to serverUrl in
 * fixed-length streaming mode. Data is read in 16 KB pieces and written through a
 * TimeoutOutputStream that is given 60000 and this task as its TimeoutListener; onTimeout
 * disconnects the connection held in a field. Each piece is also passed to writeChunk with its
 * absolute file position, while baseOffset counts the bytes sent in this chunk for progress
 * reports. The task is released through manager.releaseWithFlag, and the listener gets onComplete
 * on success or when stopped, and onError otherwise.
 */
package com.altarel.IMP.transfermanager;

import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class FileChunkUpload extends UploadTask
    implements TimeoutOutputStream.TimeoutListener
{
    /**
     * Kept in a field rather than a local so that onTimeout, called through the stream wrapper,
     * can reach it.
     */
    private HttpURLConnection connection;
    private OutputStream out;
    private RandomAccessFile file;
    private byte[] buffer;
    private int length;
    private long offset;
    
    public FileChunkUpload() {
        super();
    }

    public FileChunkUpload(URL serverUrl, RandomAccessFile file,
            int length, HashMap<String, String> headers,
            long offset) {
        super();
        this.setServerUrl(serverUrl);
        this.setLength(length);
        this.setHeaders(headers);
        this.file = file;
        this.offset = offset;
    }

    public void setLength(int length) {
        this.length = length;
    }
    
    @Override
    public void restart() {
        super.restart();
    }
     
    @Override
    public void run() {
        String responseMessage;
        boolean report = false;
        
        TagLogger.debug("RP-Transfer", this.withTransferId("FileChunkUpload sending data to " + this.serverUrl));
        TagLogger.verbose("RP-Transfer", this.withTransferId("byte count = " + length));
        
        this.contentType = null;
        connection = null;
        
        try {
            connection = (HttpURLConnection) serverUrl.openConnection2();
            
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(length);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setUseCaches(false);

            this.addHeaders(this.headers, connection);
            
            connection.addRequestProperty("Content-Length", Integer.toString(length));
            
            // send data in 16K chunks

            out = null;
            out = new TimeoutOutputStream(connection.getOutputStream(), 60000, this);
            buffer = new byte[16384];
            
            file.seek(offset);
            // baseOffset is reset so it counts only this chunk, while writeChunk receives absolute
            // positions. With offset 1,000,000 and length 40,000, the pieces are 16384, 16384 and
            // 7232 bytes at positions 1,000,000, 1,016,384 and 1,032,768.
            baseOffset = 0;
            
            int remaining = length;
            while (remaining > 0 && !this.isCancelled() && !this.isCompleted()) {
                int count = Math.min(buffer.length, remaining);
                count = file.read(buffer, 0, count);
                // read returns -1 only at end of file, which ends the loop before length bytes are
                // sent.
                if (count >= 0) {
                    out.write(buffer, 0, count);
                    this.writeChunk(buffer, count, offset + baseOffset);
                    
                    remaining -= count;
                    baseOffset += count;
                    
                    if (this.listener != null)
                        this.listener.onProgress(this);
                }
                else {
                    TagLogger.error("RP-Transfer", this.withTransferId("read " + count + " from " + remaining));
                    break;
                }
            }

            // Flush and close failures are ignored so the date, header and cancel steps below
            // still run.
            try {
                out.flush();
                out.close();
            }
            catch (IOException e) {
                // ignore
            }

            this.readDateHeader(connection);
            logResponseHeaders(connection);

            // A cancelled or completed task is released with false but reported through
            // onComplete, not onError.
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
            
            this.responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
            
            // read and log response
            this.contentType = this.readResponse(connection);
            TagLogger.debug("RP-Transfer", this.withTransferId("FileChunkUpload response = " + this.contentType));

            setTimeout(connection.getHeaderFieldInt("Retry-After", 5));
            connection.disconnect();
            
            // Codes above 200, including 201 and 204, are treated as failures.
            if (this.responseCode > HttpURLConnection.HTTP_OK) {
                TagLogger.debug("RP-Transfer", this.withTransferId("FileChunkUpload response code = " + this.responseCode));
                TagLogger.debug("RP-Transfer", this.withTransferId("response message = " + responseMessage));

                manager.releaseWithFlag(this, false);
                if (this.listener != null)
                    this.listener.onError(this, null);
            }
            else {
                manager.releaseWithFlag(this, true);
                if (this.listener != null)
                    this.listener.onComplete(this);
            }

        } catch (Exception e) {
            // An exception raised while the task is cancelled or completed is logged and released
            // but not passed to onError. A write failure after onTimeout disconnects an
            // uncancelled task is reported.
            report = !this.isCancelled() && !this.isCompleted();
            TagLogger.error("RP-Transfer", this.withTransferId("FileChunkUpload error: " + e));
            manager.releaseWithFlag(this, false);
            if (this.listener != null && report)
                this.listener.onError(this, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Disconnects the connection when the output stream times out.
     */
    @Override
    public void onTimeout() {
        if (this.connection != null)
            this.connection.disconnect();
    }

}
