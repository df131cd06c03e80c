/*
 * Keeps the app's media library in step with device storage by running every scan and lookup on
 * one low-priority background thread that takes messages from a priority queue. Public request
 * methods queue messages under a shared lock; run takes the message with the highest code, and a
 * new message with a higher code cancels a running scan or suspension, which is usually re-queued
 * to run again afterwards. Each scan snapshots the registered owners in beginScan, runs the video,
 * photo and music scanners, reconciles and releases the owners in endScan, and posts will-scan and
 * did-scan notifications around the work. Per-type date-added marks are persisted in AppConfig and
 * set the lower bound of incremental scans. Callers acquire before use and release when done; the
 * last release queues QUIT, which stops the thread.
 */
package com.altarel.IMP.scanner;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.SortDescriptor;
import com.altarel.util.NotificationCenter;
import com.altarel.util.PathUtils;
import com.altarel.util.StorageLocator;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.Semaphore;

// singleton. Responsibilities:
// 1. scan device storage for media items
// 2. maintain an up-to-date view of device collection in device db

public final class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient, Runnable
{
    /**
     * Shared instance managed by acquire and release; it is null before the first acquire and
     * after the last release, so getInstance can return null.
     */
    private static MediaScanner instance = null;
    /**
     * Count of outstanding acquire calls; release clamps it back to zero, so an extra release
     * never leaves it negative.
     */
    private static int refCount = 0;
    /**
     * Source of each message's serial, bumped in the ScanMessage constructor; it breaks ties
     * between messages with the same code so they run in creation order.
     */
    private static int messageSerial = 0;
    
    /**
     * Guards currentMessage, owners, suspendDepth, the date marks and the recording times; request
     * methods on caller threads and the scanner thread both synchronize on it.
     */
    private final Object lock = new Object();
    private Thread scannerThread;
    private Context context;
    /**
     * Ordered by ScanMessage.compareTo, so take returns the message with the highest code and,
     * among equal codes, the lowest serial.
     */
    private PriorityBlockingQueue<ScanMessage> messageQueue;
    /**
     * Message being dispatched on the scanner thread, or null between messages; enqueue compares
     * every new message against it to decide whether to cancel.
     */
    private ScanMessage currentMessage;
    /**
     * Registered owners, kept by sortOwners with the longest canonical root first so that a prefix
     * search hits the most specific root.
     */
    private ArrayList<ScanSession> owners;
    /**
     * Copy of owners taken in beginScan and set to null in endScan; it is non-null only while a
     * scan is running.
     */
    private ArrayList<ScanSession> scanOwners;
    /**
     * Read from StorageLocator in beginScan; findScanOwner gives no owner to any path that
     * contains it.
     */
    private String storageRoot;
    /**
     * Set by a flash scan that completes; while it is set, the next FULL_SCAN takes the chunked
     * path in runIncrementalFullScan, and any full scan that is not aborted clears it.
     */
    private boolean flashScanDone;
    /**
     * Set, and persisted as first.full.scan, whenever a FULL_SCAN message reaches endScan.
     */
    private boolean firstFullScanDone;
    /**
     * Per-type date-added marks, loaded from AppConfig at INIT and written back by
     * setMostRecentDateAdded; handleScanTypesRequest compares them with a value in seconds.
     */
    private long mostRecentVideoDate, mostRecentPhotoDate, mostRecentMusicDate;
    /**
     * Set by cancelCurrentScan, read through checkAborted and by waitWhileSuspended, and cleared
     * by run after every message.
     */
    private volatile boolean aborted;
    /**
     * Nesting depth of suspend calls; only the 0-to-1 and 1-to-0 steps queue messages.
     */
    private volatile int suspendDepth;
    /**
     * Monitor created by run just before a SUSPEND_SCANNING message becomes current and dropped
     * after it; cancelCurrentScan notifies it to end the wait.
     */
    private volatile Object suspendLock;
    /**
     * Content observers on the external video, image and audio collections; each is null when its
     * registration failed or after stopObserving.
     */
    private MediaStoreObserver videoObserver, imageObserver, audioObserver;
    /**
     * Keeps startObserving from registering the observers twice; stopObserving clears it.
     */
    private boolean observing;
    /**
     * Created for each scanFileAndWait call; onScanCompleted releases it to wake the waiting
     * scanner thread.
     */
    private Semaphore scanSemaphore;
    /**
     * Written by onScanCompleted before it releases scanSemaphore, so scanFileAndWait reads the
     * outcome of its own request.
     */
    private boolean lastScanSucceeded;
    /**
     * Wall-clock times in milliseconds, -1 while unset; isRecording tests the current time against
     * them.
     */
    private long recordingStartTime, recordingStopTime;
    
    /**
     * Only the first acquire builds the instance, from the application context rather than the
     * caller's context; later calls just raise the count.
     */
    public static synchronized void acquire(Context context)
    {
        if (refCount == 0)
        {
            instance = new MediaScanner(context.getApplicationContext());
        }
        
        ++refCount;
    }
    
    /**
     * When the count drops to zero, shutdown queues QUIT (an IOException from it is ignored) and
     * the instance is dropped; the scanner thread then processes QUIT and ends on its own.
     */
    public static synchronized void release()
    {
        --refCount;
        
        if (refCount <= 0)
        {
            if (instance != null)
            {
                try
                {
                    instance.shutdown();
                }
                catch (IOException e)
                {
                    // ignore
                }
            }
            
            refCount = 0;
            instance = null;
        }
    }
    
    /**
     * Returns null unless at least one acquire is outstanding.
     */
    public static synchronized MediaScanner getInstance()
    {
        return instance;
    }
    
    /**
     * The thread starts first and blocks in take until INIT arrives; INIT has the highest code and
     * is never cancelled, so it runs before any other message.
     */
    public MediaScanner(Context context)
    {
        this.context = context;
        owners = new ArrayList<>(2);
        // -1 marks both times as unset for isRecording.
        recordingStartTime = recordingStopTime = -1;
        messageQueue = new PriorityBlockingQueue<>();
        scannerThread = new Thread(this, "scanner");
        scannerThread.setPriority(Thread.MIN_PRIORITY);
        scannerThread.start();
        requestInit();
    }
    
    /**
     * isRecording keeps returning 1 until 6000 ms after the time stored here.
     */
    public void noteRecordingStopped()
    {
        synchronized (lock)
        {
            logInfo("noteStopRecording");
            recordingStopTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Only queues QUIT and returns without waiting for the scanner thread to finish.
     */
    public final void shutdown() throws IOException
    {
        requestQuit();
    }
    
    /**
     * Replacing an entry with the same name keeps source names unique in owners; the new session
     * is built from storageDir and the list is re-sorted so longest-root-first order holds.
     */
    public final void registerOwner(String sourceName, File storageDir) throws IOException
    {
        synchronized (lock)
        {
            // unregister any existing one with same name, just in case
            for (int i = 0; i < owners.size(); ++i)
            {
                if (owners.get(i).sourceName.equals(sourceName))
                {
                    owners.remove(i);
                    break;
                }
            }
            
            ScanSession owner = new ScanSession(sourceName, storageDir);
            owners.add(owner);
            // Collections.sort is stable, so owners whose roots have equal length stay in
            // registration order.
            sortOwners();
            logInfo("registered: " + owner);
        }
    }
    
    /**
     * An unknown name changes nothing but the re-sort; a session removed here stays in scanOwners,
     * and in use, until the running scan ends.
     */
    public final void unregisterOwner(String sourceName)
    {
        synchronized (lock)
        {
            for (int i = 0; i < owners.size(); ++i)
            {
                ScanSession owner = owners.get(i);
                
                if (owner.sourceName.equals(sourceName))
                {
                    owners.remove(i);
                    logInfo("de-registered: " + owner);
                    break;
                }
            }
            
            sortOwners();
        }
    }
    
    /**
     * Orders by root length, longest first: comparing /sdcard (7 chars) with /sdcard/DCIM (12
     * chars) returns 12 − 7 = 5, so /sdcard/DCIM sorts ahead.
     */
    private void sortOwners()
    {
        Collections.sort(owners, new Comparator()
        {
            public int compare(Object obj1, Object obj2)
            {
                ScanSession owner1 = (ScanSession)obj1;
                ScanSession owner2 = (ScanSession)obj2;
                // longer canonical path first
                return owner2.canonicalRoot.length() - owner1.canonicalRoot.length();
            }
        });
    }
    
    /**
     * Only the first of nested suspends queues SUSPEND_SCANNING; its code 4 is above every scan
     * code, so a running full, flash, incremental or file scan is cancelled and re-queued behind
     * it.
     */
    public final void suspend()
    {
        synchronized (lock)
        {
            ++suspendDepth;
            
            if (suspendDepth == 1)
            {
                logInfo("suspending");
                enqueue(new ScanMessage(ScanMessage.SUSPEND_SCANNING, null));
                // Gives the scanner thread a chance to pick up the suspension promptly.
                Thread.yield();
            }
        }
    }
    
    /**
     * Throws IllegalStateException for a resume without a matching suspend. At depth zero, RESUME
     * (code 5) is queued; if the suspension is running it is cancelled without being re-queued,
     * which wakes waitWhileSuspended.
     */
    public final void resume()
    {
        synchronized (lock)
        {
            if (suspendDepth == 0)
            {
                throw new IllegalStateException();
            }
            
            --suspendDepth;
            
            if (suspendDepth == 0)
            {
                logInfo("resuming");
                enqueue(new ScanMessage(ScanMessage.RESUME, null));
                
                // remove any pending SUSPEND messages
                Iterator iter = messageQueue.iterator();
                ScanMessage msg;
                
                // A SUSPEND_SCANNING still in the queue would otherwise run after this RESUME and
                // start a wait with nothing queued to end it.
                while (iter.hasNext())
                {
                    msg = (ScanMessage)iter.next();
                    
                    if (msg.what == ScanMessage.SUSPEND_SCANNING)
                    {
                        iter.remove();
                    }
                }
            }
        }
    }
    
    /**
     * While a FLASH_SCAN is still queued a new request is dropped along with its payload, so only
     * the first requester's payload reaches the did-scan notification; a flash scan that is
     * already running does not count as pending.
     */
    public final void requestFlashScan(Object payload)
    {
        synchronized (lock)
        {
            ScanMessage pending = findPendingMessage(ScanMessage.FLASH_SCAN);
            
            if (pending == null)
            {
                logInfo("requestFlashScan()");
                enqueue(new ScanMessage(ScanMessage.FLASH_SCAN, payload));
            }
        }
    }
    
    /**
     * Same coalescing as for flash scans: a queued FULL_SCAN absorbs later requests and keeps its
     * own payload.
     */
    public final void requestFullScan(Object payload)
    {
        synchronized (lock)
        {
            ScanMessage pending = findPendingMessage(ScanMessage.FULL_SCAN);
            
            if (pending == null)
            {
                logInfo("requestFullScan()");
                enqueue(new ScanMessage(ScanMessage.FULL_SCAN, payload));
            }
        }
    }
    
    public final void requestIncrementalScan(int scanTypes, Object payload)
    {
        synchronized (lock)
        {
            // upgrade any existing incremental scan request
            boolean upgrade = false;
            ScanMessage pending = findPendingMessage(ScanMessage.INCREMENTAL_SCAN);
            
            if (pending != null)
            {
                // Merges when both payloads are the same reference (both null included) or when
                // the queued one has none and the new one does: queued types 1 with a null payload
                // plus a request for types 2 with payload P gives one message with types 3 and
                // payload P. Two different non-null payloads give two messages.
                if (pending.payload == payload || (payload != null && pending.payload == null))
                {
                    upgrade = true;
                }
            }
            
            if (upgrade)
            {
                // The merged message keeps its code and serial, so its place in the queue does not
                // change.
                logInfo("requestIncrementalScan(" + scanTypes + ") [UPGRADE]");
                ((IncrementalScanMessage)pending).scanTypes |= scanTypes;
                ((IncrementalScanMessage)pending).payload = payload;
            }
            else
            {
                logInfo("requestIncrementalScan(" + scanTypes + ")");
                enqueue(new IncrementalScanMessage(scanTypes, payload));
            }
        }
    }
    
    /**
     * A null callback drops the request; otherwise the lookup runs later on the scanner thread,
     * which also invokes the callback.
     */
    public final void requestMediaItemForUri(Uri uri, UriCallback callback)
    {
        if (callback != null)
        {
            synchronized (lock)
            {
                logInfo("requestMediaItemForUri(" + uri + ")");
                enqueue(new MediaItemUriMessage(uri, callback));
            }
        }
    }
    
    /**
     * firstDate is in milliseconds (handleScanTypesRequest divides it by 1000); limit goes to the
     * library query, and the callback runs on the scanner thread.
     */
    public final void requestMediaItemsForScanTypes(int scanTypes, long firstDate, int limit, ScanTypesCallback callback)
    {
        if (callback != null)
        {
            synchronized (lock)
            {
                logInfo("requestMediaItemsForScanTypes(" + firstDate + ")");
                enqueue(new MediaItemsMessage(scanTypes, firstDate, limit, callback));
            }
        }
    }
    
    public final String toSandboxPath(String path)
    {
        return "sbx:/" + path;
    }
    
    /**
     * Throws IllegalArgumentException when no registered root is a prefix of path; passing master
     * as false means the caller gets a new AlbumGroup that is not stored in the owner's cache.
     */
    public final MediaItemGroup getGroupForPath(String path)
    {
        ScanSession owner = findOwner(path);
        
        if (owner == null)
        {
            throw new IllegalArgumentException("MS: path not owned by anyone: " + path);
        }
        
        return getOrCreateGroup(path, false, owner);
    }
    
    /**
     * Throws the same way for an unowned path; the result is what the owner's computeScanFlags
     * returns for the path and flag.
     */
    public final int countItemsForPath(String path, boolean incremental)
    {
        ScanSession owner = findOwner(path);
        
        if (owner == null)
        {
            throw new IllegalArgumentException("MS: path not owned by anyone: " + path);
        }
        
        return owner.computeScanFlags(path, incremental);
    }
    
    /**
     * Returns the first owner whose canonical root is a string prefix of path, which by the sort
     * order is the longest matching root, or null when none matches; the list is read under the
     * lock.
     */
    private ScanSession findOwner(String path)
    {
        ScanSession owner = null;

        synchronized (lock)
        {
            for (ScanSession candidate : owners)
            {
                if (path.startsWith(candidate.canonicalRoot))
                {
                    owner = candidate;
                    break;
                }
            }
        }

        return owner;
    }
    
    /**
     * Called once, from the constructor.
     */
    private void requestInit()
    {
        synchronized (lock)
        {
            logInfo("requestInit()");
            enqueue(new ScanMessage(ScanMessage.INIT, null));
        }
    }
    
    /**
     * Clearing first drops every pending request, so their callbacks are never invoked; QUIT (code
     * 9) then cancels a running scan or suspension without re-queueing it, while a running lookup
     * finishes normally.
     */
    private void requestQuit()
    {
        synchronized (lock)
        {
            logInfo("requestQuit()");
            messageQueue.clear();
            enqueue(new ScanMessage(ScanMessage.QUIT, null));
        }
    }
    
    // currentMessage may be null and that's ok
    private void enqueue(ScanMessage msg)
    {
        // Priority rule: a new message with a higher code than the running one cancels the running
        // one. A running message that was cancelled is then put back in the queue so it runs again
        // after the new one. It keeps its old serial, so it sorts ahead of later messages with the same code.
        // QUIT never re-queues the running message. RESUME does not re-queue a running SUSPEND,
        // which is how a suspension ends.
        messageQueue.put(msg);
        
        // if incoming messages have higher priority than current one, abort
        if (currentMessage != null && msg.what > currentMessage.what)
        {
            // cancelCurrentScan returns null for codes it does not cancel (INIT, RESUME,
            // RESOLVE_URI, RESOLVE_TYPES, QUIT), so those keep running and are not queued twice.
            // With a FULL_SCAN (0) running and a RESOLVE_URI (7) arriving, the scan is aborted and
            // re-queued, the lookup runs, and then the scan starts again.
            ScanMessage cancelled = cancelCurrentScan();
            
            // do not queue duplicate current
            if (cancelled != null && msg.what != ScanMessage.QUIT &&
                (msg.what != ScanMessage.RESUME || currentMessage.what != ScanMessage.SUSPEND_SCANNING))
            {
                // The scan restarts from beginScan when it is taken again; work done before the
                // abort is not resumed.
                messageQueue.put(currentMessage);
            }
        }
    }
    
    // returns cancelled message
    private ScanMessage cancelCurrentScan()
    {
        ScanMessage msg = null;
        
        if (currentMessage != null)
        {
            // Scan messages are aborted by setting the flag read by checkAborted and cancelling
            // every registered owner; RESOLVE_PATH belongs to this set because resolving a path
            // can run fileScan.
            int msgCode = currentMessage.what;
            
            // cancel current scan-based op
            if (msgCode == ScanMessage.FULL_SCAN || msgCode == ScanMessage.FLASH_SCAN ||
                msgCode == ScanMessage.INCREMENTAL_SCAN || msgCode == ScanMessage.FILE_SCAN ||
                msgCode == ScanMessage.RESOLVE_PATH)
            {
                msg = currentMessage;
                aborted = true;
                
                for (ScanSession owner : owners)
                {
                    owner.cancel();
                }
            }
            
            // For a suspension the flag ends the loop in waitWhileSuspended and notifyAll wakes
            // it; suspendLock is non-null here because run creates it under the lock before a
            // SUSPEND_SCANNING message becomes current.
            if (msgCode == ScanMessage.SUSPEND_SCANNING)
            {
                aborted = true;
                msg = currentMessage;
                
                synchronized (suspendLock)
                {
                    suspendLock.notifyAll();
                }
            }
        }
        
        return msg;
    }
    
    /**
     * Linear scan of the queue's iterator, which follows no priority order, so with several
     * messages of one code any of them may be returned; null when none is queued. Callers hold the
     * lock.
     */
    private ScanMessage findPendingMessage(int messageCode)
    {
        Iterator iter = messageQueue.iterator();
        ScanMessage pending = null;
        ScanMessage msg;
        
        while (iter.hasNext())
        {
            msg = (ScanMessage)iter.next();
            
            if (msg.what == messageCode)
            {
                pending = msg;
                break;
            }
        }
        
        return pending;
    }
    
    public final void run()
    {
        boolean quit = false;
        ScanMessage msg;
        
        while (!quit)
        {
            try
            {
                // Blocks until a message is queued; an interrupt just retries the take.
                msg = messageQueue.take();
            }
            catch (InterruptedException e)
            {
                continue;
            }
            
            synchronized (lock)
            {
                // The monitor must exist before currentMessage is set, since cancelCurrentScan,
                // running under the same lock, synchronizes on it as soon as a suspension is
                // current.
                if (msg.what == ScanMessage.SUSPEND_SCANNING)
                {
                    suspendLock = new Object();
                }
                
                currentMessage = msg;
            }
            
            try
            {
                // AbortedException means the message was cancelled and is not logged; any other
                // exception is logged and the loop moves on to the next message.
                dispatch(msg);
            }
            catch (Exception e)
            {
                if (!(e instanceof AbortedException))
                {
                    logError("run", e);
                }
            }
            
            // aborted is cleared only after dispatch returns, so a cancelled scan keeps seeing it
            // while it unwinds and the next message starts with it false.
            synchronized (lock)
            {
                currentMessage = null;
                suspendLock = null;
                aborted = false;
            }

            // QUIT is dispatched like any other message first, so the observers are unregistered
            // before the loop ends.
            quit = (msg.what == ScanMessage.QUIT);
        }
    }
    
    private void dispatch(ScanMessage msg)
    {
        switch (msg.what)
        {
            case ScanMessage.INIT:
                loadMostRecentDates();
                break;
            
            case ScanMessage.SUSPEND_SCANNING:
                waitWhileSuspended();
                break;
            
            case ScanMessage.RESUME:
                onResumed();
                break;
            
            // After a flash scan has completed, a full scan runs in chunks that reconcile as they
            // go; otherwise every item is scanned in one pass.
            case ScanMessage.FULL_SCAN:
                if (flashScanDone)
                {
                    runIncrementalFullScan(msg.payload);
                }
                else
                {
                    fullScan(msg.payload);
                }
                
                break;
            
            case ScanMessage.FLASH_SCAN:
            {
                // The same type masks that handleScanTypesRequest uses for video, photo and music.
                // When the library already holds all three types only newer items are scanned
                // (types 1|2|4 = 7); if any type is empty a flash scan adds a first batch.
                int videoCount = countLibraryItems(65280);
                int photoCount = countLibraryItems(65536);
                int musicCount = countLibraryItems(1);
                
                if (videoCount != 0 && photoCount != 0 && musicCount != 0)
                {
                    incrementalScan(7, true, msg.payload);
                }
                else
                {
                    flashScan(msg.payload, videoCount, photoCount, musicCount);
                }
                break;
            }
            
            case ScanMessage.INCREMENTAL_SCAN:
                incrementalScan(((IncrementalScanMessage)msg).scanTypes, true, msg.payload);
                break;

			case ScanMessage.FILE_SCAN:
				fileScan(((FileScanMessage)msg).path, msg.payload);
				break;
			
            case ScanMessage.RESOLVE_PATH:
            {
                // Path and URI lookups run on this thread and call their callbacks from here.
                ResolvePathMessage mpMsg = (ResolvePathMessage)msg;
                
                resolveItemForPath(mpMsg.path, mpMsg.allowScan, mpMsg.callback);
                break;
            }
            
            case ScanMessage.RESOLVE_URI:
            {
                MediaItemUriMessage miuMsg = (MediaItemUriMessage)msg;
                resolveMediaItemForUri(miuMsg.uri, miuMsg.callback);
                break;
            }
                
            case ScanMessage.RESOLVE_TYPES:
            {
                MediaItemsMessage mimtMsg = (MediaItemsMessage)msg;
                handleScanTypesRequest(mimtMsg.scanTypes, mimtMsg.sinceMillis, mimtMsg.limit, mimtMsg.callback);
                break;
            }
                
            case ScanMessage.QUIT:
                quit();
                break;
            
            // Unknown codes are logged and skipped.
            default:
                logInfo("?? msg.what == " + msg.what);
                break;
        }
    }
    
    /**
     * Marks that were never stored load as 0, the same start value fullScan uses for a complete
     * scan; the observers are registered only after the marks are in place.
     */
    private void loadMostRecentDates()
    {
        synchronized (lock)
        {
            mostRecentVideoDate = AppConfig.getLong(getDateAddedPrefKey(1), 0L);
            mostRecentPhotoDate = AppConfig.getLong(getDateAddedPrefKey(2), 0L);
            mostRecentMusicDate = AppConfig.getLong(getDateAddedPrefKey(4), 0L);
            logInfo("init: most-recent-date-added-video: " + mostRecentVideoDate);
            logInfo("init: most-recent-date-added-photo: " + mostRecentPhotoDate);
            logInfo("init: most-recent-date-added-music: " + mostRecentMusicDate);
        }
        
        startObserving();
        logInfo("inited");
    }
    
    /**
     * Clearing owners makes any later findOwner call return null.
     */
    private void quit()
    {
        logInfo("quitting");
        stopObserving();
        owners.clear();
    }
    
    /**
     * Blocks the scanner thread, and with it every queued message, until cancelCurrentScan sets
     * aborted and notifies; the loop re-checks the flag after each wake, and an interrupt ends the
     * wait early.
     */
    private void waitWhileSuspended()
    {
        synchronized (suspendLock)
        {
            try
            {
                while (!aborted)
                {
                    suspendLock.wait();
                }
            }
            catch (InterruptedException e)
            {
                // ignore
            }
        }
    }
    
    /**
     * Nothing is left to do here: the wait already ended when RESUME cancelled the suspension, and
     * scans re-queued by suspend run next by priority.
     */
    private void onResumed()
    {
    }
    
    private void flashScan(Object payload, int videoCount, int photoCount, int musicCount)
    {
        // Quotas apply only to types with few items in the library: 40 photos gives a 200-photo
        // quota, while 300 photos gives 0.
        int scanPhotos = photoCount < 200 ? 200 : 0;
        int scanVideos = videoCount < 75 ? 75 : 0;
        int scanMusic = musicCount < 25 ? 25 : 0;
        int photosScanned = 0;
        int videosScanned = 0;
        int musicScanned = 0;
        logInfo("flashScan [BEGIN]");
        beginScan(ScanMessage.FLASH_SCAN);
        // scan photos, videos
        VideoScanner videoScanner = new VideoScanner(this);
        PhotoScanner photoScanner = new PhotoScanner(this);
        MusicScanner musicScanner = new MusicScanner(this);
        
        try
        {
            photosScanned = photoScanner.scan2(scanPhotos, 0L, true);
            // Unused photo quota goes to videos: a 200 quota with 120 photos scanned gives a video
            // limit of 75 + 80 = 155.
            videosScanned = videoScanner.scan2(scanVideos + (scanPhotos - photosScanned), 0L, true);
            musicScanned = musicScanner.scan2(scanMusic, 0L, false);
            logInfo("flashScan [REC] (v:" + videosScanned + "|p:" + photosScanned + "|m:" + musicScanned + ")");
            
            for (ScanSession owner : scanOwners)
            {
                owner.reconcileFlash();
            }
            
            // Set only when all three scans and the owner reconciliation finish without throwing.
            flashScanDone = true;
        }
        catch (Exception e)
        {
            // Any exception, an abort included, zeroes the counts, so no date mark moves and
            // flashScanDone is not set by this run.
            videosScanned = 0;
            photosScanned = 0;
            musicScanned = 0;
        }
        
        // A mark moves only for a type that yielded items, to that scanner's last date added.
        if (videosScanned > 0)
        {
            setMostRecentDateAdded(1, videoScanner.getLastDateAdded());
        }
        
        if (photosScanned > 0)
        {
            setMostRecentDateAdded(2, photoScanner.getLastDateAdded());
        }
        
        if (musicScanned > 0)
        {
            setMostRecentDateAdded(4, musicScanner.getLastDateAdded());
        }
        
        endScan(ScanMessage.FLASH_SCAN, photosScanned, videosScanned, musicScanned, false, payload);
        logInfo("flashScan [END]");
    }
    
    private void fullScan(Object payload)
    {
        logInfo("fullScan [BEGIN]");
        beginScan(ScanMessage.FULL_SCAN);
        int photosScanned = 0;
        int videosScanned = 0;
        int musicScanned = 0;
        // This local shadows the field and records only whether the failure was a cancellation.
        boolean aborted = false;
        // Must follow beginScan, because the one-time system scan of owner folders iterates
        // scanOwners.
        fixDownloadsFolder();
        
        // scan photos, videos
        VideoScanner videoScanner = new VideoScanner(this);
        PhotoScanner photoScanner = new PhotoScanner(this);
        MusicScanner musicScanner = new MusicScanner(this);
        
        try
        {
            // Start value 0 and no limit, so each type is scanned completely.
            videosScanned = videoScanner.scan2(Integer.MAX_VALUE, 0L, false);
            photosScanned = photoScanner.scan2(Integer.MAX_VALUE, 0L, false);
            musicScanned = musicScanner.scan2(Integer.MAX_VALUE, 0L, false);
            logInfo("fullScan [REC] (v:" + videosScanned + "|p:" + photosScanned + "|m:" + musicScanned + ")");
            
            for (ScanSession owner : scanOwners)
            {
                owner.reconcileFullIfChanged();
            }
            
            // Stats are sent only after a pass that did not throw.
            EventTracker.getInstance().trackCameraRollStats(videosScanned, photosScanned);
        }
        catch (Exception e)
        {
            logError("fullScan - error", e);
            aborted = (e instanceof AbortedException);
            musicScanned = 0;
            photosScanned = 0;
            videosScanned = 0;
        }
        
        // an aborted scan keeps the flash scan done flag
        if (!aborted)
        {
            // A cancelled scan is re-queued and keeps the flag, so the retry takes the same branch
            // in dispatch; otherwise the next FULL_SCAN runs fullScan.
            flashScanDone = false;
        }
        
        if (videosScanned > 0)
        {
            setMostRecentDateAdded(1, videoScanner.getLastDateAdded());
        }
        
        if (photosScanned > 0)
        {
            setMostRecentDateAdded(2, photoScanner.getLastDateAdded());
        }
        
        if (musicScanned > 0)
        {
            setMostRecentDateAdded(4, musicScanner.getLastDateAdded());
        }
        
        endScan(ScanMessage.FULL_SCAN, photosScanned, videosScanned, musicScanned, false, payload);
        logInfo("fullScan [END]");
    }
    
    private void runIncrementalFullScan(Object payload)
    {
        logInfo("incrementalFullScan [BEGIN]");
        // Reported as FULL_SCAN, so endScan also records the first full scan.
        beginScan(ScanMessage.FULL_SCAN);
        int photosScanned = 0;
        int videosScanned = 0;
        int musicScanned = 0;
        boolean aborted = false;
        fixDownloadsFolder();
        
        // scan photos, videos
        VideoScanner videoScanner = new VideoScanner(this);
        PhotoScanner photoScanner = new PhotoScanner(this);
        MusicScanner musicScanner = new MusicScanner(this);
        
        // Invoked by the type scanners during a scan; each call reconciles, releases and resets
        // every owner, so the library is updated in pieces, and advances that type's date mark.
        MediaTypeScanner.ProgressListener2 progress = new MediaTypeScanner.ProgressListener2()
        {
            @Override
            public void onProgress(MediaTypeScanner scanner, int count) throws AbortedException
            {
                int mediaType = scanner.getMediaType();
                // Only the calling scanner's own type gets the count in the log line.
                int videoCount = mediaType == 1 ? count : 0;
                int photoCount = mediaType == 2 ? count : 0;
                int musicCount = mediaType == 4 ? count : 0;
                logInfo("incrementalFullScan [REC] (v:" + videoCount + "|p:" + photoCount + "|m:" + musicCount + ")");
                
                for (ScanSession owner : scanOwners)
                {
                    owner.reconcileIncremental();
                    owner.release();
                    owner.reset();
                }
                
                if (count > 0)
                {
                    synchronized (lock)
                    {
                        // Math.max keeps the mark from moving back: an old mark of 1500 and a
                        // scanner value of 1200 leave it at 1500.
                        long oldDate = getMostRecentDateAdded(mediaType);
                        setMostRecentDateAdded(mediaType, Math.max(scanner.getLastDateAdded(), oldDate));
                    }
                }
            }
        };
        
        try
        {
            // Types run in turn, video, photo, then music; an exception from one stops the rest.
            videosScanned = videoScanner.scanWithListener(900, Integer.MAX_VALUE, 0L, progress);
            photosScanned = photoScanner.scanWithListener(900, Integer.MAX_VALUE, 0L, progress);
            musicScanned = musicScanner.scanWithListener(900, Integer.MAX_VALUE, 0L, progress);
        }
        catch (Exception e)
        {
            // Marks already advanced by the listener stay where they are after a failure, since
            // only the listener moves them in this method.
            logError("incrementalFullScan - error", e);
            aborted = (e instanceof AbortedException);
            musicScanned = 0;
        }
        
        // an aborted scan keeps the flash scan done flag
        if (!aborted)
        {
            flashScanDone = false;
        }
        
        if (aborted)
        {
            logInfo("incrementalFullScan [CANCELED]");
        }
        else
        {
            logInfo("incrementalFullScan [SUM] (v:" + videosScanned + "|p:" + photosScanned + "|m:" + musicScanned + ")");
        }
        
        endScan(ScanMessage.FULL_SCAN, photosScanned, videosScanned, musicScanned, false, payload);
        logInfo("incrementalFullScan [END]");
    }
    
    private void incrementalScan(int scanTypes, boolean upgradable, Object payload)
    {
        int photosScanned = 0;
        int videosScanned = 0;
        int musicScanned = 0;
        logInfo("incrementalScan(" + scanTypes + ", " + upgradable + ") [BEGIN]");
        // The notifications report this scan as a FLASH_SCAN.
        beginScan(ScanMessage.FLASH_SCAN);
        VideoScanner videoScanner = new VideoScanner(this);
        PhotoScanner photoScanner = new PhotoScanner(this);
        MusicScanner musicScanner = new MusicScanner(this);
        
        try
        {
            // Each requested bit scans only items after that type's stored mark; scanTypes 5 scans
            // video and music and skips photos.
            if ((scanTypes & 1) != 0)
            {
                videosScanned = videoScanner.scan2(Integer.MAX_VALUE, getMostRecentDateAdded(1), false);
            }
            
            if ((scanTypes & 2) != 0)
            {
                photosScanned = photoScanner.scan2(Integer.MAX_VALUE, getMostRecentDateAdded(2), false);
            }
            
            if ((scanTypes & 4) != 0)
            {
                musicScanned = musicScanner.scan2(Integer.MAX_VALUE, getMostRecentDateAdded(4), false);
            }
            
            logInfo("incrementalScan [REC] (v:" + videosScanned + "|p:" + photosScanned + "|m:" + musicScanned + ")");
            
            for (ScanSession owner : scanOwners)
            {
                owner.reconcileIncremental();
            }
        }
        catch (Exception e)
        {
            // On failure no mark moves and the did-scan notification carries zero counts.
            videosScanned = 0;
            photosScanned = 0;
            musicScanned = 0;
        }
        
        if (videosScanned > 0)
        {
            setMostRecentDateAdded(1, videoScanner.getLastDateAdded());
        }
        
        if (photosScanned > 0)
        {
            setMostRecentDateAdded(2, photoScanner.getLastDateAdded());
        }
        
        if (musicScanned > 0)
        {
            setMostRecentDateAdded(4, musicScanner.getLastDateAdded());
        }
        
        endScan(ScanMessage.FLASH_SCAN, photosScanned, videosScanned, musicScanned, upgradable, payload);
        logInfo("incrementalScan [END]");
    }
    
    private boolean fileScan(String path, Object payload)
    {
        logInfo("fileScan(" + path + ") [BEGIN]");
        // The notifications report this scan as an INCREMENTAL_SCAN.
        beginScan(ScanMessage.INCREMENTAL_SCAN);
        boolean ok = false;
        boolean scanned = false;
        int videoCount = 0;
        int photoCount = 0;
        int musicCount = 0;

        try
        {
            // Scanners are tried in the order photo, video, music; the first one that accepts the
            // path wins and its type gets a count of 1.
            scanned = new PhotoScanner(this).scanFile(path);
            photoCount = scanned ? 1 : 0;

            if (!scanned && (scanned = new VideoScanner(this).scanFile(path)))
            {
                videoCount = 1;
            }

            if (!scanned && (scanned = new MusicScanner(this).scanFile(path)))
            {
                musicCount = 1;
            }

            // Owners are reconciled and ok becomes true only when some scanner accepted the file.
            if (scanned)
            {
				ok = true;
				logInfo("fileScan [REC] (v:" + videoCount + "|p:" + photoCount + "|m:" + musicCount + ")");
	            
	            for (ScanSession owner : scanOwners)
	            {
					owner.reconcileIncremental();
				}
			}
        }
        catch (Exception e)
        {
            // ignore
        }
        
        // Runs even after an exception, so the owners are released and the did-scan notification
        // is posted.
        endScan(ScanMessage.INCREMENTAL_SCAN, photoCount, videoCount, musicCount, false, payload);
        logInfo("fileScan [END]");
        
		return ok;
    }
    
    private void resolveItemForPath(String path, boolean canScan, PathCallback callback)
    {
        MediaQuery query;
        MediaItem item = null;
        List<MediaItem> items;
        
        // try to find path in the library
        query = MediaQuery.forUrl(URL.fromFilePath(path));
        // Filtered query, unlike the unfiltered counts in countLibraryItems.
        query.setFiltered(true);
        items = MediaLibrary.getInstance().executeBlockingQuery(query);

        // if not there, may be new file; scan and retry
        if (!items.isEmpty())
        {
            callback.onPathResolved(this, path, items.get(0));
        }
        else
        {
			// On a miss, fileScan runs, then the system media scanner is asked to index the file
			// while this thread waits; only when that succeeds is fileScan repeated and the query
			// run again.
			fileScan(path, null);
			boolean scanned = scanFileAndWait(path);
			
			// retry query if the file scan after the system scan found the file
			if (scanned && fileScan(path, null))
			{
				items = MediaLibrary.getInstance().executeBlockingQuery(query);
				item = !items.isEmpty() ? items.get(0) : null;
			}
			
			// With no library match and canScan set, an item is built straight from the path; it
			// stays null when no owner covers the path.
			if (item == null && canScan)
			{
				item = createMediaItemForPath(path);
			}
			
			// Every way through this method ends in exactly one callback call, with a null item
			// when nothing was found.
			callback.onPathResolved(this, path, item);
        }
    }
    
    private MediaItem createMediaItemForPath(String path)
    {
        ScanSession owner = findOwner(path);
        logDebug("Can't resolve path to MI: " + path + " hasDirectoryOwner: " + (owner != null));
        // MediaItemFactory receives the owner, so the item is tied to that owner's source.
        return owner != null ? MediaItemFactory.fromPath(path, owner) : null;
    }
    
    private void resolveMediaItemForUri(Uri uri, UriCallback callback)
    {
        Cursor cursor = null;
        String path = null;
        
        try
        {
            // Reads the file path from the DATA column of the first row; no row, or a query that
            // throws, leaves path null.
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            
            if (cursor != null && cursor.moveToFirst())
            {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            }
        }
        catch (Exception e)
        {
            logError("requestMediaItemForUri - error", e);
        }
        finally
        {
            // Closed in finally so the cursor is released even when reading it throws.
            if (cursor != null)
            {
                cursor.close();
            }
        }
        
        if (path == null)
        {
            // Without a path the callback gets null straight away.
            callback.mediaScannerDidCompleteMediaItemForUriRequest(this, uri, null);
        }
        else
        {
            MediaQuery query;
            List<MediaItem> items;
            
            // synchronous lookup in library
            query = MediaQuery.forUrl(URL.fromFilePath(path));
            items = MediaLibrary.getInstance().executeBlockingQuery(query);
            
            if (!items.isEmpty())
            {
                callback.mediaScannerDidCompleteMediaItemForUriRequest(this, uri, items.get(0));
            }
            else
            {
				// synchronous file scan
				if (fileScan(path, null))
				{
	                items = MediaLibrary.getInstance().executeBlockingQuery(query);
	                
	                if (!items.isEmpty())
	                {
	                    callback.mediaScannerDidCompleteMediaItemForUriRequest(this, uri, items.get(0));
	                    return;
	                }
				}
				
				callback.mediaScannerDidCompleteMediaItemForUriRequest(this, uri, null);
			}
        }
    }
    
    private void handleScanTypesRequest(int scanTypes, long sinceMillis, int limit, ScanTypesCallback callback)
    {
        List<MediaItem> result = new ArrayList<>();
        int photoCount = 0, videoCount = 0, musicCount = 0;
        // Stored marks are compared in seconds: 1,500,000 ms becomes 1,500 s.
        long sinceSeconds = sinceMillis  / 1000;
        // A type is scanned only when its mark is at or before the requested time: a mark of 1,200
        // with since 1,500 scans from 1,500, while a mark of 1,800 skips the type.
        boolean scanVideo = getMostRecentDateAdded(1) <= sinceSeconds;
        boolean scanPhoto = getMostRecentDateAdded(2) <= sinceSeconds;
        boolean scanMusic = getMostRecentDateAdded(4) <= sinceSeconds;
        logInfo("handleMediaItemsForScanTypesScan(" + sinceMillis + ") [BEGIN]");
        // The notifications report this scan as a FILE_SCAN.
        beginScan(ScanMessage.FILE_SCAN);
        VideoScanner videoScanner = new VideoScanner(this);
        PhotoScanner photoScanner = new PhotoScanner(this);
        MusicScanner musicScanner = new MusicScanner(this);
        
        try
        {
			if ((scanTypes & 1) != 0 && scanVideo)
			{
				videoCount = videoScanner.scan2(Integer.MAX_VALUE, sinceSeconds, false);
			}
			
			if ((scanTypes & 2) != 0 && scanPhoto)
			{
				photoCount = photoScanner.scan2(Integer.MAX_VALUE, sinceSeconds, false);
			}
			
			if ((scanTypes & 4) != 0 && scanMusic)
	        {
				musicCount = musicScanner.scan2(Integer.MAX_VALUE, sinceSeconds, false);
	        }
            
            logInfo("handleMediaItemsForScanTypes [REC] (v:" + videoCount + "|p:" + photoCount + "|m:" + musicCount + ")");
            
            for (ScanSession owner : scanOwners)
            {
                owner.reconcileIncremental();
            }
		}
        catch (Exception e)
        {
			logError("handleMediaItemsForScanTypes - error", e);
			musicCount = 0;
			photoCount = 0;
			videoCount = 0;
        }
        
        // The query mask holds only types that gained items here, so when nothing new was scanned
        // the callback gets an empty list; no date mark is changed by this method.
        int mediaTypes = 0;
        
        if (photoCount > 0)
        {
            mediaTypes |= 65536;
        }
         
	    if (videoCount > 0)
	    {
	        mediaTypes |= 0xff00;
	    }
	    
	    if (musicCount > 0)
	    {
	        mediaTypes |= 1;
	    }
	    
	    if (mediaTypes != 0)
    	{
	        // The Date is built from the original milliseconds, not the seconds value used for
	        // scanning, and limit is passed through.
	        MediaQuery query = MediaQuery.forItemTypeDeviceDateLimit(
	        		mediaTypes, null,
	        		247,
	        		new SortDescriptor(MediaItem.PROPERTY_LIBRARY_INSERTION_DATE, false),
	        		new Date(sinceMillis), limit);
	        result = MediaLibrary.getInstance().executeBlockingQuery(query);
	    }
        
	    endScan(ScanMessage.FILE_SCAN, photoCount, videoCount, musicCount, false, null);
        logInfo("handleMediaItemsForScanTypesScan(" + sinceMillis + ") [END]");
        
        // Runs on the scanner thread after the did-scan notification, echoing the requested
        // scanTypes and sinceMillis.
        callback.mediaScannerDidCompleteMediaItemsForScanTypesRequest(scanTypes, sinceMillis, result);
    }
    
    final ContentResolver getContentResolver()
    {
        // Package-level access to the application context's content resolver.
        return context.getContentResolver();
    }
    
    /**
     * Throws once cancelCurrentScan has set aborted; scan code that calls this unwinds with
     * AbortedException, which run does not log.
     */
    final void checkAborted() throws AbortedException
    {
        synchronized (lock)
        {
            if (aborted)
            {
                throw new AbortedException();
            }
        }
    }
    
    /**
     * Type codes are 1 video, 2 photo and 4 music; any other code is logged and yields 0.
     */
    final long getMostRecentDateAdded(int mediaType)
    {
        long date = 0;
        
        synchronized (lock)
        {
            switch (mediaType)
            {
                case 1:
                    date = mostRecentVideoDate;
                    break;
                
                case 2:
                    date = mostRecentPhotoDate;
                    break;
                
                case 4:
                    date = mostRecentMusicDate;
                    break;
                
                default:
                    logInfo("??: " + mediaType);
                    break;
            }
        }
        
        return date;
    }
    
    /**
     * Stores the value as given, even if it is lower than before, and persists it at once under
     * the type's AppConfig key; runIncrementalFullScan applies Math.max itself before calling.
     */
    final void setMostRecentDateAdded(int mediaType, long value)
    {
        synchronized (lock)
        {
            switch (mediaType)
            {
                case 1:
                    mostRecentVideoDate = value;
                    logInfo("set most-recent-date-added-video: " + value);
                    break;
                
                case 2:
                    mostRecentPhotoDate = value;
                    logInfo("set most-recent-date-added-photo: " + value);
                    break;
                
                case 4:
                    mostRecentMusicDate = value;
                    logInfo("set most-recent-date-added-music: " + value);
                    break;
                
                default:
                    logInfo("??: " + mediaType);
                    break;
            }
            
            AppConfig.putLong(getDateAddedPrefKey(mediaType), value);
        }
    }
    
    /**
     * Maps the same three type codes to preference keys; any other code is logged and yields null.
     */
    private String getDateAddedPrefKey(int mediaType)
    {
        String key = null;
        
        switch (mediaType)
        {
            case 1:
                key = "scanner_most_recent_date_added_video";
                break;
            
            case 2:
                key = "scanner_most_recent_date_added_photo";
                break;
            
            case 4:
                key = "scanner_most_recent_date_added_music";
                break;
            
            default:
                logInfo("??: " + mediaType);
                break;
        }
        
        return key;
    }
    
    private void beginScan(int scanType)
    {
        Map<String, Object> details = new HashMap<>(1);
        details.put("scan.type", scanType);
        // Posted on the scanner thread before the owners are snapshotted.
        NotificationCenter.getInstance().postNotification("scanner.will.scan", details, this);

        // Refreshed at the start of each scan for findScanOwner.
        storageRoot = StorageLocator.getInstance().getMovieInstagramDir();
        
        synchronized (lock)
        {
            // The copy lets registerOwner and unregisterOwner change owners during a scan without
            // disturbing the loops that walk scanOwners.
            scanOwners = new ArrayList<>(owners);
        }
        
        for (ScanSession owner : scanOwners)
        {
            owner.reset();
        }
    }
    
    private void endScan(int scanType, int scannedPhotos, int scannedVideos, int scannedMusic, boolean upgradable, Object payload)
    {
        Map<String, Object> details = new HashMap<>(4);
        details.put("scan.type", scanType);
        details.put("end.scan.photo.count", scannedPhotos);
        details.put("end.scan.video.count", scannedVideos);
        details.put("end.scan.music.count", scannedMusic);
        
        if (payload != null)
        {
            details.put("scan.tag", payload);
        }
        
        // release scan sessions
        for (ScanSession owner : scanOwners)
        {
            owner.release();
        }
        
        // null marks that no scan is running; findScanOwner relies on being called only between
        // beginScan and endScan.
        scanOwners = null;
        
        // Every FULL_SCAN that reaches this point sets the flag, including failed or cancelled
        // ones.
        if (scanType == ScanMessage.FULL_SCAN)
        {
            firstFullScanDone = true;
            AppConfig.putBoolean("first.full.scan", true);
        }
        
        // Posted last, after every session has been released.
        NotificationCenter.getInstance().postNotification("scanner.did.scan", details, this);
    }

    /**
     * Sums, over every registered owner, a library count filtered by the owner's source name as
     * device ID and by the given media type value; with no owners the result is 0. The lock is
     * held across the queries, so registration waits for them.
     */
    private int countLibraryItems(int mediaType)
    {
        MediaLibrary library = MediaLibrary.getInstance();
        MediaQuery query;
        int count = 0;

        synchronized (lock)
        {
            for (ScanSession owner : owners)
            {
                query = new MediaQuery(0);
                query.addPredicate(new MediaPropertyPredicate(owner.sourceName, MediaItem.PROPERTY_DEVICE_ID, 0));
                query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(mediaType), MediaItem.mediaType, 8));
                query.setFiltered(false);
                count += library.countEntitiesByQuery(query);
            }
        }

        return count;
    }

    // owner of a path met during a scan; paths in the app's own folders have none
    final ScanSession findScanOwner(String path)
    {
        ScanSession owner = null;
        AppConfig config = ConfigManager2.getConfig();

        // Uses contains rather than a prefix test, so a path holding one of the app's folders or
        // the storage root anywhere inside it gets no owner; when storageRoot is null only the
        // three app paths are checked.
        if (!path.contains(config.getAppCachePath()) && !path.contains(config.getAppDataPath())
                && !path.contains(config.getAppTempPath())
                && (storageRoot == null || !path.contains(storageRoot)))
        {
            // scanOwners is copied from the sorted owners, so the first prefix match is the
            // longest root.
            for (ScanSession candidate : scanOwners)
            {
                if (path.startsWith(candidate.canonicalRoot))
                {
                    return candidate;
                }
            }

            return null;
        }

        return owner;
    }

    private void startObserving()
    {
        // Each registration is tried on its own, so one failure leaves only that observer null;
        // observing becomes true even if all three fail. Only the collection URIs themselves are
        // watched, since notifyForDescendants is false.
        if (!observing)
        {
            try
            {
                videoObserver = new MediaStoreObserver(this);
                context.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, videoObserver);
                logInfo("start observing: " + MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            }
            catch (Exception e)
            {
                videoObserver = null;
            }
            
            try
            {
                imageObserver = new MediaStoreObserver(this);
                context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, imageObserver);
                logInfo("start observing: " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }
            catch (Exception e)
            {
                imageObserver = null;
            }
            
            try
            {
                audioObserver = new MediaStoreObserver(this);
                context.getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, audioObserver);
                logInfo("start observing: " + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            }
            catch (Exception e)
            {
                audioObserver = null;
            }
            
            observing = true;
        }
    }

    private void stopObserving()
    {
        // Unregisters in reverse order and nulls each observer in finally, whether or not
        // unregistering threw.
        if (observing)
        {
            observing = false;
            
            try
            {
                if (audioObserver != null)
                {
                    context.getContentResolver().unregisterContentObserver(audioObserver);
                    logInfo("stopped observing: " + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                }
            }
            catch (Exception e)
            {
                // ignore
            }
            finally
            {
                audioObserver = null;
            }
            
            try
            {
                if (imageObserver != null)
                {
                    context.getContentResolver().unregisterContentObserver(imageObserver);
                    logInfo("stopped observing: " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                }
            }
            catch (Exception e)
            {
                // ignore
            }
            finally
            {
                imageObserver = null;
            }
            
            try
            {
                if (videoObserver != null)
                {
                    context.getContentResolver().unregisterContentObserver(videoObserver);
                    logInfo("stopped observing: " + MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                }
            }
            catch (Exception e)
            {
                // ignore
            }
            finally
            {
                videoObserver = null;
            }
        }
    }

    /**
     * Skips observers that are null; used around system scans that this class starts.
     */
    private void pauseObservers()
    {
        if (audioObserver != null)
        {
            audioObserver.suspend();
        }
        
        if (imageObserver != null)
        {
            imageObserver.suspend();
        }
        
        if (videoObserver != null)
        {
            videoObserver.suspend();
        }
    }
    
    /**
     * Mirrors pauseObservers and likewise skips null observers.
     */
    private void resumeObservers()
    {
        if (audioObserver != null)
        {
            audioObserver.resume();
        }
        
        if (imageObserver != null)
        {
            imageObserver.resume();
        }
        
        if (videoObserver != null)
        {
            videoObserver.resume();
        }
    }
    
    /**
     * Returns 1 when a start time is set, now is at or after it, and either no stop is set or now
     * is earlier than stop plus 6000 ms; with a stop at 10,000 ms it is still 1 at 15,999 and 0 at
     * 16,000.
     */
    final int isRecording(MediaItem item)
    {
        synchronized (lock)
        {
            long time = System.currentTimeMillis();
            int recording = 0;
            
            if (recordingStartTime != -1 && time >= recordingStartTime &&
                    (recordingStopTime == -1 || time < recordingStopTime + 6000))
            {
                recording = 1;
            }
            
            return recording;
        }
    }
    
    final MediaItemGroup getOrCreateGroup(String path, boolean master, ScanSession owner)
    {
        String folderPath = PathUtils.getParentPath(path);
        MediaItemGroup group = null;
        
        // Only master lookups use and fill the owner's cache keyed by folder path; other calls
        // always build a new group.
        if (master)
        {
            group = owner.groupsByName.get(folderPath);
        }
        
        if (group == null)
        {
            group = new AlbumGroup();
            String persistentID = "local://" + owner.sourceName + "/" + folderPath;
            String title = PathUtils.getFileName(folderPath);
            Date date = getFileDate(folderPath);
            group.setPersistentID(persistentID);
            group.setTitle(title);
            group.setDeviceID(owner.sourceName);
            group.setLibraryInsertionDate(date);
            group.setLastModificationDate(date);
            
            if (master)
            {
                owner.groupsByName.put(folderPath, group);
            }
        }
        
        return group;
    }
    
    /**
     * File.lastModified returns 0 for a missing file, and the fallback is now minus 604,800,000
     * ms, seven days; the int product fits in 32 bits.
     */
    final Date getFileDate(String path)
    {
        File file = new File(path);
        long lastMod = file.lastModified();
        return lastMod > 0 ? new Date(lastMod) : new Date(System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000);
    }

    final boolean scanFileAndWait(String path)
    {
        pauseObservers();
        
        try
        {
            // Starts with no permits, so acquire blocks until onScanCompleted releases one.
            scanSemaphore = new Semaphore(0);
            MediaScannerConnection.scanFile(context, new String[] { path }, null, this);
            
            try
            {
                scanSemaphore.acquire();
            }
            catch (InterruptedException e)
            {
                // ignore
            }
            
            scanSemaphore = null;
        }
        finally
        {
            // Observers are resumed in finally, even if scanFile throws.
            resumeObservers();
        }
        
        return lastScanSucceeded;
    }
    
    public final void onMediaScannerConnected()
    {
        // intentionally left blank
    }

    /**
     * A null Uri means the system scanner did not index the file.
     */
    public final void onScanCompleted(String path, Uri file)
    {
        lastScanSucceeded = file != null;
        scanSemaphore.release();
    }
    
    /**
     * Hands every entry of the folder to the system scanner in one call and blocks until callbacks
     * have reported as many distinct paths as were submitted; an empty folder returns at once.
     */
    final void scanFolderContents(String path)
    {
        File[] files = new File(path).listFiles();
        String[] paths = new String[files.length];
        final HashSet<String> progress = new HashSet<>();
        
        if (files.length > 0)
        {
            int i = 0;
            
            for (File file : files)
            {
                paths[i++] = file.getAbsolutePath();
            }
            
            final Semaphore done = new Semaphore(0);
            MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.OnScanCompletedListener()
                    {
                        public void onScanCompleted(String path, Uri uri)
                        {
                            // A set, so repeated callbacks for the same path count only once.
                            progress.add(path);
                            
                            if (progress.size() >= paths.length)
                            {
                                done.release();
                            }
                        }
                    });
            
            try
            {
                done.acquire();
            }
            catch (InterruptedException e)
            {
                // ignore
            }
        }
    }
    
    /**
     * Runs only while the persisted flag is unset, and sets it after the loop; for each scan owner
     * it has the system scanner index the entries of the owner's first folder and waits, ignoring
     * failures for a folder. Observers are paused meanwhile.
     */
    private void fixDownloadsFolder()
    {
        if (!AppConfig.getBoolean("didSystemScanDownloadFolder", false))
        {
            logInfo("fixing downloads");
            pauseObservers();
            
            for (ScanSession owner : scanOwners)
            {
                File dir = owner.getFirstFolder();
                
                if (dir != null)
                {
                    try
                    {
                        scanFolderContents(dir.getAbsolutePath());
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }
                }
            }
            
            resumeObservers();
            AppConfig.putBoolean("didSystemScanDownloadFolder", true);
        }
    }
    
    /**
     * All three log helpers write under one tag.
     */
    final void logDebug(String msg)
    {
        TagLogger.debug("RP-MediaScanner", msg);
    }
    
    final void logInfo(String msg)
    {
        TagLogger.info("RP-MediaScanner", msg);
    }
    
    final void logError(String msg, Throwable ex)
    {
        TagLogger.error("RP-MediaScanner", msg, ex);
    }
    
    /**
     * Codes double as priorities: INIT 10 and QUIT 9 run ahead of the lookups (6 to 8), then
     * RESUME 5, SUSPEND_SCANNING 4, and the scans 3 down to 0.
     */
    class ScanMessage implements Comparable
    {
        public static final int QUIT = 9;
        public static final int INIT = 10;
        public static final int FULL_SCAN = 0;
        public static final int FLASH_SCAN = 1;
        public static final int INCREMENTAL_SCAN = 2;
		public static final int FILE_SCAN = 3;
        public static final int SUSPEND_SCANNING = 4;
        public static final int RESUME = 5;
        public static final int RESOLVE_PATH = 6;
        public static final int RESOLVE_URI = 7;
        public static final int RESOLVE_TYPES = 8;
        int what;
        int serial;
        Object payload;
        
        public ScanMessage(int what, Object payload)
        {
            this.what = what;
            serial = messageSerial++;
            this.payload = payload;
        }
        
        /**
         * Delegates to compareWith; the cast throws ClassCastException for anything that is not a
         * ScanMessage.
         */
        public int compareTo(@NonNull Object anotherScanMessage)
        {
            return compareWith((ScanMessage)anotherScanMessage);
        }
        
        /**
         * Negative means this message is taken first: a higher code returns -1, a lower one 1, and
         * equal codes compare serials, so RESOLVE_URI (7) precedes FULL_SCAN (0), and FULL_SCANs
         * with serials 3 and 8 come out 3 first.
         */
        public int compareWith(@NonNull ScanMessage anotherScanMessage)
        {
            int comp = -1;
            
            if (what <= anotherScanMessage.what)
            {
                if (what < anotherScanMessage.what)
                {
                    comp = 1;
                }
                else if (serial < anotherScanMessage.serial)
                {
                    comp = -1;
                }
                else if (serial > anotherScanMessage.serial)
                {
                    comp = 1;
                }
                else
                {
                    comp = 0;
                }
            }
            
            return comp;
        }
    }
    
    final class FileScanMessage extends ScanMessage
    {
		/**
		 * Path handed to fileScan when the message is dispatched.
		 */
		String path;

		protected FileScanMessage()
		{
			super(0, null);
		}
	}
    
    final class IncrementalScanMessage extends ScanMessage
    {
        /**
         * Mutable so requestIncrementalScan can widen a queued request in place without moving it
         * in the queue.
         */
        int scanTypes;
        
        public IncrementalScanMessage(int scanTypes, Object payload)
        {
            super(INCREMENTAL_SCAN, payload);
            this.scanTypes = scanTypes;
        }
    }
    
    final class MediaItemUriMessage extends ScanMessage
    {
        public Uri uri;
        UriCallback callback;
        
        public MediaItemUriMessage(Uri uri, UriCallback callback)
        {
            // The payload is always null, so these messages carry nothing to the scan
            // notifications.
            super(RESOLVE_URI, null);
            this.uri = uri;
            this.callback = callback;
        }
    }
    
    final class MediaItemsMessage extends ScanMessage
    {
        public int scanTypes;
        public long sinceMillis;
        public int limit;
        ScanTypesCallback callback;
        
        public MediaItemsMessage(int scanTypes, long sinceMillis, int limit, ScanTypesCallback callback)
        {
            // sinceMillis is in milliseconds; handleScanTypesRequest derives seconds from it for
            // scanning.
            super(RESOLVE_TYPES, null);
            this.scanTypes = scanTypes;
            this.sinceMillis = sinceMillis;
            this.limit = limit;
            this.callback = callback;
        }
    }
    
    final class ResolvePathMessage extends ScanMessage
    {
        public String path;
        /**
         * Becomes resolveItemForPath's canScan flag.
         */
        public boolean allowScan;
        PathCallback callback;
        
        protected ResolvePathMessage()
        {
            super(0, null);
        }
    }
    
    /**
     * Invoked on the scanner thread; item is null when the path could not be resolved.
     */
    public interface PathCallback
    {
        void onPathResolved(MediaScanner scanner, String path, MediaItem item);
    }
    
    /**
     * Invoked once per handled request on the scanner thread, with a null item when no library
     * entry was found.
     */
    public interface UriCallback
    {
        void mediaScannerDidCompleteMediaItemForUriRequest(MediaScanner scanner, Uri uri, MediaItem item);
    }
    
    /**
     * Invoked on the scanner thread with the request's own scanTypes and sinceMillis; the list may
     * be empty.
     */
    public interface ScanTypesCallback
    {
        void mediaScannerDidCompleteMediaItemsForScanTypesRequest(int scanTypes, long sinceMillis, List<MediaItem> items);
    }
}
