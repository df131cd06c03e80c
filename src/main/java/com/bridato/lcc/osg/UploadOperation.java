/*
 * Uploads a local file to an object storage service and passes the server's parsed JSON result to
 * an LCCCallback, either as one request or as a resumable session sent in chunks. In the resumable
 * path, run() first creates a session whose Location header becomes uploadUrl. If run() starts
 * with stopped already set, as it is after a failure, it instead asks the server with HEAD how
 * many bytes it already holds. uploadChunks() then PUTs successive byte ranges with Content-Range
 * and If-Match headers, and finalizeUpload() POSTs to the session's finalize URL. The fields
 * bytesUploaded, etag, uploadUrl and checksumStream carry progress between these steps and between
 * runs. Each request reports through a callback that stores any error in a one-element array; the
 * caller rethrows it after run() returns, and run()'s catch block handles it.
 */
package com.bridato.lcc.osg;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.io.BoundedInputStream;
import com.bridato.lcc.io.ChecksumInputStream;
import com.bridato.lcc.osg.user.useruid.Objects;
import com.bridato.lcc.osg.user.useruid.objects.resumable.Create;
import com.bridato.lcc.platform.FileInputStream;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.platform.Log;
import com.bridato.lcc.platform.Platform;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * The callbacks passed to the dispatcher write straight into these fields, so the upload position
 * and session state live on the instance rather than in locals and survive from one run() to the
 * next.
 */
public class UploadOperation implements LCCOperation {
    private HttpUtils httpUtils;
    private Platform platform;
    String uploadUrl;
    private RESTDispatcher dispatcher;
    private RESTOperation currentOperation;
    Log log;
    LCCCallback callback;
    private ChecksumInputStream checksumStream;
    /**
     * A positive value is the number of bytes per PUT. A negative value sends the rest of the file
     * in one PUT and also changes the Content-Range header form. Zero also sends the rest in one
     * PUT but uses the ranged header form.
     */
    private int chunkSize = -1;
    /**
     * Last ETag returned by the server. It is sent as If-Match on the next chunk and, when
     * checksums are off, on finalize.
     */
    String etag;
    /**
     * Offset of the next byte to send. It is set from the server's Content-Range end plus one, so
     * the server's view wins over the local count.
     */
    long bytesUploaded;
    long fileSize;
    private Object requestTag;
    private boolean resumable;
    private boolean checksumEnabled;
    /**
     * Once set, it stays true for every later run of this instance, so each later resumable run
     * goes through the HEAD path.
     */
    private boolean resumed;
    /**
     * Cached so a repeated finalize after a failed POST does not rehash the file.
     */
    private String finalChecksum = null;
    private String fileName;
    /**
     * Volatile because it is read between requests and may be changed from outside the thread
     * doing the upload.
     */
    private volatile boolean stopped;
    private String localFilePath;
    private OSGOperationFactory operationFactory;
    private int flags;

    UploadOperation(OSGOperationFactory operationFactory, String localFilePath, String fileName, Boolean checksumEnabled,
            int flags, int chunkSize, boolean resumable, Object requestTag, LCCCallback callback,
            RESTDispatcher dispatcher, HttpUtils httpUtils, Platform platform) {
        this.operationFactory = operationFactory;
        this.localFilePath = localFilePath;
        this.fileName = fileName;
        this.flags = flags;
        this.chunkSize = chunkSize;
        this.requestTag = requestTag;
        // A null Boolean is treated as checksums off.
        this.checksumEnabled = (checksumEnabled == null) ? false : checksumEnabled.booleanValue();
        this.callback = callback;
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.platform = platform;
        this.log = platform.getLog();
        this.resumable = resumable;
    }

    @Override
    public void run() {
        // A run that begins with stopped still set continues an earlier session instead of
        // creating a new one. The catch block below sets stopped, so a failed upload becomes
        // resumable on the next run().
        if (stopped) {
            resumed = true;
        }
        stopped = false;

        try {
            long fileLength = platform.getFileFactory().getFile(localFilePath).length();

            // A missing or empty file is rejected before any request is made.
            if (fileLength <= 0) {
                throw new IllegalArgumentException("Invalid localFilePath");
            }

            fileSize = fileLength;

            // Lets a stop that arrives while the file length is read end the run before any
            // network call.
            if (stopped) {
                return;
            }

            if (resumable) {
                if (resumed) {
                    // The anonymous callback cannot assign a local directly, so the error travels
                    // back through this array slot.
                    final Throwable[] errors = new Throwable[1];

                    // HEAD on the existing session URL reports, through Content-Range and ETag,
                    // how much of the file the server already has.
                    currentOperation = dispatcher.head(false, null, uploadUrl, null,
                            OSGOperationFactory.getObjectContentType(), operationFactory.getUserUid(), requestTag, new RESTCallback() {

                                @Override
                                public final void onError(Throwable error) {
                                    errors[0] = error;
                                }

                                @Override
                                public final void onResponse(RESTResponse restResponse) {
                                    try {
                                        // Sentinel values let the checks below tell a missing
                                        // header from a real value.
                                        bytesUploaded = -1;
                                        etag = null;
                                        KeyValuePair[] headers = restResponse.getHeaders();
                                        for (int i = 0; i < headers.length; i++) {
                                            final KeyValuePair header = headers[i];
                                            final String headerName = header.getKey();
                                            if ("ETag".equals(headerName)) {
                                                etag = header.getValue();
                                            } else if ("Content-Range".equals(headerName)) {
                                                final String value = header.getValue();
                                                // Takes the inclusive end of the range. For example,
                                                // "bytes 0-999/2500" gives "999/2500", the slash cut
                                                // leaves "999", and bytesUploaded becomes 1000.
                                                String rangeEnd = value.substring(value.indexOf("-") + 1);
                                                final int slashIndex = rangeEnd.indexOf('/');
                                                if (slashIndex >= 0) {
                                                    rangeEnd = rangeEnd.substring(0, slashIndex);
                                                }
                                                bytesUploaded = Long.parseLong(rangeEnd) + 1;
                                            }
                                        }

                                        if (bytesUploaded < 0) {
                                            throw new Exception("Missing, or invalid, Content-Range header in server response");
                                        }

                                        if (etag == null) {
                                            throw new Exception("Missing, or invalid, ETag header in server response");
                                        }

                                        // If the server already holds every byte, no chunk is
                                        // sent. checksumStream is still null here, so
                                        // finalizeUpload reads the whole file to hash it.
                                        if (bytesUploaded >= fileSize) {
                                            finalizeUpload();
                                        } else {
                                            uploadChunks();
                                        }
                                    } catch (Throwable t) {
                                        errors[0] = t;
                                    }
                                }
                            });

                    currentOperation.run();

                    // An error reported after a stop is dropped rather than thrown, so cancelling
                    // does not surface as a failure.
                    if (!stopped && (null != errors[0])) {
                        throw errors[0];
                    }
                } else {
                    // Starts a new resumable session. Its Location response header supplies the
                    // URL for every later chunk, HEAD and finalize request.
                    final Create create = new Create(dispatcher, httpUtils, operationFactory.getDefaultServer(), null,
                            null, operationFactory.getDeviceUid());

                    final Throwable[] errors = new Throwable[1];

                    currentOperation = create.execute(false, requestTag, new RESTCallback() {
                        @Override
                        public final void onResponse(RESTResponse restResponse) {
                            try {
                                KeyValuePair[] responseHeaders = restResponse.getHeaders();
                                for (int i = 0; i < responseHeaders.length; i++) {
                                    KeyValuePair header = responseHeaders[i];
                                    // Only the first Location header is used.
                                    if ("Location".equals(header.getKey())) {
                                        uploadUrl = header.getValue();
                                        break;
                                    }
                                }
                                if (null == uploadUrl) {
                                    throw new NullPointerException(
                                            "No location header in object.upload.resumable.create response");
                                }
                                uploadChunks();
                            } catch (Throwable t) {
                                errors[0] = t;
                            }
                        }

                        @Override
                        public final void onError(Throwable error) {
                            errors[0] = error;
                        }
                    }, operationFactory.getUserUid(), OSGOperationFactory.getObjectContentType());

                    currentOperation.run();

                    if (!stopped && (null != errors[0])) {
                        throw errors[0];
                    }
                }
            } else {
                // The non-resumable path hands the whole file to one request as a single stream.
                final FileInputStream rcs = platform.getFileStreamFactory().openInputStream(localFilePath);

                final Objects objects = new Objects(dispatcher, httpUtils, operationFactory.getDefaultServer(), null,
                        null, operationFactory.getDeviceUid());

                final Throwable[] errors = new Throwable[1];

                // The length is passed as an int, or -1 when the file is larger than
                // Integer.MAX_VALUE, and also as a decimal string. finalChecksum is only assigned
                // in finalizeUpload, which is not reached in this path.
                currentOperation = objects.execute(false, requestTag, new RESTCallback() {

                    @Override
                    public final void onResponse(final RESTResponse restResponse) {
                        try {
                            InputStream in = null;
                            try {
                                in = restResponse.getInputStream();
                                // The body is read in full, parsed as JSON and converted before
                                // the callback sees it, so a malformed body becomes an error
                                // instead of a response.
                                JSONObject json = new JSONObject(OSGJSONConvertor.readString(in));

                                final RESTResponse response = new RESTResponse(restResponse.getStatus(),
                                        restResponse.getHeaders(), OSGJSONConvertor.fromJSON(json));
                                callback.onResponse(new LCCResponse(response));
                            } finally {
                                if (null != in) {
                                    try {
                                        in.close();
                                    } catch (IOException e) {
                                        log.error("UploadOperation", e.getMessage(), e);
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            errors[0] = t;
                        }
                    }

                    @Override
                    public final void onError(Throwable error) {
                        errors[0] = error;
                    }
                }, operationFactory.getUserUid(), rcs, fileSize > Integer.MAX_VALUE ? -1 : (int) fileSize, fileName, Long.toString(fileSize), (finalChecksum == null) ? null : finalChecksum,
                        OSGOperationFactory.getObjectContentType());

                currentOperation.run();

                if (!stopped && (null != errors[0])) {
                    throw errors[0];
                }
            }
        } catch (final Throwable t) {
            log.error("UploadOperation", t.getMessage(), t);
            // Marks the run as stopped so a later run() takes the resume path and so errors raised
            // during the cancel below are not rethrown.
            stopped = true;

            // Cancels whichever request was last in flight, which may be a HEAD, PUT, DELETE or
            // POST.
            if (null != currentOperation) {
                currentOperation.cancel();
                currentOperation = null;
            }

            // Closing and clearing the stream makes the next uploadChunks() reopen the file and
            // skip to the server's offset.
            if (null != checksumStream) {
                try {
                    checksumStream.close();
                } catch (IOException e) {
                    log.error("UploadOperation", e.getMessage(), e);
                }
                checksumStream = null;
            }

            // The factory decides how the failure reaches the callback; run() itself never
            // rethrows.
            operationFactory.handleError(t, callback);
        }
    }

    /**
     * Sends ranged PUTs until bytesUploaded reaches fileSize, then finalizes. It returns without
     * finalizing if a stop is seen after any chunk.
     */
    final void uploadChunks() throws Throwable {
        do {
            final Throwable[] errors = new Throwable[1];

            // The stream is null on the first chunk and whenever the server reported a different
            // offset, so the file is reopened and positioned at bytesUploaded.
            if (checksumStream == null) {
                checksumStream = new ChecksumInputStream(platform.getFileStreamFactory().openInputStream(localFilePath), platform,
                        "SHA-256");
                long skipped = 0;
                // skip() may move fewer bytes than asked, so it is repeated. A result of zero or
                // less ends the loop so a short file cannot spin forever.
                while (skipped < bytesUploaded) {
                    final long nskipped = checksumStream.skip(bytesUploaded - skipped);

                    if (nskipped <= 0) {
                        break;
                    }
                    skipped += nskipped;
                }
            }

            // If-Match is only added once an ETag is known.
            final KeyValuePair[] headers = new KeyValuePair[etag != null ? 2 : 1];

            final long newBytesUploaded;
            // Example: bytesUploaded 2000, chunkSize 1000, fileSize 2500 gives newBytesUploaded
            // 2500, capped at the file end rather than 3000.
            if (chunkSize > 0) {
                newBytesUploaded = Math.min(bytesUploaded + chunkSize, fileSize);
            } else {
                newBytesUploaded = fileSize;
            }
            // With a negative chunkSize, the header runs to fileSize. Otherwise it runs to the
            // computed chunk end, so with the example above it is "2000-2500/2500".
            if (chunkSize < 0) {
                headers[0] = new KeyValuePair("Content-Range", bytesUploaded + "-" + fileSize + "/" + fileSize);
            } else {
                headers[0] = new KeyValuePair("Content-Range", bytesUploaded + "-" + newBytesUploaded + "/" + fileSize);
            }
            if (etag != null) {
                headers[1] =
                        new KeyValuePair("If-Match", etag);
            }

            // Chunk length as an int, or -1 when it cannot fit in one.
            final int maxSize = newBytesUploaded - bytesUploaded > Integer.MAX_VALUE ? -1 : (int) (newBytesUploaded - bytesUploaded);

            // Copied to a local so the callback can capture it.
            long end = newBytesUploaded;

            // Each chunk reads from the same checksumStream, so the running SHA-256 covers every
            // byte sent so far across chunks.
            final BoundedInputStream chunkStream = new BoundedInputStream(checksumStream, chunkSize);

            currentOperation = dispatcher.putStream(false, chunkStream, maxSize, fileName, null, uploadUrl, headers,
                    OSGOperationFactory.getObjectContentType(), operationFactory.getUserUid(), requestTag,
                    new RESTCallback() {
                        @Override
                        public final void onResponse(final RESTResponse restResponse) {
                            try {
                                // Assumes the whole chunk was accepted, then corrects the value
                                // from the server's Content-Range below.
                                bytesUploaded = end;
                                KeyValuePair[] headers = restResponse.getHeaders();
                                // Holds the planned end so the checksum check can tell whether the
                                // server agreed with it.
                                long oldBytesUploaded = bytesUploaded;
                                etag = null;
                                for (int i = 0; i < headers.length; i++) {
                                    KeyValuePair header = headers[i];
                                    if ("ETag".equals(header.getKey())) {
                                        etag = header.getValue();
                                    } else if ("Content-Range".equals(header.getKey())) {
                                        final String value = header.getValue();
                                        final int rangeStart = value.indexOf('-');
                                        String rangeEnd = value.substring(rangeStart + 1);
                                        final int slashIndex = rangeEnd.indexOf('/');
                                        if (slashIndex >= 0) {
                                            rangeEnd = rangeEnd.substring(0, slashIndex);
                                        }
                                        // Same inclusive-end parsing as the HEAD response. If the
                                        // server kept a different amount, the local stream no
                                        // longer matches the server's offset and the stream is
                                        // reopened on the next pass.
                                        long newBytesUploaded = Long.parseLong(rangeEnd) + 1;
                                        // The server kept a different amount than was sent; reopen the file at the new offset.
                                        if (newBytesUploaded != bytesUploaded) {
                                            bytesUploaded = newBytesUploaded;
                                            checksumStream.close();
                                            checksumStream = null;
                                        }
                                    } else if ("Location".equals(header.getKey())) {
                                        // The server may move the session, and later chunks and
                                        // finalize follow the new URL.
                                        uploadUrl = header.getValue();
                                    }
                                }
                                // Every accepted chunk must carry a new ETag, because the next PUT
                                // sends it as If-Match.
                                if (etag == null) {
                                    throw new Exception("Missing, or invalid, ETag header in server response");
                                }

                                // A partial hash is only compared when the bytes read locally
                                // match what the server holds and the file is not yet complete.
                                // The full-file hash is handled by finalizeUpload.
                                if (checksumEnabled && bytesUploaded != fileSize && checksumStream != null
                                        && bytesUploaded == oldBytesUploaded) {
                                    String checksum = checksumStream.getPartialChecksum();
                                    // On a checksum mismatch the partial upload is deleted before failing.
                                    if (checksum != null && !("SHA256-" + checksum).equalsIgnoreCase(etag)) {
                                        final Throwable[] cleanupErrors = new Throwable[1];
                                        // Deletes the session so a corrupt partial upload is not
                                        // left on the server.
                                        currentOperation = dispatcher.delete(false, null, uploadUrl, null,
                                                OSGOperationFactory.getObjectContentType(), operationFactory.getUserUid(), requestTag, new RESTCallback() {
                                                    @Override
                                                    public final void onResponse(RESTResponse response) {
                                                    }

                                                    @Override
                                                    public final void onError(Throwable error) {
                                                        cleanupErrors[0] = error;
                                                    }
                                                });
                                        currentOperation.run();
                                        // A delete failure replaces the checksum error unless the
                                        // operation was stopped.
                                        if (!stopped && null != cleanupErrors[0]) {
                                            throw cleanupErrors[0];
                                        }
                                        throw new Exception(
                                                "Calculated checksum does not match value returned from server");
                                    }
                                }
                            } catch (Throwable t) {
                                errors[0] = t;
                            }
                        }

                        @Override
                        public final void onError(Throwable error) {
                            errors[0] = error;
                        }
                    });

            currentOperation.run();

            // A stop ends the loop quietly, leaving bytesUploaded and uploadUrl for a later
            // resume.
            if (stopped) {
                return;
            } else if (null != errors[0]) {
                throw errors[0];
            }
        } while (bytesUploaded < fileSize);
        // Reached only once the server reports all bytes received.
        finalizeUpload();
    }

    /**
     * Completes the resumable session by POSTing to uploadUrl + "/finalize" and passes the parsed
     * JSON result to the callback.
     */
    final void finalizeUpload() throws Throwable {
        // Skipped when a previous finalize attempt already computed the hash.
        if (checksumEnabled &&
                finalChecksum == null) {
            // The stream is null if chunking never ran or was reset after an offset change. The
            // whole file is then read to end of file so the hash covers every byte.
            if (checksumStream == null) {
                checksumStream = new ChecksumInputStream(platform.getFileStreamFactory().openInputStream(localFilePath), platform,
                        "SHA-256");
                final byte[] buffer = new byte[8192];
                while (checksumStream.read(buffer) != -1) {
                }
            }
            finalChecksum = "SHA256-" + checksumStream.getChecksum();
        }

        // The stream is closed here because no further chunk reads follow a finalize.
        if (checksumStream != null) {
            checksumStream.close();
            checksumStream = null;
        }

        final Throwable[] errors = new Throwable[1];

        KeyValuePair[] finalizeHeaders = new KeyValuePair[1];

        // With checksums on, the request is conditioned on the full-file hash. Otherwise it is
        // conditioned on the ETag of the last chunk or HEAD.
        if (checksumEnabled) {
            finalizeHeaders[0] = new KeyValuePair("If-Match", finalChecksum);
        } else {
            finalizeHeaders[0] = new KeyValuePair("If-Match", etag);
        }
        currentOperation = dispatcher.post(false, null, uploadUrl + "/finalize", finalizeHeaders,
                OSGOperationFactory.getObjectContentType(), operationFactory.getUserUid(), requestTag, new RESTCallback() {

                    @Override
                    public final void onResponse(final RESTResponse restResponse) {
                        try {
                            InputStream in = null;
                            try {
                                in = restResponse.getInputStream();
                                JSONObject json = new JSONObject(OSGJSONConvertor.readString(in));
                                final RESTResponse response = new RESTResponse(restResponse.getStatus(),
                                        restResponse.getHeaders(), OSGJSONConvertor.fromJSON(json));
                                // The callback receives the response only after the JSON is
                                // parsed, so a parse failure goes to the error path instead.
                                callback.onResponse(new LCCResponse(response));
                            } finally {
                                if (null != in) {
                                    try {
                                        in.close();
                                    } catch (IOException e) {
                                        log.error("UploadOperation", e.getMessage(), e);
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            errors[0] = t;
                        }
                    }

                    @Override
                    public final void onError(Throwable error) {
                        errors[0] = error;
                    }

                });

        currentOperation.run();

        // As with the other requests, an error reported after a stop is not rethrown.
        if (!stopped && (null != errors[0])) {
            throw errors[0];
        }
    }
}
