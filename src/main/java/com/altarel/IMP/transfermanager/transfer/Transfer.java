/*
 * Holds the shared state machine and bookkeeping for media transfers between devices. Static
 * factories pick the concrete subclass from device type bit masks, either for a new transfer or
 * for one rebuilt from a persisted record. Instances move through integer states via start, pause,
 * restart, cancel, fail and terminate, and most changes pass through setState, which may save the
 * media item before posting notifications and tracking events. A ProgressTicker thread and a speed
 * monitor run beside a transfer to smooth the displayed progress and measure speed. Helpers build,
 * sanitize and trim file names and create the library copy of a finished item.
 */
package com.altarel.IMP.transfermanager.transfer;

import android.content.Context;
import android.os.SystemClock;

import com.altarel.IMP.analytics.AnalyticsTracker;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.HttpClientBase;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.format.MediaFormats;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.MediaSaveListener;
import com.altarel.IMP.transfermanager.DnsResolver;
import com.altarel.IMP.transfermanager.TransferListener;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.transfermanager.MemoryStream;
import com.altarel.IMP.transfermanager.TransferListener2;
import com.altarel.IMP.transfermanager.persistence.TransferRestorer.TransferRecord;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.transcoder.HelixVideoTranscoder.Profile;
import com.altarel.util.ByteBuffer2;
import com.altarel.util.Connectivity;
import com.altarel.util.NotificationCenter;
import com.altarel.util.PathUtils;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base class for all transfer types, e.g. download, upload/transcode.
 */
public abstract class Transfer implements MediaSaveListener, TransferListener2
{
    /**
     * Purpose bits set through setFlags or restored from the record; bits 0x20 or 0x100 also raise
     * priorityLevel to 1.
     */
    protected int flags;
    /**
     * The item's local file location as saved by suspend, written back by resume.
     */
    protected int savedFlags;
    private int priorityLevel = 2; // 1 for high priority, 2 for default
    protected int priority;
    
    /**
     * Maps state names to the integer codes kept in state, e.g. failWithReason ends in 6 ("Error")
     * and markWaiting sets 7 ("Waiting").
     */
    public static HashMap<String, Integer> stateCodes = new HashMap<String, Integer>();

    static {
        stateCodes.put("NotStarted", 0);
        stateCodes.put("Started", 2);
        stateCodes.put("Paused", 3);
        stateCodes.put("Completed", 4);
        stateCodes.put("Cancelled", 5);
        stateCodes.put("Error", 6);
        stateCodes.put("Waiting", 7);
        stateCodes.put("Restarting", 8);
    }
    
    /**
     * Starts at the unknown ordinal; restoreTransfer overwrites it with the record's transcode
     * state.
     */
    protected int mediaKind = CloudUploadTranscodeTransfer.UNKNOWN_STATE_ORDINAL;
    
    /**
     * Finer step within state: enterWaiting sets 9, reportProgress stays quiet at 10, and restart
     * treats 1 as still preparing.
     */
    protected int substate;
    protected int state = 0;
    /**
     * Set to true only by restoreTransfer.
     */
    protected boolean restored;
    
    protected MediaItem mediaItem;
    /**
     * The copy built by createLibraryItem and returned by getLibraryItem.
     */
    protected MediaItem libraryItem;
    private int waitReason;
    /**
     * Written as work proceeds and read both by the ticker thread and by getProgress.
     */
    protected float progressFraction = 0;
    protected long sizeBytes = 0;
    protected int targetWidth;
    protected int targetHeight;
    protected long durationMs;
    protected URL downloadUrl;
    protected URL uploadUrl;
    protected URL sourceUrl;
    protected URL previewUrl;
    protected List<String> groupIds;

    protected String label;
    
    protected float maxProgress = -1;

    protected int stopReason;
    
    protected long bytesTransferred;
    protected int chunkSize;

    protected HttpClientBase.RequestType requestType;

    /** hears of the transfer's tasks: the transfer itself */
    protected TransferListener2 listener = this;

    /**
     * Only the first non-zero value passed to setQueuedTime is kept.
     */
    protected long queuedTime;
    
    protected String itemDeviceId; // for refresh comparison
    /**
     * refreshDevices looks sourceDevice up again by this id.
     */
    protected String sourceDeviceId;
    protected Device targetDevice;
    protected int targetDeviceType;
    protected String targetDeviceName;
    protected Device sourceDevice;
    protected int sourceDeviceType;
    protected String sourceDeviceName;

    /**
     * While set, setState changes the field without saving the item or posting notifications, and
     * saveNewItem reports completion to it instead.
     */
    protected TransferListener observer = null;
    /**
     * When non-null, start leaves progress and both trackers untouched and only moves the state.
     */
    protected MemoryStream transferSession;

    protected boolean hasSession()
    {
        return transferSession != null;
    }

    protected MemoryStream getSession()
    {
        return transferSession;
    }

    public void onUrlEvent(final String eventName, final URL url, final HashMap<String, String> extras)
    {
    }

    /**
     * Helper object to smooth out transfer progress
     */
    public static class ProgressTicker implements Runnable
    {
        /**
         * Worker thread named "PS"; null before startThread and again after stopThread has joined
         * it.
         */
        private Thread thread;
        /**
         * Cleared by stopThread to end the loop, and by run itself once the ticks are used up.
         */
        private boolean running = false;
        
        /**
         * The smoothed value read back through getProgress.
         */
        private float progress;
        
        private Transfer owner;
        
        public ProgressTicker(Transfer owner)
        {
            this.owner = owner;
        }
        
        public void startThread()
        {
            thread = new Thread(this, "PS");
            // Set before the thread starts, so isRunning is already true when startThread returns.
            running = true;
            thread.start();
        }
        
        public void stopThread()
        {
            // Clearing the flag ends the loop after its current sleep, so the join can wait up to
            // about one 200 ms pass. An interrupt during the join is ignored and the thread is
            // dropped anyway.
            running = false;
            if (thread != null)
            {
                try
                {
                    thread.join();
                }
                catch (InterruptedException e)
                {
                    // ignored
                }
                thread = null;
            }
        }

        @Override
        public void run()
        {
            // tick grows by SMALL_TICK each pass while the loop needs it below BIG_TICK, so the
            // loop lasts roughly twenty passes of 200 ms, about four seconds, unless stopped
            // sooner.
            final float BIG_TICK = 0.04f;
            final float SMALL_TICK = 0.002f;
            
            float tick = 0;
            progress = 0;
            while (running && tick < BIG_TICK)
            {
                float fraction = owner.progressFraction;
                // When this test holds, the shown value is the larger of tick and the measured
                // fraction; e.g. fraction 0.01 at tick 0.02 shows 0.02, while fraction 0.3 shows
                // 0.3.
                if (tick < (fraction / 2) + BIG_TICK)
                {
                    if (fraction < tick)
                        progress = tick;
                    else
                        progress = fraction;
                }
                else
                {
                    // don't make us wait for the bytecount to catch up.
                    if (progress < fraction)
                        progress = fraction;
                }
                // Posts a progress notice every pass, so listeners see the smoothed value rise
                // even without new byte counts.
                owner.reportProgress();

                tick += SMALL_TICK;
                try
                {
                    Thread.sleep(200);
                }
                catch (InterruptedException e)
                {
                    // allowed
                }
            }
            // Once the ticks run out, the owner's getProgress switches to its weighted formula.
            running = false;
        }

        public float getProgress()
        {
            return progress;
        }
        
        public boolean isRunning()
        {
            return running;
        }
    }
    
    protected ProgressTicker progressTicker = new ProgressTicker(this);
    
    /**
     * Captured when the object is built, not when start is called.
     */
    protected long startElapsedRealtime = SystemClock.elapsedRealtime();

    /**
     * The state methods drive this monitor through start, pause, resume and stop, and its short
     * and long averages feed the speed getters.
     */
    protected SpeedMonitor progressTracker = new SpeedMonitor(this);
    protected long lastProgressTime;
    
    protected static long instanceCounter = 0;
    /**
     * Each object takes the shared counter's next value, so ids count up from 0 within one
     * process.
     */
    protected final long transferId = instanceCounter++;
    
    protected Context context = AppContext.getInstance().getApplicationContext();

    protected JSONObject metadata;
    
    /**
     * Creates a transfer object for the given device/media item combination, or null if
     * we do not support the media type or device combination
     * 
     * @param targetDevice target for the transfer
     * @param item media item to be transferred
     * @return descriptor transfer object
     */
    public static Transfer createTransfer(Device targetDevice, final MediaItem item, Profile profile, int purpose) {
        Transfer transfer = null;
        int targetType = targetDevice.getType();
        String deviceId = item.getDeviceID();
        // If no device is registered under the item's device id, nothing is built and null is
        // returned.
        Device sourceDevice = DeviceManager.getInstance().getDeviceByName(deviceId);
        if (sourceDevice != null) {
            int sourceDeviceType = sourceDevice.getType();
            MediaItem mediaItem = item;
            // A virtual item is narrowed to its entry for the source device before it is used.
            if (mediaItem.isVirtual()) mediaItem = mediaItem.filterByDeviceId(deviceId);
            
            // Download branch: the target matches 0x8003 or 0x4000 and the source does not match
            // 0x8003; a source that does match leaves transfer null.
            if ((targetType & 0x8003) != 0 || (targetType & 0x4000) != 0) {
                if ((sourceDeviceType & 0x8003) == 0) {
                    transfer = new DownloadTransfer(targetDevice, mediaItem);
                }
            } else if ((targetType & 0x188) != 0) {
                if ((sourceDeviceType & 0x8003) != 0 || (sourceDeviceType & 0x8000) != 0) {
                    // Transcoding needs platform support and a media type with any bit of 0xff00
                    // set.
                    boolean canTranscode = CloudUploadTranscodeTransfer.canTranscode() && (item.getMediaType() & 0xff00) != 0;
                    MediaItem cast_item = null;
                    // A cast variant of the item is prepared only when transcoding is possible and
                    // the item's device mask has bit 8.
                    if (canTranscode && (item.getDeviceTypeMask() & 8) != 0) {
                        cast_item = item.filterCastDevice();
                    }
                    
                    // The order matters: purpose bit 0x20 forces a standard-profile transcode,
                    // then 0x100 forces a plain upload, and only after that does shouldTranscode
                    // decide with the caller's profile.
                    if (canTranscode && (purpose & 0x20) != 0) {
                        Profile p = Profile.STANDARD;
                        transfer = new CloudUploadTranscodeTransfer(targetDevice, mediaItem, p);
                    } else if ((purpose & 0x100) != 0) {
                        transfer = new CloudUploadTransfer(targetDevice, mediaItem, cast_item);
                    } else if (canTranscode && CloudUploadTranscodeTransfer.shouldTranscode(mediaItem, profile)) {
                        transfer = new CloudUploadTranscodeTransfer(targetDevice, mediaItem, profile, cast_item);
                    } else {
                        transfer = new CloudUploadTransfer(targetDevice, mediaItem, cast_item);
                        // Rewrites purpose for plain uploads: 0x80 becomes 1 and stays 1 because 1
                        // shares no bit with 0x128, while 0x20 without transcoding support shares
                        // a bit with 0x128 and becomes 8.
                        if ((purpose & 0x81) != 0) {
                            purpose = 1;
                        }
                        if ((purpose & 0x128) != 0) {
                            purpose = 8;
                        }
                    }
                }
            }
            if (transfer != null) {
                // Creates the tracking event keyed on the item and the transfer direction before
                // flags are applied.
                clearNotification(transfer);
            }
            // A purpose of 0 leaves flags at 0 and priorityLevel at its default of 2.
            if (transfer != null && purpose != 0) {
                transfer.setFlags(purpose);
            }
        }
        
        return transfer;
    }
    
    /**
     * Creates a restore descriptor for a persisted download or upload
     * @param tritem The persisted record
     * @param savedItem The media descriptor used for the transfer
     * @return  the new descriptor, or null if creation failed
     */
    public static Transfer restoreTransfer(final TransferRecord tritem, final MediaItem savedItem)
    {
        Transfer transfer = null;
        int deviceType = tritem.getSourceDeviceType();
        int targetDeviceType = tritem.getTargetDeviceType();

        // As in createTransfer, a virtual item is narrowed, here to the record's source device.
        MediaItem item = savedItem;
        if (item.isVirtual()) item = item.filterByDeviceId(tritem.getSourceDevice());
        // Download branch: the partial and cache files are restored from the record's URL fields.
        if ((targetDeviceType & 0x8003) != 0) {
            if ((deviceType & 0x8003) == 0) {
                transfer = new DownloadTransfer();
            }
            ((DownloadTransfer2)transfer).partialFile = tritem.getDownloadUrl();
            ((DownloadTransfer2)transfer).cacheFile = tritem.getBaseDownloadUrl();
        } else if ((targetDeviceType & 0x188) != 0 && (deviceType & 0x8003) != 0) {
            // An unknown transcode state means the saved upload was not transcoding; otherwise the
            // saved profile ordinal is restored as well.
            if (tritem.getTranscodeState() == CloudUploadTranscodeTransfer.UNKNOWN_STATE_ORDINAL) {
                transfer = new CloudUploadTransfer(item);
            } else {
                transfer = new CloudUploadTranscodeTransfer(item);
                ((CloudUploadTranscodeTransfer)transfer).setProfile(Profile.fromOrdinal(tritem.getTranscodeProfile()));
            }
            // Resumes the upload from its saved byte offset and restores the checksum offset and
            // value, so hashing continues from there.
            UploadTransfer up = ((UploadTransfer)transfer);
            up.uploadId = tritem.getUploadId();
            up.uploadOffset = tritem.getByteCount();
            up.getProgressInfo().setState(tritem.getChecksumOffset(), tritem.getChecksumValue());
        }
        if (transfer != null) {
            // The record's source getters fill the item and target fields and its target getters
            // fill the source fields, the same crossing the constructor makes between its device
            // argument and the item's device.
            transfer.mediaItem = item;
            transfer.itemDeviceId = tritem.getSourceDevice();
            transfer.sourceDeviceId = tritem.getTargetDevice();
            transfer.targetDeviceType = tritem.getSourceDeviceType();
            transfer.sourceDeviceType = tritem.getTargetDeviceType();
            transfer.targetDeviceName = tritem.getSourceDeviceName();
            transfer.sourceDeviceName = tritem.getTargetDeviceName();
            transfer.state = tritem.getState();
            transfer.substate = tritem.getSubstate();
            transfer.flags = tritem.getPurpose();
            transfer.queuedTime = tritem.getFileSize();
            transfer.restored = true;
            transfer.priorityLevel = tritem.getPriority();
            transfer.downloadUrl = tritem.getTargetContentUrl();
            transfer.sourceUrl = tritem.getSourceContentUrl();
            transfer.uploadUrl = tritem.getTargetImageUrl();
            transfer.previewUrl = tritem.getSourceImageUrl();
            transfer.label = tritem.getTranscodedFilePath();

            transfer.mediaKind = tritem.getTranscodeState();
        }
        return transfer;
    }

    /**
     * Determine the size of the possible transfer.  This is either the original file size
     * or the estimated transcoded file size
     * @param item The media to be transferred
     * @return the estimated size, in bytes
     */
    public static long getSizeForTransfer(MediaItem item, Profile profile) {
        // Returns 0 when the item's device is not registered; otherwise the item's file size.
        long sz = 0;
        String deviceId = item.getDeviceID();
        Device sourceDevice = DeviceManager.getInstance().getDeviceByName(deviceId);
        
        if (sourceDevice != null) {
            int sourceDeviceType = sourceDevice.getType();
            if (item.isVirtual()) {
                item = item.filterByDeviceId(deviceId);
            }
            sz = item.getFileSize();
            // Only a source matching 0x8003 with transcoding possible and advised gets the
            // estimate; shouldTranscode is asked with a null profile, while the estimate uses the
            // given one.
            if ((sourceDeviceType & 0x8003) != 0) {
                if (CloudUploadTranscodeTransfer.canTranscode()) {
                    if (CloudUploadTranscodeTransfer.shouldTranscode(item, null)) {
                        sz = CloudUploadTranscodeTransfer.estimateTranscodedSize(item, profile);
                    }
                }
            }
        }
        return sz;
    }
    
    protected Transfer()
    {
    }
    
    /**
     * Creates a new descriptor for an operation.
     * 
     * @param device The device for the operation.  this is the storage for downloads and the
     * cloud for transcode/upload
     * @param item  The media item descriptor.
     */
    protected Transfer(final Device device, final MediaItem item)
    {
        this();
        // The device argument becomes sourceDevice, while the device that owns the item becomes
        // targetDevice.
        this.sourceDevice = device;
        this.mediaItem = item;
        this.targetDevice = DeviceManager.getInstance().getDeviceByName(item.getDeviceID());

        this.itemDeviceId = item.getDeviceID();
        this.sourceDeviceId = (device != null) ? device.getIdentifier() : null;
        
        // cached values
        this.targetDeviceType = (this.targetDevice != null) ? this.targetDevice.getType() : -1;
        this.sourceDeviceType = (this.sourceDevice != null) ? this.sourceDevice.getType() : -1;
        this.targetDeviceName = (this.targetDevice != null) ? this.targetDevice.getName() : "";
        this.sourceDeviceName = (this.sourceDevice != null) ? this.sourceDevice.getName() : "";
    }
    
    public void suspend() {
        // Sets bit 0x20 on the item's local file location and marks the transfer waiting; resume
        // writes the saved value back.
        this.savedFlags = this.mediaItem.getLocalFileLocation();
        this.mediaItem.setLocalFileLocation(this.savedFlags | 0x20);
        setState(7);
    }

    public void resume() {
        // Only restores the saved location and stops the monitor; the state is left as it is.
        this.mediaItem.setLocalFileLocation(this.savedFlags);
        if (progressTracker != null) {
            progressTracker.stop();
        }
    }

    /**
     * Starts the given operation.
     * 
     */
    public void start()
    {
        // With an existing session, progress and trackers keep running as they are and only the
        // state moves to 2.
        if (!hasSession()) {
            progressFraction = 0;
            if (usesProgressTicker()) {
                progressTicker.startThread();
            }
            // The monitor's sleep interval is fitted to the file size before it starts.
            progressTracker.adjustSleepInterval(this.mediaItem.getFileSize());
            progressTracker.start();
        }
        setState(2);
    }
    
    public void pause()
    {
        progressTracker.pause();
        // stopThread can block for up to one ticker sleep while it joins the thread.
        progressTicker.stopThread();
        setState(3);
    }

    /**
     * Restarts the operation: back to waiting while still preparing, otherwise started.
     */
    public void restart()
    {
        // Substate 1 sends the transfer back to 7 (Waiting); any other substate goes to 2
        // (Started).
        if (substate == 1)
            setState(7);
        else
            setState(2);
        progressTracker.resume();
    }

    public void resumeTransfer()
    {
        // Unlike start, this runs the monitor even when a session exists and never starts the
        // ticker.
        progressTracker.adjustSleepInterval(this.mediaItem.getFileSize());
        progressTracker.start();
        setState(2);
    }

    public void requeueDefault()
    {
        pause();
        // Assigned directly after pause, so the move from 3 to 7 saves nothing and posts no
        // notification.
        state = 7;
        TransferManager.getInstance().reinsert(this, true);
    }
    
    public void requeue(boolean restore)
    {
        pause();
        state = 7;
        // reinsert gets the restore flag as passed; requeueDefault always passes true.
        TransferManager.getInstance().reinsert(this, restore);
    }

    /**
     * Cancels this operation.
     */
    public void cancel()
    {
        cancelWithReason(0);
    }

    public void cancelWithReason(int reason)
    {
        setStopReason(reason);
        progressTicker.stopThread();
        // The manager's remove and registerTransfer run before the state changes, so listeners see
        // the final state after both calls.
        TransferManager.getInstance().remove(this);
        TransferManager.getInstance().registerTransfer(this);

        // A transfer already in 6 (Error) stays there instead of becoming 5 (Cancelled).
        if (state != 6)
            setState(5);
    }

    public void fail()
    {
        failWithReason(1);
    }

    public void failWithReason(int reason)
    {
        setStopReason(reason);
        progressTicker.stopThread();
        TransferManager.getInstance().remove(this);
        TransferManager.getInstance().registerTransfer(this);

        // Always ends in 6, whatever the current state; fail() passes reason 1.
        setState(6);
    }

    public void terminate()
    {
        // Unlike cancel, this leaves the manager alone and stops the monitor as well as the
        // ticker.
        progressTracker.stop();
        progressTicker.stopThread();
        setState(5);
    }
    
    public abstract int getTypeCode();
    
    public void onBeforeStart()
    {
    }

    public void onAfterStart()
    {
    }

    /**
     * Marks the transfer as waiting.
     */
    public void markWaiting()
    {
        setState(7);
    }

    /**
     * Return the target device for this operation.
     * 
     * @return the device
     */
    public Device getTargetDevice()
    {
        return targetDevice;
    }

    public int getTargetDeviceType()
    {
        return targetDeviceType;
    }

    public String getItemDeviceId()
    {
        return itemDeviceId;
    }

    public String getTargetDeviceName()
    {
        return targetDeviceName;
    }
    /**
     * Return the source device for this operation.
     * 
     * @return the device
     */
    public Device getSourceDevice()
    {
        return sourceDevice;
    }

    public int getSourceDeviceType()
    {
        return sourceDeviceType;
    }

    public String getSourceDeviceId()
    {
        return sourceDeviceId;
    }

    public String getSourceDeviceName()
    {
        return sourceDeviceName;
    }

    /**
     * Return the source media item for this operation.
     * 
     * @return the item
     */
    public MediaItem getMediaItem()
    {
        return mediaItem;
    }
    
    /**
     * get the priority indicator for the transfer
     * @return the priority.
     */
    public int getPriority()
    {
        return priority;
    }
    
    /**
     * Gets the reference queue time.  The setter only sets it once.
     */
    public long getQueuedTime()
    {
        return queuedTime;
    }

    public void setQueuedTime(long time)
    {
        // Passing 0 keeps the time unset, and later calls cannot overwrite a value once it is
        // stored.
        if (queuedTime == 0) queuedTime = time;
    }
    
    public void resetForRetry()
    {
        progressFraction = 0;
        bytesTransferred = 0;
        // setState runs while the old substate is still in place, so the notification it posts
        // carries that substate rather than 1.
        setState(7);
        substate = 1;
        clearNotification(this);
    }

    public int getState()
    {
        return state;
    }

    private boolean waiting = false;
    private int stateBeforeWait;
    protected synchronized void enterWaiting(int reason)
    {
        // The waiting flag makes repeated calls do nothing, so the substate saved by the first
        // call survives until leaveWaiting.
        if (!waiting)
        {
            waiting = true;
            stateBeforeWait = substate;
            substate = 9;
            waitReason = reason;
            
            progressTracker.setSlowMode(true);
            notifyStateChange();
            TagLogger.verbose("RP-Transfer", "Entered waiting substate");
        }
    }
    
    protected synchronized void leaveWaiting()
    {
        // Without an earlier enterWaiting this does nothing, so substate is never overwritten with
        // a stale saved value.
        if (waiting)
        {
            waiting = false;
            substate = stateBeforeWait;
            
            progressTracker.setSlowMode(false);
            notifyStateChange();
            TagLogger.verbose("RP-Transfer", "Left waiting substate");
        }
    }
    
    public int getTargetWidth()
    {
        return targetWidth;
    }
    
    public int getTargetHeight()
    {
        return targetHeight;
    }

    public int getWaitReason()
    {
        return waitReason;
    }
    
    public int getSubstate()
    {
        return substate;
    }

    public float getProgress()
    {
        // While the ticker runs, its smoothed value wins. Afterwards an active transfer shows the
        // larger of the fraction and the ticker's last value plus half the fraction, capped at 1.
        // For example, ticker 0.04 with fraction 0.5 gives max(0.29, 0.5) = 0.5, and ticker 0.04
        // with fraction 0.02 gives 0.05.
        float counted = progressFraction;
        
        if (progressTicker.isRunning())
            counted = progressTicker.getProgress();
        else
        {
            float weighted = isActive() ? progressTicker.getProgress() + (progressFraction / 2.0f) : 0;
            counted = Math.max(weighted, counted);
            counted = Math.min(counted, 1.0f);
        }
        return counted;
    }
    
    public boolean isTracking()
    {
        return progressTracker.isShortFull();
    }
    
    public boolean isStopped()
    {
        return progressTracker.isLongFull();
    }
    
    public float getElapsedSpeed()
    {
        return progressTracker.getShortAverage();
    }
    
    public float getAverageSpeed()
    {
        return progressTracker.getLongAverage();
    }
    
    public boolean usesProgressTicker()
    {
        // With false here, start runs the ticker only for a subclass that overrides this.
        return false;
    }
    
    public JSONObject getExtras()
    {
        return metadata;
    }

    public long getDuration()
    {
        return durationMs;
    }

    public boolean isActive()
    {
        // Only states 0 and 7 count as inactive; 3, 5 and 6 still count as active.
        return (state != 0) && (state != 7);
    }
    
    public boolean isFinished()
    {
        return (state == 5) || (state == 6);
    }
    
    public boolean isPaused()
    {
        return (state == 3);
    }
    
    public boolean hasSubstate()
    {
        return substate > 1;
    }
    
    public boolean isRestored()
    {
        return this.restored;
    }
    
    public void setFlags(int flags)
    {
        this.flags = flags;
        // For example, flags 0x120 set priorityLevel to 1, and a later call without those bits
        // leaves it at 1.
        if ((flags & 0x20) != 0 || (flags & 0x100) != 0) {
            priorityLevel = 1;
        }
    }

    public int getFlags()
    {
        return flags;
    }
    
    public int getPriorityLevel()
    {
        return priorityLevel;
    }
    
    public MediaItem getLibraryItem()
    {
        return libraryItem;
    }
    
    public String getSourceUrl()
    {
        // A null URL comes back as an empty string, never null; the three getters below do the
        // same.
        String urlString = "";
        if (sourceUrl != null) urlString = sourceUrl.toString();
        return urlString;
    }
    
    public String getDownloadUrl()
    {
        String urlString = "";
        if (downloadUrl != null) urlString = downloadUrl.toString();
        return urlString;
    }
    
    public String getPreviewUrl()
    {
        String urlString = "";
        if (previewUrl != null) urlString = previewUrl.toString();
        return urlString;
    }
    
    public String getUploadUrl()
    {
        String urlString = "";
        if (uploadUrl != null) urlString = uploadUrl.toString();
        return urlString;
    }
   
    public String getPersistentId()
    {
        return null;
    }

    public String getDisplayName()
    {
        return "";
    }
    
    public String getGroupName()
    {
        return "";
    }

    public ByteBuffer2 getProgressInfo()
    {
        return null;
    }
    
    public String getMimeType()
    {
        return "";
    }
    
    public int getDefaultKind()
    {
        return CloudUploadTranscodeTransfer.UNKNOWN_STATE_ORDINAL;
    }

    public int getProfileOrdinal()
    {
        return Profile.NOCOMPRESS.ordinal();
    }

    public long getStartElapsedTime()
    {
        return startElapsedRealtime;
    }

    protected void setStopReason(int result)
    {
        stopReason = result;
    }

    protected void notifyStateChange()
    {            
        // The general change notice posts for every state, and state 4 adds a completion notice.
        NotificationCenter.getInstance().postNotification("transfer.state.change", null, this);
        
        if (getState() == 4) {
            NotificationCenter.getInstance().postNotification("transfer.complete", this, this);        
        }
        
        // Exactly one tracking path is chosen from the source type: bit 8 first, then mask 0x8003,
        // otherwise send-to. A type with both bit 8 and 0x8003 set, such as -1, is tracked only as
        // an upload.
        if ((getSourceDeviceType() & 8) != 0) { // upload
            // On entering state 2 with substate 1, an extra event with code 10 is sent before the
            // regular one.
            if (getState() == 2 && getSubstate() == 1) {
                EventTracker.getInstance().trackCloudUpload(getMediaItem(), 10, bytesTransferred, trackingInfo);
            }
            EventTracker.getInstance().trackCloudUpload(getMediaItem(), getState(), bytesTransferred, trackingInfo);
            if (getState() == 4) {
                AnalyticsTracker.getInstance().trackEvent("first_upload", true);
            }
        } else if ((getSourceDeviceType() & 0x8003) != 0) { // download
            EventTracker.getInstance().trackDownload(getMediaItem(), getState());
        } else if ((getSourceDeviceType() & 8) == 0 && 
                (getSourceDeviceType() & 0x8003) == 0) { // send to
            EventTracker.getInstance().trackSendTo(getMediaItem(), getState(), getSourceDeviceId(), getSourceDeviceType());
        }

        TagLogger.debug("RP-Transfer", "posting state change notification: " + state);
    }
    
    /**
     * Passed with each upload tracking event; this class never assigns it.
     */
    protected int trackingInfo;
    
    public void reportProgress()
    {
        // Substate 10 suppresses the notice, but the time is still recorded.
        if (getSubstate() != 10) {
            NotificationCenter.getInstance().postNotification("transfer.progress", null, this);
        }
        lastProgressTime = SystemClock.elapsedRealtime();
    }

    public void setBytesTransferred(long count)
    {
        bytesTransferred = count;
    }
    
    public long getBytesTransferred()
    {
        return bytesTransferred;
    }
    
    protected static void clearNotification(Transfer transfer)
    {
        int sourceType = transfer.getSourceDeviceType();
        MediaItem item = transfer.getMediaItem();
        Device device = transfer.getSourceDevice();
        // Downloads key the event on the narrowed item's device id, and send-to keys it on the
        // source device's identifier.
        MediaItem mi = item.isVirtual() ? item.filterByDeviceId(item.getDeviceID()) : item;
        if ((sourceType & 8) != 0) {
            EventTracker.getInstance().createEvent(item.getGlobalPersistentID() + "Cloud_Upload");
        } else if ((sourceType & 0x8003) != 0) {
            EventTracker.getInstance().createEvent(item.getGlobalPersistentID() + "Download" + mi.getDeviceID());
        } else if ((sourceType & 8) == 0 && 
                (sourceType & 0x8003) == 0) {
            EventTracker.getInstance().createEvent(item.getGlobalPersistentID() + "Send_To" + device.getIdentifier());
        }
    }
    
    protected synchronized void setState(int state)
    {
        boolean announce = false;
        synchronized(this) {
            // An unchanged state does nothing at all, and with an observer attached the field
            // changes without any save or notification.
            if (this.state != state) {
                this.state = state;
                announce = observer == null;
            }
        }
        if (announce) {
            // States 1, 2 and 5 stamp the item's modification date and raise a play count of 0 to
            // 1 before saving, with this object as save listener. Save errors are logged and the
            // notification still posts.
            if (state == 2 || state == 1 || state == 5) {
                try {
                MediaItem item = getMediaItem();
                item.setLastModificationDate (new Date());
                if (item.getPlayCount() == 0) {
                    item.setPlayCount(1);
                }
                MediaLibrary.getInstance().saveEntity(item, this);
                } catch (Exception e) {
                    TagLogger.error("RP-Transfer", "error updating library: " + e.getMessage());
                }
            }

            notifyStateChange();
        }
    }
    
    public boolean refreshDevices()
    {
        // Both devices are looked up again by id and must exist with device state 3.
        targetDevice = DeviceManager.getInstance().getDeviceByName(itemDeviceId);
        sourceDevice = DeviceManager.getInstance().getDeviceByName(sourceDeviceId);
        boolean result = (targetDevice != null && targetDevice.getState() == 3) && 
                (sourceDevice != null && sourceDevice.getState() == 3);
        if (result) {
            // do DNS check
            Device device;
            // The first of target or source that matches 0x188 has its base URL resolved, and that
            // lookup decides the result; if neither matches, the state check alone decides.
            if ((targetDevice.getType() & 0x188) != 0) {
                device = targetDevice;
            } else if ((sourceDevice.getType() & 0x188) != 0) {
                device = sourceDevice;
            } else {
                device = null;
            }
            if (device != null) {
                result = DnsResolver.resolveHost(device.getBaseUrl(), 4000);
            }
        }
        return result;
    }

    public boolean isDeviceOnline()
    {
        // Checks only the device that owns the item, not the other side.
        Device dev = DeviceManager.getInstance().getDeviceByName(itemDeviceId);
        return (dev != null && dev.getState() == 3);
    }

    protected String buildFileName(HttpClientBase.RequestType type) {
        // Starts from the sanitized name. For example, "clip" with DOWNLOAD_CLOUD_MP4 becomes
        // "clip.m4v", and for other types it gets the container's extension appended.
        String fileName = sanitizeFileName(mediaItem.getFileName());
        if (PathUtils.getExtension(fileName).isEmpty()) {
            if (type == HttpClientBase.RequestType.DOWNLOAD_CLOUD_MP4) {
                fileName += "." + "m4v";
            } else {
                fileName += "." + MediaFormats.getExtensionForContainerId(mediaItem.getContainerFileType());
            }
        } else {
            int category = MediaFormats.getMediaCategory(fileName);
            // A name whose extension has no known category gets the container's extension appended
            // unless the id is 0 or -1. The cloud MP4 type then swaps the last extension for m4v.
            if (category == -1) {
                int containerId = mediaItem.getContainerFileType();
                if (containerId != -1 && containerId != 0) {
                    fileName += "." + MediaFormats.getExtensionForContainerId(containerId);
                }
            }
            if (type == HttpClientBase.RequestType.DOWNLOAD_CLOUD_MP4) {
                fileName = PathUtils.withExtension(fileName, "m4v");
            }
        }
        return fileName;
    }

    // smaller chunks on a mobile connection
    protected synchronized void updateChunkSize()
    {
        // 1048576 is 1024 × 1024 bytes and 131072 is 128 × 1024 bytes; the log line is written
        // only when the size actually changes.
        int size = 1048576;
        if (Connectivity.isMobileConnected(AppContext.getInstance().getApplicationContext())) {
            size = 131072;
        }
        if (size != chunkSize)
        {
            chunkSize = size;
            TagLogger.debug("RP-Transfer", "setting chunk size to " + chunkSize);
        }
    }

    protected void showUnsupportedMediaDialog()
    {
        AlertDialogController.showSingleButtonAlertRes(R.string.transfermanager_errortitle_upload, R.string.media_file_type_not_supported,
                R.string.dialog_button_ok, new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController controller, int result) {
                // Cancelling with reason 8 happens only once the dialog's button has been handled,
                // not when the dialog is shown.
                Transfer.this.cancelWithReason(8);
            }
        });
    }

    protected void saveNewItem(MediaItem mediaItem, MediaItemGroup mediaItemGroup)
    {
        // Removal comes first, so a reconcile error below still leaves the transfer out of the
        // manager.
        TransferManager.getInstance().remove(this);
        if (mediaItem != null || mediaItemGroup != null) {
            List<MediaItem> items = new ArrayList<MediaItem>();
            // When only a group is passed, the item list still holds a single null entry.
            items.add(mediaItem);
            List<MediaItemGroup> groups = null;
            if (mediaItemGroup != null) {
                groups = new ArrayList<MediaItemGroup>();
                groups.add(mediaItemGroup);
            }

            try {
                logMediaItem("Transfer New", mediaItem);
                MediaLibrary.getInstance().reconcileChangesForDeviceWithIdentifier(sourceDevice.getIdentifier(), null, items, null, groups, null, 2, null);
            } catch (Exception e) {
                TagLogger.error("RP-Transfer", "error updating library: " + e.getMessage());
            }
        }
        // The state becomes 4 even when the reconcile failed. With an observer set, setState stays
        // silent and the observer is told here instead.
        setState(4);
        if (observer != null)
        {
            observer.onStatusChanged(this, substate);
        }
    }

    protected MediaItem createLibraryItem(String persistentId) {
        logMediaItem("Source", mediaItem);
        // Every property of the source item is copied, then the copy is pointed at the destination
        // device and the download URL.
        MediaItem item = new MediaItem(mediaItem.getAllProperties(), true);
        item.setDeviceID(sourceDevice.getIdentifier());
        item.setLibraryInsertionDate(new Date());
        item.setAssetUrl(this.downloadUrl);
        item.setPersistentID(persistentId);
        item.setGlobalPersistentID(mediaItem.getGlobalPersistentID());
        int tw = getTargetWidth();
        // A target size of 0 keeps the source's value; for example, target 1280×0 on a 1920×1080
        // source gives 1280×1080.
        item.setVideoWidth(tw == 0 ? mediaItem.getVideoWidth() : tw);
        int th = getTargetHeight();
        item.setVideoHeight(th == 0 ? mediaItem.getVideoHeight() : th);
        libraryItem = item;
        return item;
    }
    
    @Override
    public void mediaLibraryDidSave(final MediaLibrary library, Exception error)
    {
        if (error != null)
        {
            // A failed save is only logged, and the transfer's state does not change.
            TagLogger.debug("RP-Transfer", "Error saving media item");
        }
    }

    protected void logMediaItem(String label, MediaItem item) {
        StringBuilder dump = new StringBuilder();
        if (label != null) {
            dump.append(label);
            dump.append(' ');
        }
        // The label, if any, comes first, then the item's hash in hex, then one tab-indented line
        // per property.
        dump.append("MediaItem: " + Integer.toHexString(item.hashCode()));
        Map<MediaProperty,Object> map = item.getAllProperties();

        for (Map.Entry<MediaProperty, Object> entry : map.entrySet()) {
            dump.append("\n\t");
            dump.append(entry.getKey().toString());
            dump.append(": ");
            dump.append(entry.getValue().toString());
        }
        TagLogger.debug("RP-Transfer", dump.toString());
    }

    private String sanitizeFileName(String oldFileName) {
        StringBuilder sb = new StringBuilder();
        // Each of / \ : * ? " < > becomes an underscore, e.g. "a/b:c" turns into "a_b_c"; all
        // other characters pass through unchanged.
        String list = "/\\:*?\"<>";
        for (int i = 0; i < oldFileName.length(); i++) {
            char ch = oldFileName.charAt(i);
            int index = list.indexOf(ch);
            sb.append(index != -1 ? '_' : ch);
        }
        return sb.toString();
    }

    public static String trimFileName(String fileName, int extra) {
        final int MAX_LENGTH = 250;
        Charset charset = Charset.forName("UTF-8");
        String extension = PathUtils.getExtension(fileName);
        String basename = PathUtils.getBaseName(fileName);
        int baseLen = basename.length();
        // The dot is reserved even when there is no extension; for example, extension "mp4" with
        // extra 0 allows 250 − 0 − 3 − 1 = 246 bytes.
        int maxLen = MAX_LENGTH - extra - extension.length() - 1; // leave room for the dot (period)
        byte[] b = basename.getBytes(charset);
        // Length is measured in UTF-8 bytes but trimmed one char at a time from the end, so a name
        // with multi-byte chars loses fewer chars than bytes.
        while (b.length > maxLen) {
            basename = basename.substring(0, --baseLen);
            b = basename.getBytes(charset);
        }
        if (extension.length() > 0) basename = basename + "." + extension;
        TagLogger.verbose("RP-Transfer", "trimmed " + fileName + " to " + basename);
        return basename;
    }

    public void setGroupIds(List<String> groupIds) {
        TagLogger.verbose("RP-Transfer", "setGroupIds " + groupIds);
        // Keeps the list reference as passed, so later changes by the caller show through
        // getGroupIds.
        this.groupIds = groupIds;
    }

    /** the people an upload is shared with once it is done */
    protected List<String> recipients;

    public List<String> getRecipients() {
        return recipients;
    }

    public void setRecipients(List<String> recipients) {
        this.recipients = recipients;
    }

    public List<String> getGroupIds() {
        TagLogger.verbose("RP-Transfer", "getGroupIds " + groupIds);
        return this.groupIds;
    }
}
