/*
 * Streams an HTTP GET response body into a bounded MemoryStream, so another thread can consume the
 * data while the download is still running. run builds an Apache HttpClient request that resumes
 * from totalBytes through a Range header, and it works out the total size from the response
 * headers. It then copies 8 KB reads into the buffer, waiting whenever the buffer lacks room.
 * After the request is built, each exit path closes the buffer for writing, shuts down the
 * connection manager, and reports to the manager and then to the listener.
 */
package com.altarel.IMP.transfermanager;

import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class MemoryDownload extends TransferTask
{
    /**
     * This constructor leaves url and buffer unset, and run reads both, so callers using it must
     * call setUrl and setBuffer first.
     */
    protected MemoryDownload()
    {
        super();
    }

    public MemoryDownload(URL url, MemoryStream buffer)
    {
        super();
        setUrl(url);
        setBuffer(buffer);
    }

    public void setBuffer(MemoryStream buffer)
    {
        this.buffer = buffer;
    }

    @Override
    public void cancel()
    {
        super.cancel();
    }

    @Override
    public void enqueue()
    {
        // Only hands this task to the shared manager; the transfer itself happens in run.
        manager.enqueue(this);
    }

    @Override
    public void run()
    {
        BasicHttpParams params = new BasicHttpParams();
        // Sets a 15 s connect timeout and a 20 s socket read timeout, so a stalled connection
        // throws and takes the error path in the outer catch.
        HttpConnectionParams.setConnectionTimeout(params, 15 * 1000);
        HttpConnectionParams.setSoTimeout(params, 20 * 1000);

        HttpClient client = new DefaultHttpClient(params);
        ClientConnectionManager mgr = client.getConnectionManager();

        HttpGet getRequest = null;
        try
        {
            // HttpGet throws on a URI it cannot parse. That failure is reported before the buffer
            // is touched, so on this path the buffer is still open for writing.
            getRequest = new HttpGet(url.toString());
        }
        catch (Exception e)
        {
            TagLogger.error("RP-Transfer", withTransferId("MemoryDownload error: " + e.getMessage()));
            manager.finish(this, false);
            if (listener != null) listener.onError(this, e);
            return;
        }

        getRequest.addHeader("Connection", "Keep-Alive");
        // Identity encoding keeps the body uncompressed, so the bytes read line up with
        // Content-Length.
        getRequest.addHeader("Accept-Encoding", "identity");
        // Asks for everything from offset totalBytes onward; for example, 1000 gives
        // "bytes=1000-".
        getRequest.addHeader("Range", "bytes=" + totalBytes + "-");
        addHeaders(headers, getRequest);

        logRequestHeaders(getRequest);

        InputStream is = null;
        try
        {
            // Counting starts at the resume offset, so progress is measured against the whole file
            // rather than only this request.
            long bytesDownloaded = totalBytes;
            long totalSize = 0;

            byte[] buf = new byte[8192];

            HttpResponse response = client.execute(getRequest);
            logResponseHeaders(response);

            Header hdr = response.getFirstHeader("Content-Length");
            if (hdr != null)
            {
                // On a ranged reply, Content-Length is only the remaining part, so the offset is
                // added: 1000 already held plus 4000 gives 5000. A non-numeric value makes
                // Long.valueOf throw, which lands in the outer catch.
                totalSize = bytesDownloaded + Long.valueOf(hdr.getValue());
            }
            else
            {
                hdr = response.getFirstHeader("X-RP-ESTIMATED-FILESIZE");
                if (hdr != null)
                {
                    // The fallback header is taken as the full size, not a remainder. If neither
                    // header is present, totalSize stays 0.
                    totalSize = Long.valueOf(hdr.getValue());
                }
            }

            // Overwrites the resume offset, so from here on getTotalBytes returns the total size.
            setTotalBytes(totalSize);
            TagLogger.debug("RP-Transfer", withTransferId("MemoryDownload from " + url.toString()));

            TagLogger.debug("RP-Transfer", withTransferId("file length = " + getTotalBytes()));
            is = response.getEntity().getContent();
            int bytesRead;
            while ((bytesRead = is.read(buf, 0, 8192)) != -1 && !isCancelled() && !isCompleted())
            {
                // Polls once a second until free space can hold the whole chunk just read, so the
                // write below normally takes it all. A cancel or completion also ends the wait.
                for (int bytesWritten = buffer.freeSpace(); bytesWritten < bytesRead && !isCancelled() && !isCompleted(); bytesWritten = buffer.freeSpace())
                {
                    // cpu spin. check for shutdown and wait a bit;
                    try { Thread.sleep(1000); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); throw ie; }
                }
                if (isCancelled() || isCompleted()) break;

                int n = buffer.write(buf, 0, bytesRead);
                bytesDownloaded += n;

                if (n != bytesRead)
                {
                    TagLogger.debug("RP-Transfer", withTransferId("MemoryDownload: read " + bytesRead + ", wrote " + n));
                }

                bytesSent += n;

                if (totalSize > 0)
                {
                    // For example, 3000 bytes of 5000 gives 0.6.
                    progress = (float) bytesDownloaded / (float) getTotalBytes();
                }
                else
                {
                    // With no known size, progress is reported as full.
                    progress = 1f;
                }

                if (listener != null) listener.onCancelled(this);
            }

            if (isCancelled() || isCompleted())
            {
                // A cancelled or completed task is finished with false even when it completed.
                buffer.closeWrite();
                mgr.shutdown();
                is.close();

                manager.finish(this, false);
                if (listener != null) { if (isCancelled()) listener.onCancelled(this); else listener.onComplete(this); }
            }
            else
            {
                TagLogger.debug("RP-Transfer", withTransferId("downloaded " + bytesDownloaded + " bytes"));
                // Closing for writing lets the reader drain what remains and then get -1 as end of
                // stream.
                buffer.closeWrite();
                is.close();
                mgr.shutdown();

                manager.finish(this, true);
                if (listener != null) listener.onComplete(this);
            }
        }
        catch (Exception e)
        {
            // Reached on network errors, bad size headers and interrupts during the wait; the
            // buffer is still closed so the reader is not left waiting.
            TagLogger.error("RP-Transfer", withTransferId("MemoryDownload error: " + e));
            buffer.closeWrite();
            mgr.shutdown();
            if (is != null) try { is.close(); } catch (Exception ignore) {}
            manager.finish(this, false);
            if (listener != null) listener.onError(this, e);
        }
    }

    /**
     * Shared with the consuming thread; MemoryStream does its own locking.
     */
    private MemoryStream buffer;
}
