/*
 * Downloads one content object to a local file. run() refuses an existing path, then builds a
 * Content fetch whose response handler streams the body into localPath in chunks. A failure in
 * that handler is held in a one-element array and reported after operation.run() returns. Request
 * errors go through the factory's handleError. The cancelled flag is checked between chunks and
 * stops both the copy and the success callback.
 */
package com.bridato.lcc.osg;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.osg.user.useruid.objects.ct.contenttoken.Content;
import com.bridato.lcc.platform.BufferedInputStreamFactory;
import com.bridato.lcc.platform.BufferedOutputStreamFactory;
import com.bridato.lcc.platform.FileFactory;
import com.bridato.lcc.platform.FileStreamFactory;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.platform.Log;
import com.bridato.lcc.platform.Platform;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadOperation implements LCCOperation {

    private static int retryLimit = 110;

    private RESTOperation operation;

    long bytesRead;

    /**
     * -1 means the length is unknown. downloadOnSuccess fills it from the Content-Length header,
     * and only while it is still -1.
     */
    long contentLength = -1;

    private String contentUid;

    int bufferSize;

    String localPath;

    private Object requestArgs;

    OSGOperationFactory factory;

    LCCCallback callback;

    private RESTDispatcher dispatcher;

    private HttpUtils httpUtils;

    /**
     * It is volatile so a write from another thread is seen by the copy loop. run() resets it to
     * false at its start.
     */
    volatile boolean cancelled = false;

    /**
     * The constructor sets this to false, so run() reports an error whenever localPath already
     * exists.
     */
    private boolean overwrite;

    FileStreamFactory fileStreamFactory;

    FileFactory fileFactory;

    BufferedOutputStreamFactory bufferedOutputStreamFactory;

    BufferedInputStreamFactory bufferedInputStreamFactory;

    Log log;

    /**
     * Copies the response body into localPath, reading up to bufferSize bytes per pass and adding
     * each write to bytesRead.
     */
    private void downloadOnSuccess(RESTResponse response) throws Throwable {

        InputStream responseStream = null;
        BufferedOutputStream outputStream = null;
        BufferedInputStream inputStream = null;

        try {
            if (contentLength == -1) {
                KeyValuePair[] headers = response.getHeaders();
                String contentLengthStr = OSGOperationFactory.findHeaderValue(headers, "Content-Length");
                try {
                    // A missing header gives Integer.parseInt a null and throws
                    // NumberFormatException, as does a value above Integer.MAX_VALUE. Either way
                    // the error is logged and contentLength stays -1.
                    contentLength = Integer.parseInt(contentLengthStr);
                } catch (NumberFormatException nfexception) {
                    log.error("DownloadOperation", nfexception.getMessage(), nfexception);
                }
            }

            responseStream = response.getInputStream();

            log.info("DownloadOperation", "downloadOnSuccess start downloading; content-length: " + String.valueOf(contentLength));

            byte[] bytes = new byte[bufferSize];
            OutputStream localTempStream = fileStreamFactory.openFileOutputStream(fileFactory.getFile(localPath));
            outputStream = bufferedOutputStreamFactory.create(localTempStream, bufferedInputStreamFactory.lengthOf(bytes));
            inputStream = bufferedInputStreamFactory.create(responseStream, bufferedInputStreamFactory.lengthOf(bytes));

            int numBytesRead = 0;
            // The loop ends at end of stream (-1). A return on cancellation still runs the finally
            // block, which closes the streams and leaves the file holding whatever was written so
            // far.
            do {
                numBytesRead = inputStream.read(bytes, 0, bufferedInputStreamFactory.lengthOf(bytes));
                if (numBytesRead == -1) {
                    break;
                }
                // Cancellation is checked both before and after the write, so at most one further
                // chunk is written once the flag is set.
                if (cancelled) {
                    return;
                }
                outputStream.write(bytes, 0, numBytesRead);
                bytesRead += numBytesRead;
                if (cancelled) { 
                    return;
                }
            } while (true);
        } finally {
            // Each close has its own try, so one failing close does not skip the rest. Closing the
            // buffered output stream flushes its remaining bytes to the file.
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException ioe) {
                    log.error("DownloadOperation", ioe.getMessage(), ioe);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                    log.error("DownloadOperation", ioe.getMessage(), ioe);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ioe) {
                    log.error("DownloadOperation", ioe.getMessage(), ioe);
                }
            }
            // This line is logged on every exit, including cancellation and exceptions.
            log.info("DownloadOperation", "downloadOnSuccess download finished");
        }

    }

    DownloadOperation(OSGOperationFactory factory, String contentUid, String localPath, int bufferSize, Object requestArgs, LCCCallback callback, RESTDispatcher dispatcher,
        HttpUtils httpUtils, Platform platform) {
        this.factory = factory;
        this.contentUid = contentUid;
        this.localPath = localPath;
        this.bufferSize = bufferSize;
        this.requestArgs = requestArgs;
        this.callback = callback;
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        fileStreamFactory = platform.getFileStreamFactory();
        fileFactory = platform.getFileFactory();
        bufferedOutputStreamFactory = platform.getBufferedOutputStreamFactory();
        bufferedInputStreamFactory = platform.getBufferedInputStreamFactory();
        log = platform.getLog();
        overwrite = false;
    }

    @Override
    public void run() {
        cancelled = false;
        try {
            // The check fails if the path already exists.
            if (!overwrite && fileExists(localPath)) {
                callback.onError(new IllegalStateException(localPath + " already exists"));
                return;
            }
            if (cancelled) {
                return;
            }
            // An anonymous class may only capture effectively final locals, so a one-element array
            // carries the handler's throwable back to run().
            final Throwable[] finalError = {null};
            operation = new Content(dispatcher, httpUtils, factory.getDefaultServer(), null, null, contentUid, factory.getDeviceUid()).fetchContent(
              false,
              requestArgs,
              new RESTCallback() {

                  @Override
                  public final void onError(Throwable throwable) {
                      // Request failures go through handleError, which can turn an OSG error body
                      // into an error model.
                      factory.handleError(throwable, callback);
                  }

                  @Override
                  public final void onResponse(RESTResponse r) {
                      try {
                          downloadOnSuccess(r);
                          // The data is already in the file, so the success response carries only
                          // the status and headers.
                          if (!cancelled) {
                              callback.onResponse(new LCCResponse(r.getStatusCode(), r.getHeaders(), null, null));
                          }
                      } catch (Throwable t) {
                          // reported by run() once the operation has finished
                          finalError[0] = t;                          
                      }
                  }
              },
              factory.getUserUid(),
              null,
              "*/*");
            operation.run();
            // finalError is read once operation.run() returns, so only an error recorded by then
            // is reported. It is passed on without ThrowableMapper.
            if (finalError[0] != null && !cancelled) {
                callback.onError(finalError[0]);
            }
        } catch (Throwable t) {
            // Anything else thrown while building or running the request is mapped before it is
            // reported.
            callback.onError(ThrowableMapper.map(t));
        }
    }

    /**
     * Treats the path as existing when it can be opened for reading and closed again.
     */
    private boolean fileExists(String path) {
        boolean fileExists = false;
        try {
            fileStreamFactory.openInputStream(path).close();
            fileExists = true;
        } catch (IOException ioe) {
            // the file is missing or not readable
        }
        return fileExists;
    }

}
