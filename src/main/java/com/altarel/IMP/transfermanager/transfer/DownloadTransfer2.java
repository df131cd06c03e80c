/*
 * Downloads a media item's asset into a temporary file or an in-memory session, optionally fetches
 * a preview image, then registers the downloaded file as a new library item on the source device.
 * Control runs from start through a property lookup (onPropertiesResult) to a download task whose
 * callbacks are this object's onComplete, onError and onCancelled, then through useCachedImage and
 * onDownloadUrlReady to completeTransfer. The substate field records the stage (3 main download, 2
 * preview) so pause, restart and resume re-enter at the right step. Cancel and failure paths
 * delete partial and preview files.
 */
package com.altarel.IMP.transfermanager.transfer;

import android.content.Context;
import android.os.Build;

import com.altarel.IMP.device.AppSandboxDevice;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.MediaIdHelper;
import com.altarel.IMP.device.cloud.CloudTypeFlags;
import com.altarel.IMP.device.cloud.HttpClientBase;
import com.altarel.IMP.device.cloud.HttpClientURLFinder;
import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.format.MediaFormats;
import com.altarel.IMP.imagemanager.ImageBucket;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.transfermanager.FileDownload;
import com.altarel.IMP.transfermanager.TransferTask;
import com.altarel.IMP.transfermanager.TransferTask2;
import com.altarel.IMP.transfermanager.MemoryDownload;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.PathUtils;
import com.altarel.util.StorageLocator;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

/**
 * Asset download base, supporting common approach for download management.
 */
public abstract class DownloadTransfer2 extends Transfer implements Device.PropertiesCallback
{
    /**
     * Temporary ".tmp" file in the download directory that receives the asset bytes; its existing
     * length is the resume point for a Range request, and cancel or failure deletes it.
     */
    protected URL partialFile;
    /**
     * Set by buildUniqueUrl to the name chosen before any collision suffix; completeTransfer and
     * applyMediaMetadata take the library item's file name from its getDirectory() value.
     */
    protected URL cacheFile;
    
    /**
     * Passed to fetchMediaProperties on every properties request.
     */
    protected boolean forceRefresh;
    /**
     * Task for the running stage (main download or preview); replaced when a stage starts and
     * cancelled on pause, requeue, termination and cleanup.
     */
    protected TransferTask transferTask;
    
    /**
     * Reconnect budget for HTTP 403 photo downloads; it starts at 1 and is decremented before each
     * reconnect, so one such retry happens per object.
     */
    protected int retryCount;

    /**
     * Carries requestDownload's flag until onPropertiesResult, where the partial file's path is
     * first built and can be deleted.
     */
    private boolean deletePartialOnStart = false;

    public DownloadTransfer2()
    {
        initialize();
    }

    public DownloadTransfer2(Device deviceRef, MediaItem item)
    {
        super(deviceRef, item);

        initialize();
    }
    
    /**
     * Shared by both constructors: sets priority and flags, makes this object the listener handed
     * to each task it starts, and begins in substate 1 so resumeTransfer restarts from the
     * properties request.
     */
    private void initialize()
    {
        priority = 1;
        
        setFlags(2);
        
        listener = this;
        substate = 1;

        retryCount = 1;
    }

    /**
     * start always discards any partial download; resumeTransfer's substate-1 path passes false
     * instead to keep it.
     */
    @Override
    public void start()
    {
        resetAndRestart(true);
    }
    
    private void resetAndRestart(boolean deletePartialDownload)
    {
        super.start();
        
        requestDownload(deletePartialDownload);
    }
    
    @Override
    public void requeueDefault()
    {
        // The old task is cancelled first so it stops reporting to this transfer once requeued.
        if (transferTask != null)
            transferTask.cancel();
        super.requeue(false);
    }
    
    // fetches the artwork as preview image, otherwise completes the transfer directly
    protected void useCachedImage()
    {
        // Media type 65536 skips the preview; any other type asks the target device for a
        // thumbnail request of the artwork URL, and a returned bucket's URL is downloaded as the
        // preview before completion.
        if (mediaItem.getMediaType() != 65536)
        {
            ImageBucket bucket = targetDevice.createThumbnailRequest(mediaItem.getArtworkUrl(), -1, -1, true);
            
            if (bucket != null)
            {
                onDownloadUrlReady(bucket.getUrl());
                
                return;
            }
        }

        // Reached when no bucket is returned or the type is 65536: the library item is created
        // without a preview download.
        completeTransfer();
    }

    protected void requestDownload(boolean deletePartialDownload)
    {
        // Stored because the partial file's path is only built in onPropertiesResult.
        deletePartialOnStart = deletePartialDownload;
        // 32771 is the property mask as it stands; the result comes back through
        // onPropertiesResult.
        targetDevice.fetchMediaProperties(mediaItem, 32771, null, forceRefresh, this);
    }
    
    @Override
    public void onPropertiesResult(Device device, HashMap<MediaProperty, Object> props, boolean expired, Exception ex)
    {        
        if (ex == null)
        {
            // An asset URL returned by the lookup wins over the one stored on the media item.
            if (props != null && props.containsKey(MediaItem.assetUrl))
                sourceUrl = (URL) props.get(MediaItem.assetUrl);
            else
                sourceUrl = mediaItem.getAssetUrl();
            
            // requestType drives later choices: the 403 retry rule in onError and the metadata
            // branch in completeTransfer.
            requestType = Device.getRequestTypeForFlags(device.getType(), mediaItem.getMediaType());

            // With a session the bytes go to memory, so no file names are built.
            if (!hasSession())
            {
                // buildTempUrl also sets cacheFile; partialFile becomes the download directory
                // plus downloadUrl's getDirectory() value with ".tmp" appended.
                downloadUrl = buildTempUrl(sourceUrl);

                File dir = getDownloadDirectory();
                String temp = downloadUrl.getDirectory() + ".tmp";
                partialFile = URL.fromFile(new File(dir, temp));

                // Only start() asks for this; restart and resume keep the file so
                // startDownloadTask can continue from its length.
                if (deletePartialOnStart)
                    deletePartialDownload();
            }

            if (!hasSession())
                TagLogger.warn("RP-Transfer", "Downloading from " + sourceUrl.getHost() + " (" + device.getName() + ")");

            startDownloadTask();
        }
        else if (ex instanceof HttpClientURLFinder.HlsNotReadyException)
        {
            // An HLS-not-ready error shows an alert and cancels the transfer only when it is
            // dismissed; neither fail nor requeue runs here.
            Context context = AppContext.getInstance().getApplicationContext();
            String message = context.getResources().getString(R.string.videoplayer_error_optimising_video);
            AlertDialogController.showSingleButtonAlertMixed(R.string.videoplayer_title_optimising_video,
                                                             message,
                                                             R.string.dialog_button_ok,
                                                             new ViewController.PresentationCompletionHandler()
                                                             {

                                                                 public void viewControllerDidFinishPresentation(ViewController sender, int result)
                                                                 {
                                                                     cancel();
                                                                 }

                                                             });
        }
        else
        {
            // Any other lookup error fails the transfer, which also deletes partial files through
            // the fail override.
            TagLogger.error("RP-Transfer", "Error resolving download URL (" + mediaItem.getAssetUrl() + ") : ", ex);
            fail();
        }
    }

    /**
     * Receives the thumbnail URL from useCachedImage; uploadUrl becomes the preview's final path
     * in the private media directory (null with a session), then startTask downloads it.
     */
    public void onDownloadUrlReady(URL previewUrl)
    {
        if (previewUrl != null)
        {
            this.previewUrl = previewUrl;
            this.uploadUrl = buildFinalUrl();
            startTask();
        }
        else
        {
            // A missing preview URL still completes the transfer, only without artwork.
            TagLogger.error("RP-Transfer", "image not downloaded");
            completeTransfer();
        }
    }
    
    @Override
    public void pause()
    {
        super.pause();

        // Cancel task, we will resume transfer from last relevant step
        if (transferTask != null)
            transferTask.cancel();
    }
    
    @Override
    public void restart()
    {
        super.restart();
        
        // Only substate 3 is handled: properties are fetched again with deletion off, so
        // startDownloadTask resumes from the partial file's length; other substates are only
        // logged.
        switch (substate)
        {
            case 3:
                requestDownload(false);
                break;
                
            default:
                TagLogger.verbose("RP-Transfer", "unhandled download resume substate " + substate);
                break;
        }
    }
    
    @Override
    public void resumeTransfer()
    {
        super.resumeTransfer();

        switch (substate)
        {
            // Substate 1 never reached a download, so it restarts from the properties request
            // while keeping any partial file.
            case 1:
                resetAndRestart(false);
                break;
                
            case 2:
                // Substate 2 repeats the preview step from the start.
                useCachedImage();
                break;
                
            case 3:
                // Substate 3 restarts the download directly from the stored sourceUrl and
                // partialFile, skipping the property lookup; requestType is recomputed from the
                // stored targetDeviceType.
                requestType = Device.getRequestTypeForFlags(targetDeviceType, mediaItem.getMediaType());
                startDownloadTask();
                break;
                
            default:
                TagLogger.verbose("RP-Transfer", "unhandled download restart substate " + substate);
                break;
        }
    }
    
    @Override
    public void cancel()
    {
        // Files are removed before the base class changes state; cancelWithReason, failWithReason
        // and fail keep the same order.
        cleanupPartialFiles();
        super.cancel();
    }

    @Override
    public void cancelWithReason(int reason)
    {
        cleanupPartialFiles();
        super.cancelWithReason(reason);
    }

    @Override
    public void failWithReason(int reason)
    {
        cleanupPartialFiles();
        super.failWithReason(reason);
    }

    @Override
    public void fail()
    {
        cleanupPartialFiles();
        super.fail();
    }

    /**
     * Stops the running task first, then deletes the partial download and the preview file at
     * uploadUrl; either URL may be null, and a missing partial file is only logged.
     */
    private void cleanupPartialFiles()
    {
        // if currently transferring, stop it
        if (transferTask != null)
            transferTask.cancel();

        if (partialFile != null)
        {
            TagLogger.debug("RP-Transfer", "cancel cleanup; deleting " + partialFile.getFileName());
            
            File partialFileRef = partialFile.getFile();
            if (partialFileRef != null)
            {
                if (partialFileRef.exists())
                {
                    partialFileRef.delete();
                }
                else
                {
                    TagLogger.debug("RP-Transfer", "Content file " + partialFileRef.getName() + " does not exist");
                }
            }
        }
        
        if (uploadUrl != null)
        {
            File uploadFileRef = uploadUrl.getFile();
            if (uploadFileRef != null)
            {
                uploadFileRef.delete();
            }
        }
    }
    
    @Override
    public void terminate()
    {
        // Unlike cancel and fail, terminate stops the task but leaves partial and preview files on
        // disk.
        if (transferTask != null)
            transferTask.cancel();
        
        super.terminate();
    }
    
    @Override
    public void resetForRetry()
    {
        super.resetForRetry();
    }
    
    @Override
    public String getPersistentId()
    {
        // Always returns null here.
        return null;
    }
    
    @Override
    public void onComplete(TransferTask2 task)
    {
        // With an observer attached, it alone receives the substate and this object takes no
        // further step.
        if (observer != null)
            observer.onStatusChanged(this, substate);
        else if (!isFinished() && !isPaused())
        {
            // Otherwise, unless finished or paused: substate 2 means the preview ended, so the
            // item is saved; substate 3 means the main download ended, and it moves to the preview
            // step only when isNearlyComplete holds, else fails.
            switch (substate)
            {
                case 2: // download via url
                    completeTransfer();
                    break;

                case 3:
                    if (isNearlyComplete())
                        useCachedImage();
                    else
                        fail();
                    break;
            }
        }
    }
    
    @Override
    public void onError(TransferTask2 task, Exception ex)
    {
        // With an observer attached, the error and task are forwarded and nothing else happens
        // here.
        if (observer != null)
            observer.onFailure(this, ex, task);
        else if (!isFinished() && !isPaused())
        {
            if (substate == 2 && ex == null) // download via url ended without an exception, complete the transfer
            {            
                completeTransfer();
            }
            else
            {
                // A local file error fails at once and a socket error requeues; both return before
                // the response code is read.
                if (ex != null)
                {
                    if (ex instanceof FileNotFoundException)
                    {
                        // failed to create local destination file or create temp dir
                        fail();
                        return;
                    }
                    else if (ex instanceof SocketException)
                    {
                        requeueDefault();
                        return;
                    }
                }

                // For any other error the task's HTTP response code picks the action.
                int responseCode = task.getResponseCode();
                // A 403 takes the reconnect path only for photo downloads; for other request types
                // it falls through to the generic requeue below.
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN && requestType == HttpClientBase.RequestType.DOWNLOAD_PHOTO)
                {
                    // Retry with a reconnected session while retries are left
                    if (targetDevice.isTypeSupported(responseCode) && retryCount > 0)
                    {
                        // retryCount is decremented before reconnecting, so with its initial value
                        // of 1 a second 403 fails the transfer.
                        try
                        {
                            --retryCount;
                            targetDevice.reconnect();
                            requeueDefault();
                            return;
                        }
                        catch (IOException ex1)
                        {
                            // A failed reconnect fails the transfer instead of requeueing.
                            fail();
                            return;
                        }
                    }
                    else
                    {
                        fail();
                        return;
                    }
                }

                // 412 shows a format error; the transfer is cancelled only when that alert is
                // dismissed.
                if (responseCode == HttpURLConnection.HTTP_PRECON_FAILED)
                {
                    showFormatError();
                }
                else
                {
                    // Failure to download via url
                    if (responseCode == 416)
                    {
                        // Requested range is not valid. Probably the partial file's size
                        // is too large or the file on the server has been deleted.
                        deletePartialDownload();
                    }

                    // 416 and any other code requeue; after a 416 the deleted partial file makes
                    // the next attempt start from byte 0 without a Range header.
                    requeueDefault();
                }
            }
        }
    }
    
    @Override
    public void onCancelled(TransferTask2 task)
    {
        // Substates 6 and 10 leave progress untouched; substate 2 reports full progress since the
        // main download had already finished.
        switch (substate)
        {
            case 6:
            case 10:
                break;

            case 2:
                progressFraction = 1.0f;
                reportProgress();
                break;
                
            default:
                // Otherwise progress is bytesTransferred divided by the task's getBytesSent(),
                // capped at 0.99 so a cancelled download never shows as complete; e.g. 500 of 1000
                // gives 0.5, and zero sent gives 0.
                long bytesReady = task.getBytesSent();
                progressFraction = bytesReady > 0 ? (float) bytesTransferred / (float) bytesReady : 0;
                progressFraction = Math.min(progressFraction, 0.99f);
                break;
        }
    }
    
    /**
     * Returns remaining bytes divided by the short-term average rate, rounded up; e.g. 1000 bytes
     * at 300 gives (1000 + 299) / 300 = 4. With no task or a zero rate it returns 24 * 3600 =
     * 86400.
     */
    @Override
    public int getTypeCode()
    {
        long bytesReady = 0;
        int bps = 0;
        
        if (transferTask != null)
        {
            bytesReady = transferTask.getBytesRemaining();
            bps = Math.round(progressTracker.getShortAverage());
        }

        return bps > 0 ? (int) ((bytesReady + bps - 1) / bps) : 24 * 3600;
    }
    
    @Override
    public String toString()
    {
        return sourceUrl != null ? "Download from " + sourceUrl.getSpec() : super.toString();
    }
    
    /**
     * Starts the preview download: into session memory when one exists, otherwise from previewUrl
     * to uploadUrl. A null previewUrl, or no session and no uploadUrl, starts nothing and leaves
     * substate as it was.
     */
    protected void startTask()
    {
        if (previewUrl != null)
        {
            if (hasSession())
            {
                transferTask = new MemoryDownload(previewUrl, getSession());
            }
            else if (uploadUrl == null)
            {
                return;
            }
            else
            {
                transferTask = new FileDownload(previewUrl, uploadUrl);
            }

            transferTask.setTransfer(this);
            transferTask.setListener(listener);
            transferTask.enqueue();
        
            // Substate 2 tells onComplete, onError and resumeTransfer that the preview stage is
            // running.
            substate = 2;
        }
    }
    
    /**
     * Both display and group names come from file URLs built in onPropertiesResult and are empty
     * before that.
     */
    @Override
    public String getDisplayName()
    {
        return partialFile != null ? partialFile.toString() : "";
    }
    
    @Override
    public String getGroupName()
    {
        return cacheFile != null ? cacheFile.toString() : "";
    }
    
    /**
     * Starts the main download; it needs sourceUrl and, without a session, partialFile set by
     * onPropertiesResult.
     */
    protected void startDownloadTask()
    {
        if (hasSession())
        {
            transferTask = new MemoryDownload(sourceUrl, getSession());
        }
        else
        {
            transferTask = new FileDownload(sourceUrl, partialFile);

            // Resume a partial download.
            File file = partialFile.getFile();
            // A leftover partial file of length N resumes at N: the task's totals and base offset,
            // this transfer's byte count and the tracker all start at N, and the request asks for
            // "bytes=N-"; e.g. 5000 bytes on disk gives "bytes=5000-".
            if (file.exists())
            {
                long len = file.length();
                transferTask.setTotalBytes(len);
                setBytesTransferred(len);
                transferTask.setBaseOffset(len);
                transferTask.putHeader("Range", "bytes=" + len + "-");
                progressTracker.setLastBytes(len);
            }            
        }

        // Device headers are added after Range, and the lookup uses sourceUrl.
        applyHeaders(transferTask);

        // The listener is this object (set in initialize), so the task's callbacks return to
        // onComplete, onError and onCancelled.
        transferTask.setTransfer(this);
        transferTask.setListener(listener);
        transferTask.enqueue();
        
        // Substate 3 marks the main download stage for the callbacks and for restart and resume.
        substate = 3;
    }

    protected void applyHeaders(TransferTask transferTask)
    {
        // Headers come from the target device for the source URL and are copied into the task one
        // by one.
        Map<String, String> headers = targetDevice.getHeaders(sourceUrl);
        for (String key : headers.keySet())
        {
            transferTask.putHeader(key, headers.get(key));
        }
    }

    /**
     * The source device's local file for argument true; the temporary and unique names are both
     * built inside it.
     */
    protected File getDownloadDirectory()
    {
        return sourceDevice.getLocalFile(true);
    }
    
    /**
     * Turns the finished download into a library item and saves it on the source device. It reads
     * partialFile, so it needs the file path set up in onPropertiesResult. Release date,
     * type-specific fields, origin, share state, size, asset source and a global persistent id are
     * set before the save, and saveNewItem runs only after a successful save.
     */
    protected void completeTransfer()
    {
        TagLogger.debug("RP-Transfer", "Transfer completed");
        
        File file = partialFile.getFile();

        // Now add it to library
        MediaItem item = createLibraryItem(null);
        applyReleaseDate(item);
        // Photos get their container and names from applyMediaMetadata; other types take their
        // file name from cacheFile and their artwork from the preview at uploadUrl.
        if (requestType == HttpClientBase.RequestType.DOWNLOAD_PHOTO)
        {
            applyMediaMetadata(item);
        }
        else
        {
            item.setFileName(cacheFile.getDirectory());
            item.setArtworkUrl(uploadUrl);
        }
        
        // Cloud MP4 downloads get codec and container value 1, which also makes the following
        // edit-list check apply.
        if (requestType == HttpClientBase.RequestType.DOWNLOAD_CLOUD_MP4)
        {
            item.setVideoCodecs(1);
            item.setAudioCodecs(1);
            item.setContainerFileType(1);
        }

        // Fix MP4 edit lists when running on an Amazon device
        if (item.getContainerFileType() == 1 && Build.MANUFACTURER.toLowerCase().contains("amazon"))
        {
            // The file is rewritten in place before its size is read and it is saved.
            new Mp4EdtsFixer().fixFile(file);
        }

        // Origin 8 is the default; an asset source on the original item replaces it with that
        // source's flag.
        item.setLocalFileOrigin(8);
        item.setShareState(0);
        item.setFileSize(file.length());
        if (mediaItem.getAssetSource() != null)
        {
            item.setAssetSource(mediaItem.getAssetSource());
            item.setLocalFileOrigin(CloudTypeFlags.sourceToFlag(mediaItem.getAssetSource()));
        }
        
        // The id comes from the new item, else the original item, else is built from the original
        // file name and size; if none results the transfer fails and nothing is saved.
        if (item.getGlobalPersistentID() == null)
        {
            String gpid = mediaItem.getGlobalPersistentID();
            if (gpid == null)
            {
                gpid = MediaIdHelper.buildGpid(mediaItem.getFileName(), mediaItem.getFileSize());
            }

            if (gpid != null)
            {
                item.setGlobalPersistentID(gpid);
            }
            else
            {
                TagLogger.error("RP-Transfer", "Creating of GPID failed on transfer completed.");
                fail();
                return;
            }
        }

        item.setFileSize(file.length());

        try
        {
            // Sandbox devices import the file; any other source device is cast to LocalDevice and
            // saves it.
            if (sourceDevice instanceof AppSandboxDevice)
            {
                ((AppSandboxDevice) sourceDevice).importItem(item, file);
            }
            else
            {
                ((LocalDevice) sourceDevice).saveItem(item, file);
            }
        }
        catch (IOException ex)
        {
            // A save error fails the transfer, which also deletes the partial file through the
            // fail override.
            TagLogger.error("RP-Transfer", "Adding of media item failed on transfer conpleted", ex);
            fail();
            return;
        }
        
        // After logging, saveNewItem(null, null) records the new item on the job.
        logMediaItem("Downloaded", item);

        // Update job
        saveNewItem(null, null);
    }

    protected void applyMediaMetadata(MediaItem item)
    {
        // Items with device-type bit 0x200 take their container category from the original file
        // name, or 0 without one. Others become container 14 with a "jpg" file name from
        // cacheFile, and their asset and artwork URLs both point at the item's asset URL with the
        // extension changed to "jpg".
        if ((mediaItem.getDeviceTypeMask() & 0x200) != 0)
        {
            item.setContainerFileType(mediaItem.getFileName() != null ? MediaFormats.getMediaCategory(mediaItem.getFileName()) : 0);
        }
        else
        {
            item.setContainerFileType(14);
            item.setFileName(PathUtils.withExtension(cacheFile.getDirectory(), "jpg"));

            String artLoc = PathUtils.withExtension(item.getAssetUrl().getSpec(), "jpg");
            item.setAssetUrl(new URL(artLoc));
            item.setArtworkUrl(new URL(artLoc));
        }
    }

    protected void applyReleaseDate(MediaItem item)
    {
        // Falls back to the library insertion date when the original has no release date.
        if (mediaItem.getReleaseDate() != null)
        {
            item.setReleaseDate(mediaItem.getReleaseDate());
        }
        else
        {
            item.setReleaseDate(mediaItem.getLibraryInsertionDate());
        }
    }
    
    protected URL buildFinalUrl()
    {
        URL finalUrl = null;

        // With a session no file is needed, so null is returned.
        if (!hasSession())
        {
            String baseName = previewUrl.getExtension();

            // A missing or empty extension of the preview defaults to "jpg".
            if (baseName == null || baseName.isEmpty())
            {
                baseName = "jpg";
            }

            String subDir = downloadUrl.getDirectory();
            String name = downloadUrl.getBaseName();

            // The name joins the trimmed directory part, "_", the base name and the preview's
            // extension. trimFileName gets the base name's length so the appended part
            // fits. The file goes to the private media dir, not the download dir.
            name = trimFileName(subDir, name.length()) + "_" + name + "." + baseName;

            File dir = StorageLocator.getInstance().getPrivateMediaDir();

            finalUrl = URL.fromFile(new File(dir, name));
        }

        return finalUrl;
    }

    /**
     * The original item's file size becomes the collision suffix.
     */
    protected URL buildTempUrl(URL sourceUrl)
    {
        return buildUniqueUrl(sourceUrl, mediaItem.getFileSize());
    }
    
    /**
     * Example: file name "clip.mov" and a source URL ending in ".mp4" give "clip.mp4", trimmed to
     * keep 5 characters free, and cacheFile records it. If that file exists, the extension is
     * removed, the stem trimmed to leave room for its length plus 10, and "_" with the size added,
     * e.g. "clip_734003.mp4".
     */
    protected URL buildUniqueUrl(URL sourceUrl, long mediaSz)
    {
        File dir = getDownloadDirectory();

        // Media type 1 always gets "rta"; otherwise the source URL's extension.
        String ext = (mediaItem.getMediaType() == 1) ? "rta" : sourceUrl.getExtension();

        String name = mediaItem.getFileName();

        // This name is stored in cache and thus additional length must be reserved for suffix
        name = PathUtils.withExtension(name, ext);
        name = trimFileName(name, 5); // reserve 5 chars for a suffix

        File file = new File(dir, name);
        cacheFile = URL.fromFile(file);

        if (file.exists())
        {
            ext = PathUtils.getExtension(name);

            name = PathUtils.withExtension(name, null);
            name = trimFileName(name, ext.length() + 10); // reserve space to append size and extension.

            name = name + "_" + mediaSz + "." + ext;

            file = new File(dir, name);
        }

        return URL.fromFile(file);
    }

    /**
     * Removes the partial file if present; used when start() asks for a fresh download and after
     * an HTTP 416 answer.
     */
    private void deletePartialDownload()
    {
        if (partialFile != null)
        {
            TagLogger.debug("RP-Transfer", "deleting partial download: " + partialFile.getFileName());

            File file = partialFile.getFile();
            if (file.exists())
                file.delete();
        }
    }

    /**
     * Alert for the 412 case; dismissing it cancels the transfer, which also removes partial
     * files.
     */
    private void showFormatError()
    {
        AlertDialogController.showSingleButtonAlertRes(R.string.transfermanager_errortitle_download, R.string.transfermanager_error_format,
                R.string.dialog_button_ok, new ViewController.PresentationCompletionHandler()
        {
            @Override
            public void viewControllerDidFinishPresentation(ViewController sender, int result)
            {
                cancel();
            }
        });
    }

    /**
     * True when getBytesTransferred divided by getQueuedTime is at least 0.8 and the divisor is
     * positive; e.g. 800 and 1000 give 0.8, true, while a divisor of 0 gives false.
     */
    protected boolean isNearlyComplete()
    {
        float completion = getBytesTransferred();
        float size = getQueuedTime();
        return size > 0 && completion/size >= 0.8f;
    }
    
    /**
     * Scans an MP4 file in 10 KB segments for the "edts" box type before the first "mdat" or the
     * 20 MB offset limit, and renames an edts box followed by an "elst" box to "free" in place.
     * Only the current and previous segments are kept, so reads further back or ahead throw
     * IOException; instance fields hold the state of one fixFile call.
     */
    public static class Mp4EdtsFixer
    {
        /**
         * Patterns are matched against raw file bytes one position at a time.
         */
        private static final byte[] edtsBytes = {'e', 'd', 't', 's'};
        private static final byte[] mdatBytes = {'m', 'd', 'a', 't'};
        private static final byte[] freeBytes = {'f', 'r', 'e', 'e'};
        private static final byte[] elstBytes = {'e', 'l', 's', 't'};
        
        private static final int SEGMENT_SIZE = 10 * 1024; // size of a read segment
        /**
         * Scanning stops once the offset passes this limit even without an mdat.
         */
        private static final int MAX_EDTS_POS = 20 * 1024 * 1024; // max offset for edts atom

        private RandomAccessFile raf = null;        // current file
        private byte[] currentSegment = new byte[SEGMENT_SIZE];
        private byte[] previousSegment = new byte[SEGMENT_SIZE];
        /**
         * -1 means no segment read yet, so readNextSegment has nothing to save.
         */
        private int segmentIndex = -1;      // current segment index
        /**
         * Holds -1 after end of file, which ends fixFile's loop.
         */
        private int bytesInBuffer = 0;      // number of bytes in currentSegment
        
        /**
         * Match counts persist across segments, so a tag split over a segment boundary is still
         * found; edtsOffset is the file offset of the last byte of the latest "edts" match.
         */
        private static class ScanState {
            int edtsMatch = 0;
            int mdatMatch = 0;
            long edtsOffset = 0;    // offset of edts in the file
        }
        
        public void fixFile(File filePath)
        {
            try {
                // Opened read-write; I/O errors are logged, and changes already written stay in
                // the file.
                raf = new RandomAccessFile(filePath, "rw");

                ScanState scanState = new ScanState();
                // read first segment
                readNextSegment();

                // After an edts match the same segment is scanned again from edtsOffset, so later
                // matches in it are still found; the next segment is read only when the current
                // one holds no further match.
                while (bytesInBuffer != -1)
                {
                    scanSegment(scanState);
                    if (scanState.edtsMatch == 4)
                    {
                        // clear edtsMatch for future searches
                        scanState.edtsMatch = 0;

                        // read the int located 7 bytes before the last matched byte of edts
                        if (scanState.edtsOffset - 7 >= 0)
                        {
                            // edtsOffset - 7 begins the four bytes directly before "e", which hold
                            // the box size in an MP4 box header.
                            int edts = readInt(readBytes(scanState.edtsOffset - 7, 4));
                            TagLogger.debug("RP-Transfer", "edts = " + edts);

                            // A size of 1 adds 8, as an MP4 size of 1 means a 64-bit size follows
                            // the type; adding 5 skips the 4 bytes after "s" to the next box's
                            // type. E.g. "s" at 100 checks 105..108, or 113..116.
                            int nextAtomOffset = 0;     // offset of possible elst atom
                            // version 1 edts atom, long is stored
                            if (edts == 0x01)
                                nextAtomOffset = 8;
                    
                            //skip edts section and 0x01
                            nextAtomOffset += 5;

                            // Move to possible position of elst
                            byte[] possibleElstAtom = readBytes(scanState.edtsOffset + nextAtomOffset, 4);
                            
                            // if the next word is elst (0x656C7374) then we need to patch and overwrite the edts atom
                            // otherwise we can skip ahead to save from having to read bytes
                            boolean isElstAtom = possibleElstAtom[0] == elstBytes[0] &&
                                    possibleElstAtom[1] == elstBytes[1] &&
                                    possibleElstAtom[2] == elstBytes[2] &&
                                    possibleElstAtom[3] == elstBytes[3];
                            // Only the 4 type bytes from edtsOffset - 3 (the "e") are overwritten;
                            // the file pointer is saved and restored so segment reads continue
                            // where they were.
                            if (isElstAtom)
                            {
                                // write free atom
                                long filePointer = raf.getFilePointer();

                                //overwrite edts atom
                                raf.seek(scanState.edtsOffset - 3);
                                raf.write(freeBytes);

                                TagLogger.warn("RP-Transfer", "FIX: overwritting \"edts\" box with \"free\" at position: " + (scanState.edtsOffset - 3));
                                raf.seek(filePointer);
                            }
                            else
                            {
                                TagLogger.warn("RP-Transfer", "skipped next " + nextAtomOffset
                                        + "bytes, next box is not elst, but {" + possibleElstAtom[0] + "," +
                                        possibleElstAtom[1] + "," + possibleElstAtom[2] + "," +
                                        possibleElstAtom[3] + "}");
                            }
                        }
                
                    }
                    else if (scanState.mdatMatch == 4)
                    {
                        TagLogger.debug("RP-Transfer", "mdat found - fix is completed.");
                        // An "mdat" match, or passing the offset limit, ends the scan.
                        break;
                    }
                    else
                    {
                        // No match in this segment: it moves to previousSegment and the next one
                        // is read.
                        readNextSegment();
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                TagLogger.errorWithStackTrace("RP-Transfer", "File doesn't exist.", e);
            }
            catch (IOException e)
            {
                TagLogger.errorWithStackTrace("RP-Transfer", "Exception encountered:", e);
            }
            finally
            {
                try
                {
                    if (raf != null)
                        raf.close();
                }
                catch (IOException e)
                {
                    TagLogger.errorWithStackTrace("RP-Transfer", "Exception encountered:", e);
                }
            }
        }

        /**
         * Read next segment until end of file
         * @throws IOException if works with file's buffer has failed.
         */
        private void readNextSegment() throws IOException
        {
            // before moving to the next segment, save the current one
            if (segmentIndex != -1)
                System.arraycopy(currentSegment, 0, previousSegment, 0, bytesInBuffer);
            
            // readBytes and scanSegment take segment k to start at file offset k * SEGMENT_SIZE.
            ++segmentIndex;
            bytesInBuffer = raf.read(currentSegment);
        }

        /**
         * @param offset    - offset in file
         * @param bytes     - number of bytes to read
         * @return          - single/double buffer
         * 
         * @throws IOException - thrown if the length is 0 (must at least read 1 byte) or
         * given offset (or offset+length) longer relevant (to previous and current) segments.
         */
        private byte[] readBytes(long offset, int bytes) throws IOException
        {
            if (bytes == 0)                     // can't read zero bytes
                throw new IOException("Must at least return 1 byte.");

            // can only return two adjacent segments
            int requestedSegment = (int)(offset / SEGMENT_SIZE);
            // Requests may start at most one segment back and end at most one segment past the
            // current one.
            if (requestedSegment < (segmentIndex-1))
                throw new IOException("Expecting to get data from previous segment (and not earlier).");

            int potentialLastSegment = (int)((bytes + offset) / SEGMENT_SIZE);
            if (potentialLastSegment > (segmentIndex + 1))
                throw new IOException("Expecting to get data from next segment (and not later).");
            
            // Example: segment index 1, offset 10238, 4 bytes gives requestedSegment 0, reqInd
            // 10238 and lastIndex 10242, past the segment end, so 2 bytes come from
            // previousSegment and 2 from currentSegment.
            int reqInd = (int)(offset - requestedSegment * SEGMENT_SIZE);
            int lastIndex = reqInd + bytes;
            
            // reject reads past the end of file
            if (bytesInBuffer != SEGMENT_SIZE && bytes + offset > (segmentIndex * SEGMENT_SIZE + bytesInBuffer))
                throw new IOException("Too much bytes are requested (more than the EOF).");
            
            byte[] ret = new byte[bytes];
            
            // check whether we should return single or double buffer
            if (lastIndex < SEGMENT_SIZE)           // requested bytes lie within a single segment
            {
                if (requestedSegment == segmentIndex)       // we already read it and kept it
                    System.arraycopy(currentSegment, reqInd, ret, 0, bytes);
                else if (requestedSegment  == segmentIndex - 1) // kept previous segment
                    System.arraycopy(previousSegment, reqInd, ret, 0, bytes);
                else                    // forward to next segment
                {
                    // A request wholly inside the next segment reads it first, which also moves
                    // the current one into previousSegment.
                    readNextSegment();
                    if (bytes >= bytesInBuffer)           // abort if requested more bytes than what we have
                        throw new IOException("Requested more bytes than read.");
                    System.arraycopy(currentSegment, reqInd, ret, 0, bytes);
                }
            }
            else        // return two segments
            {
                // When the span starts in the current segment, the next one is read so the span
                // lies across previousSegment and currentSegment.
                if (requestedSegment == segmentIndex)       // the rest lies in the next segment, read it
                    readNextSegment();
                
                // check whether we could read as many more bytes as we want
                int toEOF = SEGMENT_SIZE - reqInd;         // number of bytes from requested position to segment end
                if (toEOF >= bytesInBuffer)                 // we didn't get back as many array as we want
                    throw new IOException("Requested more bytes than read.");

                System.arraycopy(previousSegment, reqInd, ret, 0, toEOF);
                System.arraycopy(currentSegment, 0, ret, toEOF, bytes - toEOF);
            }
            
            return ret;
        }
        
        /**
         * Extract integer value from byte[4] array
         * @param i     - byte[4] array to calculate int of
         * @return      - int
         * @throws IOException  - if array size is not 4
         */
        private int readInt(byte[] i) throws IOException
        {
            if (i.length != 4)
                throw new IOException("Expected (working only with) byte[4] array.");
            
            // Bytes are shifted by 24, 16, 8 and 0 and summed, first byte highest; e.g. {0,0,0,1}
            // gives 1.
            int ret = (i[0] << 24) + (i[1] << 16) + (i[2] << 8) + i[3];
            
            TagLogger.verbose("RP-Transfer", "{"+ i[0] + ","+ i[1] + ","+ i[2] + ","+ i[3] + "} = " + ret);
            return ret;
        }
        
        /**
         * reads current segment
         * @param scanState             - match counters and offset of edts in *file*
         */
        private void scanSegment(ScanState scanState)
        {
            // Scanning restarts at the last edts match's byte when it lies in this segment,
            // otherwise at the segment start.
            int start = (int)(scanState.edtsOffset - (segmentIndex * SEGMENT_SIZE));
            
            if (start < 0)
                start = 0;
            
            long currentFileOffset = (long) segmentIndex * SEGMENT_SIZE + start; // current offset (given segment offset)
            
            for (int i = start; i < bytesInBuffer; ++i)
            {
                if (currentFileOffset > MAX_EDTS_POS)
                {
                    // Passing the offset limit sets mdatMatch to 4 so fixFile stops as if mdat
                    // were found.
                    scanState.mdatMatch = 4;
                    break;
                }
                
                /* since the data can contain any byte (including 0) compare each value numerically;
                 * edtsMatch counts how many characters have matched so far */
                if (currentSegment[i] == edtsBytes[scanState.edtsMatch])      // found match
                {
                    ++scanState.edtsMatch;
                    if (scanState.edtsMatch == 4)
                    {
                        // edtsOffset is the offset of the final "s"; the break leaves
                        // currentFileOffset unchanged so fixFile can read around it.
                        scanState.edtsOffset = currentFileOffset;
                        TagLogger.debug("RP-Transfer", "found edts at " + currentFileOffset + "(" + i + ")");
                        break;
                    }
                }
                else                                    // reset for future matches
                    scanState.edtsMatch = 0;

                // The mdat count runs on the same bytes independently of the edts count.
                if (currentSegment[i] == mdatBytes[scanState.mdatMatch])
                {
                    ++scanState.mdatMatch;
                    if (scanState.mdatMatch == 4)
                    {
                        TagLogger.debug("RP-Transfer", "found mdat at " + currentFileOffset);
                        break;
                    }
                }
                else
                    scanState.mdatMatch = 0;
                
                ++currentFileOffset;
            }
        }
    }
    
}
