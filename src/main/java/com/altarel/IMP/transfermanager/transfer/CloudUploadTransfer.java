/*
 * Uploads one media file to a cloud service in chunks, as a state machine held in substate. The
 * steps are an init request with JSON metadata (1), file chunks posted at the offset the server
 * confirms (3, or 9 after a throttle wait), status polls (8), an optional preview image (2) and a
 * JSON commit (6). Each request is enqueued as sessionRequest with this object as its transfer,
 * and its result comes back to onComplete or onError. Those two methods choose the next request
 * from substate, or hand the result to an observer when one is set. uploadOffset, uploadAttempts,
 * chunkIndex, throttleRetries and trackingInfo hold the resume position, the retry budgets and the
 * last response code between callbacks. After a good commit, the server's media id becomes a
 * library item.
 */
package com.altarel.IMP.transfermanager.transfer;

import android.util.Base64;

import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.MediaIdHelper;
import com.altarel.IMP.device.cloud.HttpClientBase;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.transfermanager.DataUpload;
import com.altarel.IMP.transfermanager.FileChunkUpload;
import com.altarel.IMP.transfermanager.MemoryUpload;
import com.altarel.IMP.transfermanager.ServerResponse;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.transfermanager.TransferTask2;
import com.altarel.util.IMPUtil;
import com.altarel.util.NetworkMonitor2;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the cloud request sequence and its error handling to UploadTransfer; fields such as
 * uploadOffset, sessionRequest, metadata and flags are not declared here and come from the
 * superclass.
 */
public class CloudUploadTransfer extends UploadTransfer {
    
    /**
     * Counts down on each 429 during chunk upload and is reset to 0 whenever the server confirms a
     * new offset; the fixed 5000 ms wait is chosen only while it is positive.
     */
    private int throttleRetries;
    /**
     * Item being replaced; its persistent id is sent as overwrite_id only when flag bit 0x80 is
     * set, and it stays null for the two shorter constructors.
     */
    protected MediaItem overwriteItem;

    /**
     * Used when the upload replaces sourceItem; initDefaults reads mediaItem, so it runs only
     * after super has been given the item.
     */
    public CloudUploadTransfer(Device device, MediaItem item, MediaItem sourceItem) {
        super(device, item);
        
        initDefaults();
        
        overwriteItem = sourceItem;
    }
    
    public CloudUploadTransfer(Device device, MediaItem item) {
        super(device, item);

        initDefaults();
    }
    

    /**
     * Takes no device and assigns mediaItem itself, before initDefaults, because initDefaults
     * reads the item's media type.
     */
    public CloudUploadTransfer(MediaItem item) {
        mediaItem = item;

        initDefaults();
    }
    
    
    /**
     * Puts the transfer at its first step: substate 1 is the init stage, reasonLabels gets the
     * eight slots that onUrlEvent fills, and chunkIndex starts at 2 as the retry budget counted
     * down by the preview and 404 paths in onError.
     */
    protected void initDefaults() {
        priority = 2;
        substate = 1;
        reasonLabels = new String[8];

        chunkIndex = 2;
        setMediaType(mediaItem.getMediaType());
    }
    
    /**
     * Resumes from the last stage reached. From preview (2) it goes straight to commit, from chunk
     * or status (3, 8) it sends the chunk at the stored uploadOffset, and from commit (6) it
     * parses the commit result and creates the library item; substates 1, 9 and any other value do
     * nothing here.
     */
    @Override
    public void restart() {
        TagLogger.debug("RP-Transfer", "CloudUpload resumed");
        
        super.restart();
        
        switch (substate) {
        case 2:
            // preview image
            commitUpload();
            break;
            
        case 3:
            // chunk
            if (uploadNextChunk() <= 0) {
                // uploadNextChunk sends nothing and returns 0 or less once no bytes remain, which
                // ends the chunk phase; chunkIndex is refilled to 2 because prepare's preview
                // retries in onError count it down.
                chunkIndex = 2;
                
                // start sending the preview if we've got one
                // otherwise skip straight to commit
                if (!prepare()) {
                    commitUpload();
                }
            }
            break;
            
        case 6:
            // commit
            parseJsonResponse();
            beginUpload();
            break;
            
        case 8:
            // status
            if (uploadNextChunk() <= 0) {
                chunkIndex = 2;
                
                // start sending the preview if we've got one
                // otherwise skip straight to commit
                if (!prepare()) {
                    commitUpload();
                }
            }
            break;
               
        default:
            break;
        }
    }
    
    /**
     * Runs when the current request succeeds. The response code goes into trackingInfo first, so a
     * later error's retry-once check compares against the last good code. With an observer
     * attached, the observer alone handles the step; otherwise a cancelled or completed task, or a
     * finished transfer, is ignored and substate picks the next request.
     */
    @Override
    public void onComplete(TransferTask2 task) {
        trackingInfo = task.getResponseCode();
        
        if (observer != null) {
            observer.onStatusChanged(this, substate);
        }
        else {
            if (task.isCancelled() || task.isCompleted() || isFinished()) {
                return;
            }
            
            switch (substate) {
            // Init succeeded: the reply is parsed and the local clock is synced to the server's
            // date before startUpload opens the file; while paused, no further request is sent.
            case 1:
               // init
                parseInitResponse();
                HttpClientBase.syncClockFromDate(task.getServerDate());
                
                if (!isPaused()) {
                    startUpload();
                }
                return;
                
            case 2:
                // preview image
                if (!isPaused()) {
                    commitUpload();
                }
                return;

            case 3:
                // chunk
            case 9:
                // Substate 9 is handled like a chunk reply after the waiting state is left and
                // progressTracker is reset.
                if (substate == 9) {
                    leaveWaiting();

                    progressTracker.reset();
                }
                
                if (!isPaused()) {
                    // The reply is read from sessionRequest, the request enqueued last, not from
                    // task; an offset in it is the server's confirmed byte position for the next
                    // chunk.
                    ServerResponse resp = new ServerResponse(sessionRequest.getContentType());

                    if (resp.hasOffset()) {                    
                        // progress
                        uploadOffset = resp.getOffset();
                        // Confirmed progress refills the status-poll budget to 2 and clears
                        // throttleRetries; durationMs is set to the offset, as in startUpload.
                        uploadAttempts = 2;
                        throttleRetries = 0;
                        durationMs = uploadOffset;
                        
                        if (uploadNextChunk() <= 0) {
                            chunkIndex = 2;
                            
                            // start sending the preview if we've got one
                            // otherwise skip straight to commit
                            if (!prepare()) {
                                commitUpload();
                            }
                        }
                    }
                    else if (uploadAttempts-- > 0) {
                        // Reached while uploadAttempts, decremented on every check, was still
                        // positive: from 2 the checks see 2 and 1 and poll again 250 ms later, and
                        // the third sees 0 and falls through to failWithReason(3).
                        try {
                            Thread.sleep(250);
                        }
                        catch (InterruptedException e) {
                            // ignore
                        }
                        
                        if (!isFinished() && !isPaused()) {
                            requestUploadStatus();
                        }
                    }
                    else {
                        failWithReason(3);
                    }
                }
                return;
                
            case 6:
                // commit
                if (!isPaused()) {
                    parseJsonResponse();
                    HttpClientBase.syncClockFromDate(task.getServerDate());
                    
                    beginUpload();
                }
                return;
                
            case 8:
                // status
                {
                    // Status reply: the offset it carries becomes the resume point, and the poll's
                    // elapsed time decides whether to pause before the next chunk.
                    long elapsed = task.getElapsedTime();
                    ServerResponse resp = new ServerResponse(task.getContentType());
    
                    if (resp.hasOffset()) {
                        // progress
                        uploadOffset = resp.getOffset();
                        statusRequest = null;
                        TagLogger.debug("RP-Transfer", "synchronized offset = " + uploadOffset);
                        HttpClientBase.syncClockFromDate(task.getServerDate());
    
                        uploadAttempts = 2;
                        durationMs = uploadOffset;
                        // A reply faster than 250 ms is followed by a fixed 250 ms sleep, not a
                        // top-up; for example, a 40 ms reply waits a further 250 ms, while slower
                        // replies go on at once.
                        if (elapsed < 250) {
                            try {
                                Thread.sleep(250);
                            } catch (InterruptedException e) {
                                // ignore
                            }
                        }
                        
                        if (!isPaused() && !isFinished()) {
                            if (uploadNextChunk() <= 0) {
                                chunkIndex = 2;
                                
                                if (!prepare()) {
                                    commitUpload();
                                }
                            }
                        }
                    }
                    else {
                        // Draws on the same uploadAttempts budget as the chunk path in case 3, so
                        // polls from both paths share it until an offset arrives and refills it.
                        if (uploadAttempts-- > 0) {
                            try {
                                Thread.sleep(250);
                            } catch (InterruptedException e) {
                                // ignore
                            }
                            
                            if (!isPaused() && !isFinished()) {
                                requestUploadStatus();
                            }
                            return;
                        }
    
                        failWithReason(3);
                    }
                }
                return;
                
            default:
                break;
            }
        }
    }
    
    /**
     * Handles a failed request. With an observer attached, the failure and response code are
     * passed on; otherwise nothing happens while paused or finished. An exception is handled
     * first: an IOException waits 1 s, and any other exception fails with reason 5. Without one,
     * the HTTP code and substate decide between retrying and failing.
     */
    @Override
    public void onError(TransferTask2 task, Exception e) {
        int responseCode;

        TagLogger.error("RP-Transfer", "CloudUploadTransfer error: ", e);
        
        if (observer != null) {
            trackingInfo = task.getResponseCode();
            observer.onFailure(this, e, task);
        }
        else {
            if (!isPaused() && !isFinished()) {
                if (e != null) {
                    TagLogger.error("RP-Transfer", "CloudUploadTransfer error: " + e);
                    
                    if (e instanceof IOException) {
                        try {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException ee) {
                            // ignore;
                        }

                        if (isFinished() || isPaused()) {
                            return;
                        }

                        if (NetworkMonitor2.getInstance().isConnected()) {
                            // With a network connection, the same task is sent again unchanged;
                            // without one, requestUploadStatus is called instead. Either way the
                            // IOException path ends here.
                            task.restart();
                        }
                        else {
                            requestUploadStatus();
                        }

                        return;
                    }
                    
                    failWithReason(5);
                }

                if (!isFinished() && !isPaused()) {
                    responseCode = task.getResponseCode();
                    
                    ServerResponse resp = new ServerResponse(task.getContentType());
                    boolean doRetry = true;
                    
                    // A 404 is retried after the task's timeout. The budget is chunkIndex, counted
                    // down only when the body parses as valid: from 2, the first two valid 404s
                    // retry (seeing 2, then 1) and the third sees 0, fails with reason 5 and
                    // leaves -1. An invalid body never touches the counter and is retried.
                    if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        if (resp.isValid() && (chunkIndex-- <= 0)) {
                            doRetry = false;
                        }
                        
                        if (doRetry) {
                            try {
                                Thread.sleep(task.getTimeoutMs());
                            }
                            catch (InterruptedException ee) {
                                // ignore
                            }
                            
                            if (!isFinished() && !isPaused()) {
                               task.restart();
                            }
                        }
                        else {
                            trackingInfo = responseCode;
                            failWithReason(5);
                        }
                    }
                    else {
                        switch (substate) {
                        case 1:
                            // stopped while setting up
                            trackingInfo = responseCode;
                            // A 429 during init waits the task's timeout and sends the init
                            // request again through uploadChunk; any other init error fails with
                            // reason 8.
                            if (responseCode == 429) { // too many requests
                                try {
                                    Thread.sleep(task.getTimeoutMs());
                                } catch (InterruptedException ee) {
                                    // ignore
                                }
    
                                uploadChunk();
                            }
                            else {
                                failWithReason(8);
                            }
                            break;
                            
                        case 2:
                            // stopped while sending preview image
                            if (chunkIndex > 0) {
                                chunkIndex--;
                                
                                // retry
                                try {
                                    Thread.sleep(5000);
                                }
                                catch (InterruptedException ee) {
                                    // ignore;
                                }
    
                                if (!isFinished() && !isPaused()) {
                                    // retry
                                    prepare();
                                }
                            }
                            else {
                                TagLogger.error("RP-Transfer", "Retry count exceeded on image upload");
                                commitUpload();
                            }
                            
                            break;
                            
                        case 3:
                            // stopped while uploading chunk
                        case 9:
                            // Throttled chunk: the transfer is marked waiting for the sleep and
                            // leaves that state before the same task is resent. throttleRetries
                            // starts at 0, so the first wait uses the task's timeout and leaves
                            // the count at -1.
                            if (responseCode == 429) { // too many requests
                                try {
                                    long sleepTime = throttleRetries > 0 ? 5000 : task.getTimeoutMs();
    
                                    throttleRetries--;
                                    enterWaiting(1);
                                    
                                    Thread.sleep(sleepTime);
                                } catch (InterruptedException ee) {
                                    // ignore
                                }
                                
                                leaveWaiting();
                                
                                if (!isFinished() && !isPaused()) {
                                    task.restart();
                                }
                            }
                            else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                                // A 400 may carry the server's offset; if it does, the next chunk
                                // starts there, otherwise at the current uploadOffset, and
                                // uploadNextChunk builds a new request instead of restarting the
                                // old one.
                                if (resp.hasOffset()) {
                                    uploadOffset = resp.getOffset();
                                }
    
                                try {
                                    Thread.sleep(task.getTimeoutMs());
                                }
                                catch (InterruptedException ee) {
                                    // ignore
                                }
                                
                                if (!isFinished() && !isPaused()) {
                                    durationMs = uploadOffset;
                                    uploadNextChunk();
                                }
                            }
                            else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {    // server error
                                trackingInfo = responseCode;
                                failWithReason(8);
                            }
                            else if (responseCode == 406) {    // unsupported
                                trackingInfo = responseCode;
                                showUnsupportedMediaDialog();
                            }
                            else if (responseCode == 470) {
                                trackingInfo = responseCode;
                                failWithReason(7);
                            }
                            else if (responseCode != trackingInfo) {
                                // retry once
                                trackingInfo = responseCode;
                                
                                // Any other code that differs from trackingInfo is retried once
                                // after the timeout. The code is stored, so the same code on the
                                // next attempt fails with reason 3, while a success in between
                                // overwrites trackingInfo and allows another retry.
                                try {
                                    Thread.sleep(task.getTimeoutMs());
                                }
                                catch (InterruptedException ee) {
                                    // ignore
                                }
                                
                                if (!isFinished() && !isPaused()) {
                                    TagLogger.debug("RP-Transfer", "Got a " + responseCode + ", retrying.");
                                    task.restart();
                                }
                            }
                            else {
                                failWithReason(3);
                            }
                            break;
                              
                        case 6:
                            // stopped during commit
                            if (responseCode == HttpURLConnection.HTTP_UNSUPPORTED_TYPE || responseCode == 470 || responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {    // unsupported
                                // At commit, 415, 470 and 400 all fail with reason 7; a 400 here
                                // is final, whereas during chunks it leads to a resend.
                                trackingInfo = responseCode;
                                failWithReason(7);
                            }
                            else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {    // server error
                                trackingInfo = responseCode;
                                failWithReason(8);
                            }
                            else if (responseCode == 406) {    // unsupported
                                // At commit a 406 is judged by its body: a size error shows the
                                // unsupported-media dialog without failing here, and any other 406
                                // fails with reason 7.
                                if (resp.isSizeError()) {
                                    showUnsupportedMediaDialog();
                                }
                                else {
                                    trackingInfo = responseCode;
                                    failWithReason(7);
                                }
                            }
                            else if (responseCode != trackingInfo) {
                                // retry once
                                trackingInfo = responseCode;
                                
                                try {
                                    Thread.sleep(task.getTimeoutMs());
                                }
                                catch (InterruptedException ee) {
                                    // ignore
                                }

                                if (!isFinished() && !isPaused()) {
                                    TagLogger.debug("RP-Transfer", "Got a " + responseCode + ", retrying.");
                                    task.restart();
                                }
                            }
                            else {
                                failWithReason(3);
                            }
                            break;
                         
                        case 8:
                            // stopped during status
                            if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST && uploadAttempts > 0) {
                                uploadAttempts--;

                                try {
                                    Thread.sleep(task.getTimeoutMs());
                                }
                                catch (InterruptedException ee) {
                                    // ignore
                                }
                                
                                if (!isFinished() && !isPaused()) {
                                    requestUploadStatus();
                                }
                            }
                            else {
                                trackingInfo = responseCode;
                                failWithReason(8);
                            }
                            break;
                            
                        default:
                            // Substate 9 is grouped with 3 above; any other stage is only logged,
                            // and the transfer is left as it is.
                            TagLogger.debug("RP-Transfer", "error in state " + substate);
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Sends the init request: the metadata JSON is posted to initPath with chunked and multiple
     * set, and substate goes back to 1 so that onComplete parses the reply and starts on the file.
     */
    @Override
    protected void uploadChunk() {
        UrlBuilder ub = new UrlBuilder(getBaseUrl());
        ub.appendPath(initPath);
        ub.appendParam("chunked", true);
        ub.appendParam("multiple", true);

        URL uploadUrl = ub.toUrl();

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json; charset=utf-8");

        // uploadUrl2 is sent as file_name in both the init and commit bodies, so it must be set
        // before buildInitBody runs.
        uploadUrl2 = buildFileName(requestType);

        String body = buildInitBody();
        TagLogger.debug("RP-Transfer", "init: " + body);
        byte[] data = body.getBytes();

        sessionRequest = new DataUpload(uploadUrl, data, data.length, headers);
        TagLogger.debug("RP-Transfer", "RP_ANDROID_HTTP: httpRequest m_source.getAssetURL() " + mediaItem.getAssetUrl().toString());
        sessionRequest.setUrl(mediaItem.getAssetUrl());
        sessionRequest.setListener(listener);
        sessionRequest.setTransfer(this);
        sessionRequest.setFilePath("POST");
        sessionRequest.enqueue();
        substate = 1;
    }

    /**
     * Sends the optional preview image and returns whether it did. Without a session, the preview
     * needs both previewUrl and thumbnailData, read under bitmapLock, and is posted from that byte
     * array. With a session, it needs previewUrl and a session buffer, which is sent through a
     * MemoryUpload of the session's size. When it returns false, nothing is enqueued, and every
     * caller then commits directly.
     */
    @Override
    protected boolean prepare() {
        boolean hasPreview = false;
        
        super.prepare();
                
        if (!hasSession()) {
            synchronized(bitmapLock) {
                hasPreview = previewUrl != null && thumbnailData != null;
            }
        }
        else {
            hasPreview = getSession() != null && previewUrl != null;
        }
        
        if (!hasPreview) {
            TagLogger.verbose("RP-Transfer", "CloudUpload skipping image upload");
        }
        else {
            // The image goes to /media_files/images as video.jpg under the current upload_id;
            // success moves to substate 2, whose reply leads to commit.
            UrlBuilder ub = new UrlBuilder(getBaseUrl());
        
            ub.appendPath("/media_files/images");
            ub.appendParam("name", "video.jpg");
            ub.appendParam("upload_id", uploadId);
        
            URL sessionUrl = ub.toUrl();
        
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/octet-stream");
            
            if (!hasSession()) {
                sessionRequest = new DataUpload(sessionUrl, thumbnailData, thumbnailData.length, headers);
            }
            else {
                sessionRequest = new MemoryUpload();
                sessionRequest.setUrl(sessionUrl);
                sessionRequest.setHeaders(headers);
                
                ((MemoryUpload) sessionRequest).setBuffer(getSession());
                ((MemoryUpload) sessionRequest).setUploadSize(getSession().getSize());
            }
            
            sessionRequest.setTransfer(this);
            sessionRequest.setListener(listener);
            sessionRequest.setFilePath("POST");
            sessionRequest.enqueue();
        
            substate = 2;
        }
        
        return hasPreview;
    }

    /**
     * Opens the local asset for reading and starts the chunk loop; a missing file fails with
     * reason 8 before anything is sent. A nonzero uploadOffset seeks the file there and seeds
     * progressTracker, so, for example, an offset of 3145728 in a 10485760-byte file leaves only
     * the last 7340032 bytes to send.
     */
    protected void startUpload() {
        File thFile = null;

        String f = mediaItem.getAssetUrl().getPath();
        thFile = new File(f);

        try {
            randomAccessFile = new RandomAccessFile(thFile, "r");
        } catch (FileNotFoundException e) {
            failWithReason(8);
            return;
        }

        // fileSize and the pending byte count come from the file on disk, not from the size
        // recorded in the library.
        fileSize = thFile.length();
        setPendingBytes(fileSize);
        
        durationMs = uploadOffset;

        if (uploadOffset != 0) {
            try {
                randomAccessFile.seek(uploadOffset);
            } catch (IOException e) {
                failWithReason(8);
            }
        }

        progressTracker.setLastBytes(uploadOffset);

        TagLogger.debug("RP-Transfer", "Starting upload of " + mediaItem.getAssetUrl().getPath());
        TagLogger.debug("RP-Transfer", "total size =  " + fileSize);

        uploadNextChunk();
    }
    
    /**
     * Sends the next chunk with the size chosen by getNextChunkSize; callers treat a result of 0
     * or less as the end of the file data.
     */
    protected int uploadNextChunk() {
        return sendCancel(-1);
    }
    
    
    /**
     * Enqueues one chunk of chunkBytes bytes, or of getNextChunkSize() when -1 is passed, read
     * from randomAccessFile at uploadOffset and posted to getChunkUrl(uploadOffset), with hasher
     * attached as the request's data sink. errorCode holds the size and is returned; it stays -1
     * when the transfer is finished. A size of 0 or less sends nothing, leaves substate unchanged
     * and calls hasher.finish().
     */
    protected int sendCancel(int chunkBytes) {
        errorCode = -1;
        
        if (!isFinished()) {
            if (chunkBytes == -1) {
                errorCode = getNextChunkSize();
            }
            else {
                errorCode = chunkBytes;
            }
            if (errorCode > 0) {
                URL sessionUrl = getChunkUrl(uploadOffset);

                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/octet-stream");

                sessionRequest = new FileChunkUpload(sessionUrl, randomAccessFile, errorCode, headers, uploadOffset);
                sessionRequest.setTransfer(this);
                sessionRequest.setListener(listener);
                sessionRequest.setDataSink(hasher);
                sessionRequest.setFilePath("POST");
                sessionRequest.enqueue();

                substate = 3;
            }
            else if (hasher != null) {
                hasher.finish();
            }
        }

        return errorCode;
    }

    
    /**
     * Posts the commit body to commitPath for the current upload_id and moves to substate 6;
     * onComplete then parses the reply and creates the library item.
     */
    @Override
    protected void commitUpload() {
        UrlBuilder ub = new UrlBuilder(getBaseUrl());
        ub.appendPath(commitPath);
        ub.appendParam("upload_id", uploadId);

        URL url = ub.toUrl();

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json; charset=utf-8");

        String body = buildCommitBody();
        TagLogger.debug("RP-Transfer", "commit: " + body);
        byte[] data = body.getBytes();

        sessionRequest = new DataUpload(url, data, data.length, headers);
        sessionRequest.setTransfer(this);
        sessionRequest.setListener(listener);
        sessionRequest.setFilePath("POST");
        sessionRequest.enqueue();

        substate = 6;
    }

    
    /**
     * The init metadata never carries is_patchable.
     */
    protected String buildInitBody() {
        return buildMetadataJson(false);
    }


    /**
     * Builds the init JSON from the media item, adding optional fields only when they are present.
     * Without a session, initState first measures the file, so file_size reflects the size on
     * disk. A JSONException stops the build and returns the fields added so far.
     */
    protected String buildMetadataJson(boolean isPatchable) {
        JSONObject json = new JSONObject();
        
        try {
            if (!hasSession()) {                
                initState();
            }
            
            json.put("file_name", uploadUrl2);
            
            long fileSize = mediaItem.getFileSize();
            
            // A size of 0 or less is left out rather than sent.
            if (fileSize > 0) {
                json.put("file_size", fileSize);
            }
            
            String title = mediaItem.getTitle();
            
            if (IMPUtil.isNonEmpty(title)) {
                json.put("title", title);
            }
            
            if (mediaItem.getReleaseDate() != null) {
                json.put("create_date", mediaItem.getReleaseDate().getTime());
            }
            
            if (mediaItem.getLocationName() != null) {
                json.put("place", mediaItem.getLocationName());
            }
            
            if (mediaItem.getReleaseDate() != null) {
                long time = mediaItem.getReleaseDate().getTime();
                
                // Shifts the release time by the default time zone's offset at that instant; for
                // example, 1000000000000 ms in a zone at UTC+2 becomes 1000007200000.
                json.put("display_create_date", time + TimeZone.getDefault().getOffset(time));
                json.put("display_create_date_score", 16);
            }
            
            // buildLocationJson returns null when the item has no coordinates, and org.json
            // removes a key that is put with a null value, so location is then left out.
            if (mediaItem.getMediaType() == 65536 || (mediaItem.getMediaType() & 0xff00) != 0) {
                json.put("location", buildLocationJson(mediaItem));
            }
            
            // Orientation codes 6, 3 and 8 become 90, 180 and 270 degrees; 2, 4, 5 and 7 are sent
            // unchanged, and every other value, 1 included, becomes 0.
            int rotation = mediaItem.getOrientation();
            switch (rotation) {
            case 6:
                rotation = 90;
                break;

            case 3:
                rotation = 180;
                break;

            case 8:
                rotation = 270;
                break;

            case 2:
            case 4:
            case 5:
            case 7:
                break;

            default:
                rotation = 0;
                break;
            }
            
            json.put("rotation", rotation);

            // if flags indicate overwrite, add an value for "overwrite_id"
            if (((flags & 0x80) != 0) && overwriteItem != null) {
                json.put("overwrite_id", overwriteItem.getPersistentID());
            }

            // The sharing intent is added when any bit of the 0x128 mask is set in flags, with the
            // configured partner id only when it is non-empty.
            if ((flags & 0x128) != 0) {
                json.put("intent", "sharing");

                String partnerId = ConfigManager2.getConfig().getPartnerId();

                if (IMPUtil.isNonEmpty(partnerId)) {
                    json.put("partner", partnerId);
                }
            }
            
            String source = mediaItem.getAssetSource();
            if (source != null) {
                json.put("source", source);
            }
            
            String gpid = mediaItem.getGlobalPersistentID();
            // source_id is sent only when the item has an id and MediaIdHelper.hasMatchingGpid
            // returns false for it.
            if (gpid != null && !MediaIdHelper.hasMatchingGpid(mediaItem)) {
                json.put("source_id", gpid);
            }
            
            if (isPatchable) {
                json.put("is_patchable", true);
            }
            
            // For media types with bits in 0xff00, the gpid is read as a URL and its rta query
            // value becomes licensed_track_id; any exception while doing so is ignored, and the
            // field is then left out.
            if ((mediaItem.getMediaType() & 0xff00) != 0) {
                try {
                    URL gpidUrl = new URL(gpid);
                    
                    String trackId = gpidUrl.getQueryParam("rta");
                    if (trackId != null) {
                        json.put("licensed_track_id", trackId);
                    }
                }
                catch (Exception ee) {
                    // ignore
                }
            }
        }
        catch (JSONException ee) {
        }
        
        return json.toString();
    }
    
    /**
     * Measures the asset file and, when its length differs from the library's size, stores the new
     * size and deletes entities with the item's persistent id. Only when exactly one was deleted
     * is the gpid rebuilt from the file name and new size and the item saved again asynchronously;
     * zero or several deletions leave the old gpid on the item.
     */
    private void initState() {
        String f = mediaItem.getAssetUrl().getPath();
        File file = new File(f);
        pendingBytes = file.length();
        
        if (pendingBytes != mediaItem.getFileSize()) {
            mediaItem.setFileSize(pendingBytes);
            
            int updated = MediaLibrary.getInstance().deleteEntitiesByQuery(MediaQuery.forPersistentId(mediaItem.getGlobalPersistentID()));
            
            if (updated == 1) {
                String gpid = MediaIdHelper.buildGpid(mediaItem.getFileName(), pendingBytes);
                
                mediaItem.setGlobalPersistentID(gpid);
    
                MediaLibrary.getInstance().updateEntitiesAsync(Arrays.asList(new MediaItem[]{mediaItem}));                
            }
        }
    }
    

    /**
     * The commit sends no binary patch and adds source_id only under the same rule as the init
     * body.
     */
    protected String buildCommitBody() {
        return buildJsonBody(null, false);
    }


    /**
     * Builds the commit JSON from the item, an optional locator patch and the hash fields added by
     * addHashFields. A JSONException stops the build and returns the fields added so far.
     */
    protected String buildJsonBody(MdatLocator locator, boolean addSourceId) {
        JSONObject json = new JSONObject();

        try {
            json.put("file_name", uploadUrl2);
            
            String title = mediaItem.getTitle();
            if (IMPUtil.isNonEmpty(title)) {
                json.put("title", title);
            }

            String source = mediaItem.getAssetSource();
            if (source != null) {
                json.put("source", source);
            }

            // pendingBytes, the on-disk length measured in initState, takes precedence; the
            // library size is used only when it is 0.
            long fileSize = pendingBytes != 0 ? pendingBytes : mediaItem.getFileSize();
            json.put("file_size", fileSize);

            TagLogger.debug("RP-Photo", "item to upload : " + mediaItem.toString());
            
            String gpid = mediaItem.getGlobalPersistentID();
            
            if (locator != null) {
                long mdatOffset = locator.getOffset();
                byte[] mdatData = locator.getInitialBytes();
                int mdatSize = mdatData.length;

                // Base64 without line breaks turns the locator's initial bytes into one string,
                // so, for example, 4 bytes become 8 characters, sent with their offset and byte
                // count.
                String mdat = Base64.encodeToString(mdatData, Base64.NO_WRAP);

                JSONObject patch = new JSONObject();
                patch.put("binary_data", mdat);
                patch.put("offset", mdatOffset);
                patch.put("size", mdatSize);
                
                json.put("binary_patch", patch);
            }
            
            // addSourceId forces source_id, generating one from the item when it has none;
            // otherwise the rule is the one used in the init body.
            if (addSourceId) {
                if (gpid == null) {
                    gpid = MediaIdHelper.buildGpid(mediaItem);
               }
                
                json.put("source_id", gpid);
            }
            else if (gpid != null && !MediaIdHelper.hasMatchingGpid(mediaItem)) {
               json.put("source_id", gpid);
            }
            
            addHashFields(json);
            
            if (locator == null) {
                TagLogger.debug("RP-Transfer", " The checksum calculated ( without corrections) using chunks is  :" + hasher.getChecksum());                
            }
        }
        catch (JSONException ee) {
            // eat it
        }

        return json.toString();
    }
    
    
    /**
     * Each chunk URL carries its own start offset together with the upload_id; for example, after
     * two 1048576-byte chunks, the next one uses offset 2097152.
     */
    @Override
    protected URL getChunkUrl(long offset) {
        UrlBuilder ub = new UrlBuilder(getBaseUrl());
        ub.appendPath(mediaPath);
        ub.appendParam("offset", offset);
        ub.appendParam("upload_id", uploadId);

        return ub.toUrl();
    }


    /**
     * Turns the commit reply held in metadata into a library item. The id is media_id when
     * present, else id, and it stays null if neither can be read. If neither bit of 0xc is set in
     * the share state, 1 is ORed in. When loadImage holds, bit 0x80 is cleared from the local file
     * location and the item goes through saveToLibrary; otherwise it goes to saveNewItem.
     */
    @Override
    protected void beginUpload() {
        String srcPID=null;
        try {
            if (metadata.has("media_id")) {
                srcPID = metadata.getString("media_id");
            }
            else {
                srcPID = metadata.getString("id");
            }
        }
        catch (JSONException e1) {
        }

        TagLogger.debug("RP-Transfer", "setting pid to " + srcPID);

        MediaItem asset = createLibraryItem(srcPID);

        int shareState = asset.getShareState();
        if ((shareState & 0xc) == 0) {
            asset.setShareState(shareState | 1);
        }

        if (loadImage()) {
            // update available location flag
            int availableIn = asset.getLocalFileLocation();
            
            availableIn &= ~0x80;
            
            asset.setLocalFileLocation(availableIn);
            
            saveToLibrary(asset);
        }
        else {
            saveNewItem(asset, null);
        }
    }

    /**
     * Fills reasonLabels slots 0, 2 and 3 with the source, URL path and query, then hands them to
     * HttpClientBase with the device base URL and sessionToken to fill the headers. Nothing
     * happens unless source is non-empty and url and headers are non-null.
     */
    @Override
    public void onUrlEvent(String source, URL url, HashMap<String, String> headers) {
        if (IMPUtil.isNonEmpty(source) && (url != null) && (headers != null)) {
            reasonLabels[0] = source;
            reasonLabels[2] = url.getPath();
            reasonLabels[3] = url.getQuery();
            
            HttpClientBase.populateHeadersWithToken(reasonLabels, sourceDevice.getBaseUrl());
            HttpClientBase.getAuthHeaderValue(reasonLabels, headers, sessionToken);
        }
    }
    
    
    /**
     * When loadImage holds, the local copy is removed through notifyDevice before the transfer is
     * cancelled.
     */
    @Override
    public void cancel() {
        if (loadImage()) {
            notifyDevice();
        }
        
        super.cancel();
    }
    
    /**
     * Removes the local copy the same way as cancel before the reason is passed on.
     */
    @Override
    public void cancelWithReason(int reason) {
        if (loadImage()) {
            notifyDevice();
        }

        super.cancelWithReason(reason);
    }
    
    /**
     * The local copy is removed on failure too, before the superclass records it.
     */
    @Override
    public void fail() {
        if (loadImage()) {
            notifyDevice();
        }
        
        super.fail();
    }
    
    /**
     * Used by every error branch above, so each of those failures also removes the local copy when
     * loadImage holds.
     */
    @Override
    public void failWithReason(int reason) {
        if (loadImage()) {
            notifyDevice();
        }
        
        super.failWithReason(reason);
    }
    
    
    /**
     * Returns a lat/long object, or null when the item has no coordinates; a JSONException is
     * printed and may leave a partly filled object.
     */
    private JSONObject buildLocationJson(MediaItem item) {
        JSONObject location = null;
        
        try {
            if (item.hasCoordinates()) {
                location = new JSONObject();
                location.put("lat", item.getLatitude());
                location.put("long", item.getLongitude());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return location;
    }
    

    /**
     * True only for real-times videos whose local file location has bit 0x80 set; beginUpload
     * clears that bit after upload, and the cancel and fail paths use it to remove the local copy.
     */
    private boolean loadImage() {
        return (mediaItem.isRealTimesVideo() &&
                (mediaItem.getLocalFileLocation() & 0x80) != 0);
    }
    
    /**
     * A virtual item is first narrowed to its entry on the local device; removal happens only when
     * that entry exists and its device supports it, with empty options and no callback.
     */
    private void notifyDevice() {
        MediaItem mItem;
        
        if (mediaItem.isVirtual()) {
            mItem = mediaItem.filterLocalDevice();
        }
        else {
            mItem = mediaItem;
        }
        
        if (mItem != null) {
            Device device = mItem.getDevice();
            
            if ((device != null) && device.supportsItem(mItem)) {
                device.removeItem(mItem, new HashMap<String, Object>(), null);
            }
        }
    }
    
    
    /**
     * Finishes the transfer. It is removed from TransferManager first, then the item is reconciled
     * into the library for sourceDevice and its local copy removed, with any exception only
     * logged. libraryItem, state 4 and the observer call follow even when reconciling failed or
     * item was null.
     */
    private void saveToLibrary(MediaItem item) {
        TransferManager.getInstance().remove(this);
        
        if (item != null) {
            List<MediaItem> list = new ArrayList<MediaItem>();
            list.add(item);

            try {
                logMediaItem("Transfer New", item);
                MediaLibrary.getInstance().reconcileChangesForDeviceWithIdentifier(sourceDevice.getIdentifier(), null, list, null, null, null, 2, null);
            
                // remove the item
                notifyDevice();
            }
            catch (Exception e) {
                TagLogger.error("RP-Transfer", "error updating library: " + e.getMessage());
            }
        }
        
        libraryItem = item;
        setState(4);
        
        if (observer != null) {
            observer.onStatusChanged(this, substate);
        }
    }
}
