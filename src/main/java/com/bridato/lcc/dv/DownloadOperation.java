/*
 * Downloads one item into a local file through a REST content request and reports the outcome
 * through the LCC callback, checking an optional SHA-256 at the end. run() works out where to
 * start, builds a Range header from the bytes already held, and picks one of two Content request
 * types depending on whether a content id is set. The REST callback built by createCallback
 * appends the response body to the file, updates bytesDownloaded and may learn totalSize from
 * Content-Range. Errors from that callback reach run() through a one-element array, which is read
 * right after operation.run() returns. The cancelled flag is read by both run() and the streaming
 * loop.
 */
package com.bridato.lcc.dv;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.dv.user.useruid.repository.repository.snapshot.snapshotuid.Content;
import com.bridato.lcc.platform.FileInputStream;
import com.bridato.lcc.platform.FileOutputStream;
import com.bridato.lcc.platform.FileStreamFactory;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.platform.Log;
import com.bridato.lcc.platform.Platform;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import java.io.IOException;
import java.io.InputStream;

public class DownloadOperation implements LCCOperation {
    // Fields
    private String contentId;
    private String filePath;
    private String checksumSource;
    private String parentId;
    private long totalSize;
    private String expectedChecksum;
    /**
     * Starts at 0 and is kept across run() calls, so a non-zero value means an earlier run of this
     * same object already wrote data and a resume is allowed.
     */
    private long bytesDownloaded;
    private DVOperationFactory factory;
    private LCCCallback callback;
    private RESTOperation operation;
    private RESTDispatcher dispatcher;
    private HttpUtils httpUtils;
    private FileStreamFactory streamFactory;
    private String url;
    private String etag;
    private Object context;
    private int bufferSize;
    private volatile boolean cancelled;
    private Log log;
    private Platform platform;

    // CONSTRUCTORS
    public DownloadOperation(DVOperationFactory aFactory,
            FileStreamFactory anStreamFactoryImpl,
            RESTDispatcher aDispatcher, HttpUtils anHttpUtils,
            String aFetcId, String aFilePath, String aChecksumSource,
            String anUrl, String anEtag, String totalLength,
            Object anContext, LCCCallback aCallback, int aBufferSize,
            String aParentId, String anExpectedChecksum, Log aLog,
            Platform aPlatform) {
        factory = aFactory;
        streamFactory = anStreamFactoryImpl;
        dispatcher = aDispatcher;
        httpUtils = anHttpUtils;
        contentId = aFetcId;
        filePath = aFilePath;
        checksumSource = aChecksumSource;
        url = anUrl;
        this.etag = anEtag;
        // A null length gives -1 (unknown). A value outside long range makes parseLong throw here,
        // in the constructor.
        if(totalLength != null) {
            totalSize = Long.parseLong(totalLength);
        } else totalSize = -1;
        context = anContext;
        callback = aCallback;
        bufferSize = aBufferSize;
        parentId = aParentId;
        expectedChecksum = anExpectedChecksum;
        log = aLog;
        platform = aPlatform;
    }

    // Public methods
    @Override
    public void run() {
        // Each run starts uncancelled, so a cancel from an earlier run does not carry over.
        cancelled = false;
        try {
            if (fileExists(filePath)) {
                // An existing file is only resumed when this object wrote into it before; a file
                // found before any bytes were downloaded is reported as an error and left
                // untouched.
                if (bytesDownloaded == 0) {
                    callback.onError(new IllegalStateException(filePath + " already exists"));
                    return;
                }
                // The resume point is taken from the file's real length rather than the field, so
                // it matches what reached disk. Example: an earlier run wrote 4096 bytes and then
                // failed, so the recount gives 4096 and the request asks for "bytes=4096-".
                bytesDownloaded = countExistingBytes();
            }
            if (!cancelled) {
                // With a known size and enough bytes on disk, no request is sent and only the
                // checksum is checked. Example: totalSize 1000 and 1000 bytes on disk goes
                // straight to verification. An unknown size (-1) always sends a request.
                if (totalSize != -1 && this.bytesDownloaded >= this.totalSize) {
                    if (verifyChecksum()) {
                        callback.onResponse(new LCCResponse(200,
                                new KeyValuePair[0],
                                null, null));
                    } else {
                        callback.onError(
                                new RuntimeException(
                                        "Downloaded file's checksum was incorrect"));
                    }
                } else if (!cancelled) {
                    // An open-ended range asks for everything from the current offset on; a first
                    // run sends "bytes=0-".
                    String range = "bytes=" + bytesDownloaded + "-";
                    // The anonymous callback cannot assign to a local variable, so it writes any
                    // error into this shared slot for run() to read afterwards.
                    final Throwable[] es = new Throwable[1];
                    es[0] = null;
                    // A content id selects the snapshot Content request. Otherwise the file
                    // Content request is used, which also passes checksumSource and etag.
                    if (contentId != null) {
                        operation = (new Content(dispatcher,
                                httpUtils,
                                factory.getDefaultServer(),
                                null,
                                null,
                                contentId,
                                parentId,
                                factory.getClientId())).get(false, 
                                context, 
                                createCallback(es), 
                                factory.getAuthToken(), 
                                range,
                                url,
                                null,
                                "*/*");
                    } else {
                        operation = (new com.bridato.lcc.dv.user.useruid.repository.repository.file.Content(
                                dispatcher,
                                httpUtils,
                                factory.getDefaultServer(),
                                null,
                                null,
                                parentId,
                                factory.getClientId())).get(false, 
                                context, 
                                createCallback(es), 
                                factory.getAuthToken(),
                                range,
                                url,
                                checksumSource,
                                etag,
                                null,
                                "*/*");
                    }
                    operation.run();
                    // After a cancel, neither success nor error is reported to the callback.
                    if (!cancelled) {
                        if (es[0] != null) {
                            callback.onError(es[0]);
                        } else {
                            // An error stored by the REST callback takes precedence, so the
                            // checksum is only computed when streaming finished without one.
                            if (verifyChecksum()) {
                                callback.onResponse(new LCCResponse(200,
                                        new KeyValuePair[0],
                                        null,
                                        null));
                            } else {
                                callback.onError(
                                        new RuntimeException(
                                        "Downloaded file's checksum was incorrect"));
                            }
                            
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Catches IOExceptions from counting or hashing the file and any runtime failure, and
            // passes them through ThrowableMapper before reporting.
            this.callback.onError(ThrowableMapper.map(e));
        }
    }


    /**
     * Passes when no checksum is expected. Otherwise it hashes the whole file at getFilePath() and
     * compares the hex string with equals, which is case-sensitive.
     */
    private boolean verifyChecksum() throws IOException {
        if (expectedChecksum != null) {
            String observedChecksum = DVOperationFactory.sha256Hex(platform, getFilePath());
            if (!expectedChecksum.equals(observedChecksum)) {
                return false;
            }
        }
        return true;
    }

    // Private methods
    private RESTCallback createCallback(final Throwable[] errors) {
        RESTCallback cb = new RESTCallback() {
            @Override
            public final void onError(Throwable error) {
                errors[0] = error;
            }
            @Override
            public final void onResponse(RESTResponse response) {

                FileOutputStream bos = null;
                try {
                    // Only an unknown size is filled in from the response. Example: "bytes
                    // 0-499/1234" gives 1234. A non-numeric part after "/" such as "*" is ignored,
                    // and the size stays -1.
                    if (totalSize == -1) {
                        // Total size comes after the "/" of the Content-Range header
                        KeyValuePair[] heads = response.getHeaders();
                        String responseSize = null;
                        for(int i = 0; i < heads.length; i++) {
                            KeyValuePair head = heads[i];
                            if (head.getKey().equalsIgnoreCase(
                                    "Content-Range")) {
                                responseSize = head.getValue();
                                break;
                            }
                        }
                        if(responseSize != null && 
                                responseSize.indexOf("/") != -1) {
                            String totalSizeStr = responseSize.substring(
                                    responseSize.indexOf("/")+1);
                            try {
                                totalSize = Long.parseLong(totalSizeStr);
                            } catch (NumberFormatException e) {}
                        }
                    }

                    // Append mode keeps the bytes from earlier runs, so the ranged body continues
                    // the file rather than replacing it.
                    bos = streamFactory.openOutputStream(getFilePath(), true);
                    InputStream bis = response.getInputStream();
                    byte[] buffer = new byte[bufferSize];
                    int read;
                    while ((read = bis.read(buffer)) != -1) {
                        // A cancel stops mid-stream without recording an error; the finally block
                        // still closes the file, and any chunks already written stay on disk.
                        if (cancelled) 
                            return;
                        bos.write(buffer, 0, read);
                        // Flushing each chunk before counting it keeps the file at least as long
                        // as bytesDownloaded, which the next run's recount relies on.
                        bos.flush();
                        bytesDownloaded += read;
                    }
                } catch (Throwable e) {
                    log.error("DownloadOperation", e.getMessage(), e);
                    // The failure is logged and then stored for run(), which reports it instead of
                    // checking the checksum.
                    errors[0] = e;
                } finally {
                    try {
                        if (bos != null) {
                            bos.close();
                        }
                    } catch (IOException e) {
                        log.error("DownloadOperation", e.getMessage(), e);
                    }
                }
            }
        };
        return cb;
    }
    
    /**
     * Existence is tested by opening the path for reading, so any IOException, including one for
     * an unreadable file, counts as absent.
     */
    private boolean fileExists(String path) {
        boolean result = false;
        try {
            FileInputStream in = streamFactory.openInputStream(path);
            in.close();
            result = true;
        } catch (IOException e) {
            // result is already false
        }
        return result;
    }
    
    /**
     * Counts by reading the whole file in bufferSize chunks through the platform's stream factory
     * rather than the injected streamFactory. The cost grows with file size.
     */
    private long countExistingBytes() throws IOException {
        long result = 0;
        byte[] buffer = new byte[bufferSize];
        int read;
        FileInputStream fis = null;
        try {
            fis = this.platform.getFileStreamFactory().openInputStream(filePath);
            result = 0;
            while ((read = fis.read(buffer)) >= 0) {
                result += read;
            }
        } catch (IOException e) {
            // A read failure is printed and rethrown, so no partial count is returned.
            e.printStackTrace();
            throw e;
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
        return result;
    }
    
    // Accessor methods
    public final String getFilePath() {
        return filePath;
    }

}
