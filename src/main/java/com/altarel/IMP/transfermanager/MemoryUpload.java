/*
 * Sends uploadSize bytes as a fixed-length POST body, taking them from a MemoryStream as they
 * arrive. run opens the connection, declares the length, and wraps the output in a
 * TimeoutOutputStream, whose stall callback onTimeout disconnects the connection. It then loops,
 * reading from the buffer, writing to the request and passing each chunk to writeChunk. Finally it
 * reads the response, releases itself through the manager with a success flag, and notifies the
 * listener. setBuffer and setUploadSize are expected before run.
 */
package com.altarel.IMP.transfermanager;

import android.os.Build;

import com.altarel.util.TagLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

public class MemoryUpload extends UploadTask implements TimeoutOutputStream.TimeoutListener
{
    public void setBuffer(MemoryStream buffer)
    {
        this.buffer = buffer;
    }

    public void setUploadSize(long s)
    {
        uploadSize = s;
        TagLogger.verbose("RP-Transfer", withTransferId("upload size = " + uploadSize));
    }

    /**
     * Long.MAX_VALUE stays in place until setUploadSize supplies the real size, which becomes both
     * the declared length and the loop bound.
     */
    private long uploadSize = Long.MAX_VALUE; // set a very large size since it will be set some other way
    private MemoryStream buffer;
    private long baseOffset2;
    /**
     * Kept in a field so onTimeout can reach the connection.
     */
    private HttpURLConnection connection;

    public MemoryUpload()
    {
        super();
    }

    @Override
    public void run()
    {
        OutputStream os = null;
        contentType = null;
        connection = null;

        try
        {
            connection = (HttpURLConnection) url.openConnection2();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15 * 1000);
            connection.setReadTimeout(20 * 1000);
            connection.setUseCaches(false);

            addHeaders(headers, connection);

            TagLogger.debug("RP-Transfer", withTransferId("MemoryUpload to " + url.toString()));

            // The long overload of setFixedLengthStreamingMode exists only from API 19 on; earlier
            // versions take an int, so the size is cast.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                connection.setFixedLengthStreamingMode(uploadSize);
            }
            else
            {
                connection.setFixedLengthStreamingMode((int) uploadSize);
            }
            connection.addRequestProperty("Content-Length", Long.toString(uploadSize));

            // Encapsulate output stream and listen for timeout
            os = new TimeoutOutputStream(connection.getOutputStream(), 60000, this);

            long bytesRemaining = uploadSize;
            byte[] buf = new byte[8192];

            while (bytesRemaining > 0 && !isCancelled() && !isCompleted())
            {
                // For example, 20000 bytes remaining are sent as 8192, 8192 and 3616.
                int bytesToWrite = (int) Math.min(bytesRemaining, 8192);
                int bytesGot = buffer.read(buf, 0, bytesToWrite);
                // 0 means the writer is still open but nothing is buffered. After the sleep, the
                // write and the counters below handle zero bytes.
                if (bytesGot == 0)
                {
                    try { Thread.sleep(500);} catch (InterruptedException ie) { Thread.currentThread().interrupt(); throw ie; }
                }
                // -1 means the writer closed before uploadSize bytes arrived. The loop ends, and
                // the response is still read.
                if (bytesGot == -1)
                {
                    TagLogger.error("RP-Transfer", withTransferId("EOF on MemoryStream"));
                    break;
                }
                // write the data to post stream
                os.write(buf, 0, bytesGot);
                // The offset is taken before bytesSent is updated, so it marks where this chunk
                // starts.
                writeChunk(buf, bytesGot, baseOffset2 + bytesSent);

                bytesSent += bytesGot;
                bytesRemaining -= bytesGot;

                if (listener != null) listener.onCancelled(this);
            }

            TagLogger.debug("RP-Transfer", withTransferId("remaining count = " + bytesRemaining));

            // Closing the wrapper also stops the watchdog.
            try { os.flush(); os.close(); } catch (IOException e){}

            if (isCancelled() || isCompleted())
            {
                try { connection.disconnect(); } catch (Exception ignore) {}

                manager.releaseWithFlag(this, false);
                if (listener != null) listener.onComplete(this);
                return;
            }

            logResponseHeaders(connection);
            readDateHeader((URLConnection) connection);

            // Uses Retry-After, with 5 when the header is absent or not a number.
            setTimeout(connection.getHeaderFieldInt("Retry-After", 5));

            responseCode = connection.getResponseCode();
            contentType = readResponse(connection);
            TagLogger.debug("RP-Transfer", withTransferId("response = " + contentType));
            connection.disconnect();

            // Any status above 200, including other 2xx codes, counts as a failure.
            if (responseCode > HttpURLConnection.HTTP_OK)
            {
                TagLogger.debug("RP-Transfer", withTransferId("MemoryUpload error code = " + responseCode));
                TagLogger.debug("RP-Transfer", withTransferId("error response = " + connection.getResponseMessage()));
                manager.releaseWithFlag(this, false);
                if (listener != null) listener.onError(this, null);
                return;
            }

            manager.releaseWithFlag(this, true);
            if (listener != null) listener.onComplete(this);
        }
        catch (Exception e)
        {
            TagLogger.error("RP-Transfer", withTransferId("MemoryUpload error: "), e);
            manager.releaseWithFlag(this, false);
            if (listener != null) listener.onError(this, e);
        }
        finally
        {
            // Runs after every path, so connections that were already disconnected get a second
            // disconnect.
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    public void onTimeout()
    {
        if (connection != null) connection.disconnect();
    }
}
