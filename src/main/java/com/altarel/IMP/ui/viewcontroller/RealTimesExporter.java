/*
 * Exports one or more RealTimes groups to MP4 video files, one group at a time, and hands the
 * resulting media items and the failed groups to an ExportCompletionHandler. Groups that already
 * have a saved video file are reused and not encoded again. Each remaining group first resolves a
 * playable composition and then an EncoderController encodes it into a temporary or cache file.
 * Those callbacks hop to the activity thread, record any error and call startNextGroup, which
 * finishes the previous export (timestamp, media item, device save) before taking the next group.
 * Progress from both phases is weighted per group and shown in an optional dialog. When the dialog
 * closes, the batch is reported, and errors may first pass through a single lock-guarded alert. A
 * wake lock and a background-suspend notification are taken at construction and undone when the
 * handler is invoked, and app suspension cancels the current export.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.PowerManager;

import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.HttpClientURLFinder;
import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.ACMCloudException;
import com.altarel.IMP.realtimes.AssetCacheManager;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.EncoderController;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.RealTimesSDK.R;
import com.altarel.mp4.Mp4DateEditor;
import com.altarel.util.IMPUtil;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.PathUtils;
import com.altarel.util.StorageLocator;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the listener for composition resolution and its progress, for encoder callbacks, for
 * the end of dialog presentations and for app notifications, so all of these drive the same shared
 * state below.
 */
public class RealTimesExporter implements RealTimesGroup.CompletionHandler, RealTimesGroup.ProgressHandler,
        EncoderController.EncodeCallback, ViewController.PresentationCompletionHandler, NotificationObserver {
    /**
     * Items produced or reused in the current batch. The list is recreated by each exportGroups
     * call and passed unchanged to the completion handler.
     */
    protected ArrayList<MediaItem> exportedItems;
    /**
     * The group being resolved or encoded. It stays set after the queue empties, which is what the
     * save-failed dialog's retry re-exports.
     */
    protected RealTimesGroup currentGroup;
    /**
     * When set, replaces the group title in the progress dialog and on created media items.
     */
    protected String customTitle;
    /**
     * Null when showDialog is false. dismissProgress and handleNotification then report directly
     * instead of through the dialog's completion callback.
     */
    protected ProgressDialogController progressController;
    /**
     * Value and phase of the previous progress call, used by updateProgress to spot a phase that
     * jumped straight from 0 to 1.
     */
    private double lastProgressValue;
    /**
     * Guards errorHandling so that only one error dialog can be started at a time.
     */
    private final Object lock = new Object();
    private PowerManager.WakeLock wakeLock;
    /**
     * Time of the last progress update sent to the dialog. Updates closer together than 100 ms are
     * dropped.
     */
    private long lastProgressTime;
    private int lastProgressIndex;
    /**
     * Encoded length from the encoder result. It is divided by 1000 when stored as the item's
     * playback duration.
     */
    private long exportDuration;
    /**
     * Queue of groups still to export, consumed from the front. segmentWeights holds one entry per
     * group in the same order.
     */
    private ArrayList<RealTimesGroup> pendingGroups;
    private ArrayList<RealTimesGroup> failedGroups;
    private ExportCompletionHandler completionHandler;
    private Throwable error;
    /**
     * Held weakly so the exporter does not keep the activity alive, and every use must cope with a
     * null result.
     */
    private final WeakReference<Activity> activityRef;
    /**
     * Progress weights parallel to pendingGroups. startNextGroup removes the head of both lists
     * together, so their sizes must stay equal.
     */
    private ArrayList<ExportSegment> segmentWeights;
    private ExportSegment currentSegment;
    /**
     * Offset added to the in-group fraction before it is scaled to the dialog's 0–100 range.
     */
    private float baseProgress;
    /**
     * When true, each group gets a third progress phase worth half its target duration.
     */
    private boolean transitionsEnabled;
    /**
     * Cache key of the current group, used to reserve and later verify its asset file.
     */
    private String signature;
    /**
     * When true, output goes to an asset-cache file that is verified rather than saved to a
     * device, and the temp file is kept afterwards.
     */
    private boolean useCachedAssets;
    private boolean showProgressUi;
    private EncoderController exporter;
    private File tempFile;
    /**
     * JPEG written next to the video by the encoder. It is also set when a cached video is reused.
     */
    private File thumbnailFile;
    private String folderName;
    private String fileName;
    private int titleResId;
    private Composition composition;
    private boolean showDialog;
    /**
     * Length of the export file when the current export finished. A value of 0 selects the shorter
     * storage-low message.
     */
    private long fileSize;
    /**
     * True while an error dialog is showing. It is reset when that dialog finishes.
     */
    private boolean errorHandling;

    /**
     * The suspend listener and the wake lock taken here are undone in invokeCompletionHandler
     * under the same gallery-presentation check, so every export path must end there.
     */
    public RealTimesExporter(Activity activity) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.titleResId = R.string.rt_preparing_for_share;
        this.customTitle = null;
        this.showDialog = true;
        this.folderName = ConfigManager2.getConfig().getDefaultExportDirectoryName();
        NotificationCenter.getInstance().addObserver(this, "app.suspending");
        if(!GalleryViewController.isPresentationActive()) {
            if(this.wakeLock == null || !this.wakeLock.isHeld()) {
                this.wakeLock = CompositionPlayer.acquireWakeLock(CompositionPlayer.createWakeLock());
            }

            NotificationCenter.getInstance().postNotification("app.suspend.background.activity", null, this);
        }

    }

    public final void setTitleResId(int titleResId2) {
        this.titleResId = titleResId2;
    }

    /**
     * Wraps a single group in a list and runs the batch export on it.
     */
    public void exportGroup(RealTimesGroup group, boolean useAcm, ExportCompletionHandler completionHandler2) {
        ArrayList<RealTimesGroup> groups = new ArrayList<RealTimesGroup>();
        groups.add(group);
        TagLogger.debug("RP-RealTimes", "exportRealTimes: " + group);
        this.exportGroups(groups, useAcm, completionHandler2);
    }

    /**
     * Filters out groups that can be reused, sets up progress weights and either shows the
     * progress dialog, whose action starts the first group, or starts it directly. The handler may
     * be called synchronously when nothing needs encoding.
     */
    public void exportGroups(Collection<RealTimesGroup> groups, boolean useAcm, ExportCompletionHandler completionHandler2) {
        // A copy is made so that removing reused groups does not alter the caller's collection.
        this.pendingGroups = new ArrayList<RealTimesGroup>(groups);
        this.completionHandler = completionHandler2;
        this.useCachedAssets = useAcm;
        if(groups != null && groups.size() != 0) {
            this.exportedItems = new ArrayList<MediaItem>();
            this.failedGroups = new ArrayList<RealTimesGroup>();

            // groups whose video is already saved on disk are not exported again
            for(RealTimesGroup group : groups) {
                // With cached assets and no saved video, the group can still be satisfied from its
                // existing cache file via createMediaItemFromSaved.
                MediaItem savedVideo = group.getMostRecentlySavedRealTimesVideo(32771);
                if(this.useCachedAssets && savedVideo == null) {
                    savedVideo = this.createMediaItemFromSaved(group);
                }

                // A saved item counts as done only if its file still exists. Otherwise the group
                // stays pending and is encoded again.
                if(savedVideo != null) {
                    File videoFile = savedVideo.getAssetUrl().getFile();
                    if(videoFile != null && videoFile.exists()) {
                        this.exportedItems.add(savedVideo);
                        this.pendingGroups.remove(group);
                    }
                }
            }

            Runnable preExportTask = null;
            // When every group was reused and no pre-export task exists, the reused items are
            // reported at once with no dialog and exported=false.
            if(this.pendingGroups.size() == 0) {
                preExportTask = this.getPreExportTask();
                if(preExportTask == null) {
                    this.invokeCompletionHandler(this.exportedItems, this.failedGroups, null, false);
                    return;
                }
            }

            // Weights cover only the groups still pending, so reused groups add nothing to the
            // progress bar.
            this.computeSegmentWeights();
            // Resetting the time to 0 lets the first update pass the 100 ms throttle. The index -1
            // keeps the first call from counting as an instant finish.
            this.lastProgressTime = 0L;
            this.lastProgressIndex = -1;
            this.lastProgressValue = 0.0D;
            if(this.showDialog) {
                String title;
                // Title order is custom title, then first pending group, then first reused item.
                // The last case is reached only when all groups were reused, so exportedItems is
                // not empty.
                if(this.customTitle != null && this.customTitle.length() > 0) {
                    title = this.customTitle;
                } else if(this.pendingGroups.size() != 0) {
                    title = this.pendingGroups.get(0).getTitle();
                } else {
                    title = this.exportedItems.get(0).getTitle();
                }

                this.progressController = new ProgressDialogController();
                this.progressController.setTitle(title);
                this.progressController.setProgressTextResId(this.titleResId);
                this.progressController.setMaxProgress(100);
                // The dialog runs either the default action, which keeps the screen on and starts
                // the first group, or the subclass task instead. The exporter receives the
                // dialog's completion callback.
                this.progressController.presentWithAction(preExportTask == null?new Runnable() {
                    @Override
                    public void run() {
                        TagLogger.debug("RP-RealTimes", "Keep Screen -> ON");
                        RealTimesExporter.this.progressController.getView().setKeepScreenOn(true);
                        RealTimesExporter.this.startNextGroup();
                    }
                }:preExportTask, this);
            } else {
                this.startNextGroup();
            }

        } else {
            // An empty group list reports empty results with no error and exported=false.
            this.invokeCompletionHandler(new ArrayList<MediaItem>(), new ArrayList<RealTimesGroup>(), null, false);
        }
    }

    public void setShowProgressUi(boolean showProgressUi2) {
        this.showProgressUi = showProgressUi2;
    }

    /**
     * Splits each group's expected time into resolve, encode and transition shares. For example, a
     * load estimate of 2000 and a target of 8000 with transitions give a duration of 14000 and
     * shares of about 0.143, 0.571 and 0.286. Without transitions they give 10000 with 0.2, 0.8
     * and 0.
     */
    private void computeSegmentWeights() {
        this.segmentWeights = new ArrayList<ExportSegment>(this.pendingGroups.size());
        long totalDuration = 0L;

        for(RealTimesGroup group : this.pendingGroups) {
            long loadDuration = group.getEstimatedTimeForResolvingPlayableComposition();
            long targetDuration = group.getTheme().getTargetDuration();
            // A target of -1 means the theme has no fixed length, so the group computes a
            // suggested duration instead.
            if(targetDuration == -1L) {
                group.computeSuggestedDuration(this.activityRef.get());
                targetDuration = group.getSuggestedDuration();
            }

            long transitionDuration = this.transitionsEnabled?targetDuration / 2L:0L;
            long duration = loadDuration + targetDuration + transitionDuration;
            ExportSegment segment = new ExportSegment();
            segment.duration = duration;
            // A zero duration leaves every share at 0, so that group never moves the progress bar.
            if(duration > 0L) {
                segment.proportions[0] = (double)loadDuration / (double)duration;
                segment.proportions[1] = (double)targetDuration / (double)duration;
                segment.proportions[2] = this.transitionsEnabled?1.0D - segment.proportions[0] - segment.proportions[1]:0.0D;
            }

            this.segmentWeights.add(segment);
            totalDuration += duration;
        }

        for(ExportSegment segment : this.segmentWeights) {
            if(segment.duration > 0L) {
                // Ratio of the batch total to this group's duration. Segments of 10000 and 30000
                // give 4.0 and about 1.33.
                segment.scale = (double)totalDuration / (double)segment.duration;
            }

            TagLogger.debug("RP-Application", "rt(" + segment.proportions[0] + ", " + segment.proportions[1] + ", " + segment.proportions[2] + ")");
        }

    }

    /**
     * Phase 0 is resolving, 1 is encoding and 2 is transitions. The value is the phase's own 0–1
     * fraction, and the sum of the earlier phases' shares plus this phase's weighted fraction
     * becomes the percentage. With shares [0.2, 0.8, 0], phase 1 at 0.5 gives 0.2 + 0.4 = 0.6,
     * shown as 60.
     */
    protected void updateProgress(int phase, double value) {
        long time = System.currentTimeMillis();
        boolean update = time - this.lastProgressTime > 100L;
        // A phase that went from 0 to 1 between two calls is redistributed. With [0.2, 0.8, 0],
        // phase 0 finishing at once gives a share of 0.1 to each later phase, leaving [0, 0.9,
        // 0.1]. That update is then skipped.
        if(this.lastProgressValue == 0.0D && value == 1.0D && this.lastProgressIndex == phase) {
            // a phase that completed at once hands its share over to the remaining phases
            int remaining = 3 - (phase + 1);
            double share = this.currentSegment.proportions[phase] / (double)remaining;

            for(int i = 0; i < remaining; ++i) {
                this.currentSegment.proportions[phase + 1 + i] += share;
            }

            this.currentSegment.proportions[phase] = 0.0D;
            update = false;
        }

        this.lastProgressValue = value;
        this.lastProgressIndex = phase;
        if(update) {
            double progress = 0.0D;
            if(this.currentSegment != null) {
                for(int i = 0; i < phase; ++i) {
                    progress += this.currentSegment.proportions[i];
                }

                value = progress + this.currentSegment.proportions[phase] * value;
            }

            // The dialog is set up with a maximum of 100, so the fraction is scaled by 100 and
            // truncated to an int.
            progress = (double)this.baseProgress + value;
            this.lastProgressTime = time;
            if(this.progressController != null) {
                this.progressController.setProgress((int)(progress * 100.0D));
            }
        }

    }

    @Override
    public void realTimesGroupDidResolvePlayableComposition(final RealTimesGroup group, final Composition composition, final Throwable error) {
        AppContext.getInstance().runOnActivity(new Runnable() {
            @Override
            public void run() {
                if(error != null) {
                    TagLogger.error("RP-RealTimes", "realTimesGroupDidResolvePlayableComposition: " + error);
                    RealTimesExporter.this.error = error;
                    RealTimesExporter.this.failedGroups.add(group);
                    RealTimesExporter.this.startNextGroup();
                } else {
                    Theme theme = group.getTheme();
                    boolean shouldUseWatermark;
                    if(theme.isCustomized()) {
                        shouldUseWatermark = false;
                    } else if(group.getPremiumFlag()) {
                        shouldUseWatermark = theme.hasWatermark();
                    } else {
                        shouldUseWatermark = IMPUtil.shouldUseWatermark();
                    }

                    RealTimesExporter.this.startExport(composition, shouldUseWatermark);
                }

            }
        });
    }

    @Override
    public void realTimesGroupDidUpdateProgress(RealTimesGroup realTimesGroup, int phase, float value) {
        this.updateProgress(0, (double)value);
    }

    @Override
    public void viewControllerDidFinishPresentation(ViewController viewController, int exitCode) {
        final ViewController finalViewController2 = viewController;
        TagLogger.debug("RP-RealTimes", "Keep Screen -> OFF");
        AppContext.getInstance().runOnActivity(new Runnable() {
            @Override
            public void run() {
                finalViewController2.getView().setKeepScreenOn(false);
            }
        });
        if(exitCode == 0) {
            this.finishCurrentExport(true);
            this.notifySuccess();
        } else {
            this.notifyFailure();
        }

    }

    /**
     * Also finishes the previous export, so the result of each encode is saved only when the next
     * group starts or the queue runs out.
     */
    private void startNextGroup() {
        Activity activity = this.activityRef.get();
        // This check runs before the error is cleared, so finishCurrentExport still sees the
        // failure of the group that just ended.
        if(this.currentGroup != null || activity == null) {
            this.finishCurrentExport(false);
        }

        if(!this.pendingGroups.isEmpty()) {
            this.currentGroup = this.pendingGroups.remove(0);
            // Group and weight are taken together to keep the two queues aligned.
            this.currentSegment = this.segmentWeights.remove(0);
            this.error = null;
            // This exporter is both the completion and the progress handler, which leads back to
            // realTimesGroupDidResolvePlayableComposition and realTimesGroupDidUpdateProgress.
            this.currentGroup.resolvePlayableComposition(this, this, activity);
        } else {
            // An empty queue closes the dialog, whose completion callback then reports the batch.
            this.dismissProgress();
        }

    }

    /**
     * Chooses the output and thumbnail files, clears stale copies and starts the encoder. Its
     * callbacks arrive at onStarted, onProgress and onFinished.
     */
    private void startExport(Composition composition, boolean watermarkEnabled) {
        TagLogger.debug("RP-RealTimes", "startExportOfComposition: " + composition);
        this.composition = composition;
        this.exportDuration = 0L;
        // The name is 'realtime_' plus the group's end date as year_month_day, an underscore, the
        // next free index and then the mp4 extension.
        this.fileName = this.buildFileName(this.currentGroup, ".mp4") + ".mp4";
        File privateMediaDir = StorageLocator.getInstance().getPrivateMediaDir();
        if(this.useCachedAssets) {
            this.signature = this.currentGroup.getSignature();
            // The cache reserves the output file under the group signature. The thumbnail name is
            // that file's name with dots replaced by underscores and a jpg extension.
            this.tempFile = AssetCacheManager.getInstance().reserveFile(this.signature, -1L);
            this.thumbnailFile = new File(privateMediaDir, PathUtils.withExtension(this.tempFile.getName().replace('.', '_'), "jpg"));
        } else {
            File exportDirectory = this.getExportDirectory();
            this.tempFile = new File(exportDirectory, PathUtils.withExtension(this.fileName, "tmp"));
            // A leftover temp file from an earlier attempt is removed so the encoder starts from
            // an empty file.
            if(this.tempFile.exists()) {
                this.tempFile.delete();
            }

            this.thumbnailFile = new File(privateMediaDir, PathUtils.withExtension(this.fileName.replace('.', '_'), "jpg"));
        }

        if(this.thumbnailFile.exists()) {
            this.thumbnailFile.delete();
        }

        this.exporter = new EncoderController(this.composition, this.tempFile, this.thumbnailFile, this, this.activityRef.get());
        // The preview flag follows the watermark decision, and a preview target is configured only
        // when it is on.
        this.exporter.setPreviewEnabled(watermarkEnabled);
        if(watermarkEnabled) {
            this.exporter.setPreviewTarget(ConfigManager2.getConfig().getPreviewTarget(this.showProgressUi));
        }

        this.exporter.start();
    }

    /**
     * A cancelled export or a recorded error never produces an item. A failed cache verification
     * turns into the recorded error. A successful export is stamped, turned into a media item and,
     * unless cached, saved to the storage device. The encoder is then stopped and any non-cached
     * temp file removed.
     */
    protected void finishCurrentExport(boolean cancelled) {
        boolean success = this.error == null && !cancelled;
        File exportFile = this.getExportFile();
        if(exportFile != null) {
            // File.length returns 0 for a file that does not exist, which the storage-low dialog
            // treats as an unknown size.
            this.fileSize = exportFile.length();
            if(this.useCachedAssets && this.signature != null) {
                try {
                    AssetCacheManager.getInstance().verifyAsset(this.signature, success);
                } catch (Throwable e) {
                    this.error = e;
                    TagLogger.error("RP-RealTimes", "ACM endCachingAsset failed with error " + e);
                    success = false;
                }
            }
        }

        if(success) {
            try {
                // The counter is raised only after both the MP4 header and createMediaItem have
                // used it, so the file and the item carry the same creation date.
                this.updateMp4CreationTime();
                LocalDevice device = this.getStorageDevice();
                MediaItem newItem = this.createMediaItem(this.tempFile, device);
                this.currentGroup.setNumberOfCreatedVideos(this.currentGroup.getNumberOfCreatedVideos() + 1);
                if(!this.useCachedAssets) {
                    device.saveItem(newItem, this.tempFile);
                    EventTracker.getInstance().buildFormatString(newItem);
                } else if(IMPUtil.areAllExternal(this.currentGroup.getItems())) {
                    EventTracker.getInstance().buildFormatString(newItem);
                }

                this.exportedItems.add(newItem);
            } catch (Exception e) {
                this.error = e;
                e.printStackTrace();
            }
        }

        TagLogger.debug("RP-RealTimes", "finishExportOfCurrentComposition: " + this.error + " / " + cancelled);
        // The encoder and resolve callbacks may already have added this group, so it is added only
        // once.
        if(this.error != null && !this.failedGroups.contains(this.currentGroup)) {
            this.failedGroups.add(this.currentGroup);
        }

        if(this.exporter != null) {
            this.exporter.stopEncoder(true);
            this.exporter = null;
        }

        // A cached temp file is the cache asset itself and must be kept.
        if(this.tempFile != null && !this.useCachedAssets) {
            this.tempFile.delete();
        }

    }

    /**
     * Failures here are logged and swallowed, so a missing timestamp never fails the export.
     */
    private void updateMp4CreationTime() {
        try {
            TagLogger.error("RP-RealTimes", "Updating header boxes in mp4 file with creation time...");
            Mp4DateEditor editor = new Mp4DateEditor(this.tempFile.getAbsolutePath());
            Date date = this.getCreationDate(this.currentGroup);
            TagLogger.error("RP-RealTimes", "Updated " + editor.updateCreationTime(date) + " header boxes in mp4 file with creation time=" + date);
        } catch (Exception e) {
            TagLogger.error("RP-RealTimes", "Failed to update mp4 story file with creation time metadata!");
        }

    }

    /**
     * Subclasses may return a task that replaces the default dialog action. A non-null task also
     * keeps an all-reused batch from completing at once.
     */
    protected Runnable getPreExportTask() {
        return null;
    }

    /**
     * Without a dialog, no completion callback will fire, so the batch is reported here with the
     * recorded error.
     */
    protected void dismissProgress() {
        if(this.progressController != null) {
            this.progressController.dismiss(1);
        } else {
            this.notifyFailure();
        }

    }

    protected void notifySuccess() {
        this.invokeCompletionHandler(this.exportedItems, this.failedGroups, null, true);
    }

    protected void notifyFailure() {
        this.invokeCompletionHandler(this.exportedItems, this.failedGroups, this.error, false);
    }

    /**
     * Undoes what the constructor set up and then reports. When there are failures or an error and
     * exported is false, the result goes through an error dialog first. With exported true, it
     * goes straight to the handler.
     */
    private void invokeCompletionHandler(List<MediaItem> items, List<RealTimesGroup> failures, Throwable error, boolean exported) {
        NotificationCenter.getInstance().removeObserver(this, "app.suspending");
        if(!GalleryViewController.isPresentationActive()) {
            NotificationCenter.getInstance().postNotification("app.resume.background.activity", null, this);
            CompositionPlayer.releaseWakeLock(this.wakeLock);
        }

        TagLogger.debug("RP-RealTimes", "invokeCompletionHandler: " + items.size() + "/" + failures.size() + "/" + error + "/ " + exported);
        if(failures != null && failures.size() > 0 || error != null) {
            if(!exported) {
                this.handleExportError(items, failures, error, exported);
                return;
            }
        }

        this.callCompletionHandler(items, failures, error, exported);
    }

    /**
     * The handler is cleared in finally, so any later report for the same export does nothing. An
     * exception thrown by the handler is printed rather than propagated.
     */
    private void callCompletionHandler(List<MediaItem> items, List<RealTimesGroup> failures, Throwable error, boolean exported) {
        if(this.completionHandler != null) {
            try {
                this.completionHandler.onExportComplete(this, items, failures, error, exported);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.completionHandler = null;
            }
        }

    }

    /**
     * With retry enabled, low storage shows the retry wording and other errors show a retry
     * dialog. Without retry, low storage shows the creation wording and other errors show an
     * encode-failure alert. If another error dialog is already open, this report is dropped.
     */
    private void handleExportError(final List<MediaItem> items, final List<RealTimesGroup> failures, final Throwable error, final boolean exported) {
        if(this.tryBeginErrorHandling()) {
            if(ConfigManager2.getConfig().isSaveRetryEnabled()) {
                if(error instanceof NotEnoughStorageException) {
                    this.showStorageLowDialog(items, failures, error, exported, true);
                } else {
                    this.showSaveFailedDialog(items, failures, error, exported);
                }
            } else if(error instanceof NotEnoughStorageException) {
                this.showStorageLowDialog(items, failures, error, exported, false);
            } else {
                this.showEncodeFailureDialog(items, failures, error, exported);
            }

        }
    }

    /**
     * Check and set happen under one lock, so only the first caller wins until clearErrorHandling
     * runs.
     */
    private boolean tryBeginErrorHandling() {
        synchronized(this.lock) {
            if(this.errorHandling) {
                return false;
            }
            this.errorHandling = true;
            return true;
        }
    }

    private void showEncodeFailureDialog(final List<MediaItem> items, final List<RealTimesGroup> failures, final Throwable error, final boolean exported) {
        int messageId = R.string.realtimes_prep_encode_fail;
        int titleId;
        // The optimising title is used when the error is an HlsNotReadyException, or an
        // ACMCloudException caused by one. Every other case, including a null error, gets the
        // connection title.
        if(error == null || !(error instanceof HttpClientURLFinder.HlsNotReadyException) && (!(error instanceof ACMCloudException) || error.getCause() == null || !(error.getCause() instanceof HttpClientURLFinder.HlsNotReadyException))) {
            titleId = R.string.realtimes_inadequate_connection_title;
        } else {
            titleId = R.string.videoplayer_title_optimising_video;
        }

        AlertDialogController.showSingleButtonAlertRes(titleId, messageId, R.string.ok, new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int exitCode) {
                RealTimesExporter.this.clearErrorHandling();
                RealTimesExporter.this.callCompletionHandler(items, failures, error, exported);
            }
        });
    }

    private void showStorageLowDialog(final List<MediaItem> items, final List<RealTimesGroup> failures, final Throwable error, final boolean exported, final boolean canRetry) {
        // When the activity is gone, no dialog is shown and the handler is not called from here.
        final Activity activity = this.activityRef.get();
        if(activity != null) {
            int titleId = R.string.device_storage_low;
            String deviceStr;
            if(DeviceClassifier.getInstance().isPhone()) {
                deviceStr = activity.getString(R.string.phone);
            } else {
                deviceStr = activity.getString(R.string.device);
            }

            String message;
            // Zero size means no file was measured. It chooses the short save text when retry is
            // possible and the creation text otherwise. A known size is formatted with a divisor
            // of 1048576.
            if(fileSize == 0L) {
                message = String.format(canRetry?activity.getString(R.string.device_storage_low_save_short):activity.getString(R.string.device_storage_low_creation_details), deviceStr);
            } else {
                message = String.format(activity.getString(R.string.device_storage_low_save_details), deviceStr, DeviceHelper.formatFileSize(fileSize, 1048576.0D));
            }

            AlertDialogController.showSingleButtonAlertMixed(titleId, message, R.string.ok, new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController viewController, int exitCode) {
                    RealTimesExporter.this.clearErrorHandling();
                    RealTimesExporter.this.callCompletionHandler(items, failures, error, exported);
                }
            });
        }

    }

    private void showSaveFailedDialog(final List<MediaItem> items, final List<RealTimesGroup> failures, final Throwable error, final boolean exported) {
        Activity activity = this.activityRef.get();
        if(activity != null) {
            String title;
            // The title comes from the first failed group, then the custom title, then a fixed
            // fallback.
            if(failures.size() != 0) {
                title = failures.get(0).getTitle();
            } else if(this.customTitle != null) {
                title = this.customTitle;
            } else {
                title = "your story";
            }

            String dialogTitle = activity.getString(R.string.save_failed);
            String message = String.format(activity.getString(R.string.saving_not_completed), title);
            String retryTitle = activity.getString(R.string.retry);
            String cancelTitle = activity.getString(R.string.cancel);
            AlertDialogController.showListAlert(dialogTitle, message, retryTitle, cancelTitle, (List)null, new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController viewController, int exitCode) {
                    RealTimesExporter.this.clearErrorHandling();
                    // Exit code 1 retries the current group with the same handler, which is still
                    // set because callCompletionHandler has not run.
                    if(exitCode == 1) {
                        RealTimesExporter.this.exportGroup(RealTimesExporter.this.currentGroup, RealTimesExporter.this.useCachedAssets, RealTimesExporter.this.completionHandler);
                    } else {
                        RealTimesExporter.this.callCompletionHandler(items, failures, error, exported);
                    }

                }
            });
        }

    }

    private void clearErrorHandling() {
        synchronized(this.lock) {
            this.errorHandling = false;
        }
    }

    @Override
    public void onStarted(long startSample) {
        this.updateProgress(1, 0.0D);
    }

    @Override
    public void onProgress(long encodedSample, long totalSamples) {
        // The fraction is clamped to 0–1, for example 450 of 900 gives 0.5. A zero total reports
        // 0.
        this.updateProgress(1, totalSamples > 0L?Math.max(Math.min((double)encodedSample / (double)totalSamples, 1.0D), 0.0D):0.0D);
    }

    @Override
    public void onFinished(final EncoderController.EncodeResult result, final Throwable error) {
        AppContext.getInstance().runOnActivity(new Runnable() {
            @Override
            public void run() {
                if(error != null) {
                    TagLogger.error("RP-RealTimes", "onCompleted: " + error + "/ " + RealTimesExporter.this.currentGroup);
                    RealTimesExporter.this.error = error;
                    RealTimesExporter.this.failedGroups.add(RealTimesExporter.this.currentGroup);
                } else {
                    RealTimesExporter.this.exportDuration = result.getDuration();
                }

                RealTimesExporter.this.startNextGroup();
            }
        });
    }

    /**
     * The extension is passed only to the index lookup. The caller appends ".mp4" itself.
     */
    private String buildFileName(RealTimesGroup group, String ext) {
        Date date = group.getEndDate();
        String df = "'realtime_'yyyy_MM_dd";
        String base = (new SimpleDateFormat(df, Locale.US)).format(date) + "_";
        return base + this.buildUniqueName(base, ext);
    }

    /**
     * The index is computed by IMPUtil from the base name, extension and export folder, and
     * returned as a string.
     */
    private String buildUniqueName(String base, String ext) {
        return "" + IMPUtil.nextFileIndex(base, ext, this.getExportDirectory());
    }

    /**
     * Returns the cache file for cached exports. Otherwise it returns the final file in the export
     * folder, which is null until startExport has set a file name.
     */
    private File getExportFile() {
        File result = null;
        if(this.useCachedAssets) {
            result = this.tempFile;
        } else {
            File exportDir = this.getExportDirectory();
            if(this.fileName != null) {
                result = new File(exportDir, this.fileName);
            }
        }

        return result;
    }

    /**
     * Creates the folder on first use. Only the default folder gets a .nomedia marker, which tells
     * Android's media scanner to skip it, and failing to create the marker is only printed.
     */
    private File getExportDirectory() {
        File root = this.getStorageDevice().getRoot();
        File destDir = new File(root, this.folderName);
        if(!destDir.exists()) {
            destDir.mkdirs();
            if(this.folderName.equals(ConfigManager2.getConfig().getDefaultExportDirectoryName())) {
                try {
                    (new File(destDir, ".nomedia")).createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return destDir;
    }

    private LocalDevice getStorageDevice() {
        // The first device returned for flag 1 is used as the save target.
        List devices = DeviceManager.getInstance().getDevicesWithFlags(1);
        LocalDevice device = (LocalDevice)devices.get(0);
        return device;
    }

    /**
     * The URL points at the final export file, while the size is read from the file passed in.
     * Location is copied from the theme's first item, and a failure there is only logged. The
     * fixed codes match those used in createMediaItemFromSaved.
     */
    private MediaItem createMediaItem(File mediaFile, LocalDevice storageDevice) throws IOException {
        String gpid = this.currentGroup.getGPIDForSavedRealTimes(this.composition);
        File file = this.getExportFile();
        URL mediaUrl = URL.fromFile(file);
        MediaItem item = new MediaItem();
        item.setDeviceID(storageDevice.getIdentifier());
        item.setLibraryInsertionDate(new Date());
        item.setAssetUrl(mediaUrl);
        item.setReleaseDate(this.getCreationDate(this.currentGroup));
        item.setTitle(this.customTitle == null?this.currentGroup.getTitle():this.customTitle);
        item.setFileName(mediaUrl.getFileName());
        TagLogger.verbose("RP-RealTimes", "Setting location onto saved object");
        MediaItem miFirst = this.currentGroup.getTheme().getFirstMediaItem();
        if(miFirst != null) {
            try {
                item.copyLocationFrom(miFirst, true);
                TagLogger.verbose("RP-RealTimes", "Setting location onto saved object - SUCCESS - took data from MI: " + miFirst.getAssetUrl());
            } catch (Exception e) {
                TagLogger.error("RP-RealTimes", "Error setting geo location for saved story " + e.getMessage());
            }
        } else {
            TagLogger.error("RP-RealTimes", "Error determining first item in the story");
        }

        if(this.thumbnailFile != null) {
            item.setArtworkUrl(URL.fromFile(this.thumbnailFile));
        }

        item.setLocalFileOrigin(256);
        item.setLocalFileLocation(129);
        item.setMediaType(16384);
        item.setAssetSource("realtimes_android");
        item.setFileSize(mediaFile.length());
        item.setGlobalPersistentID(gpid);
        item.setVideoWidth(this.composition.getProfile().getWidth());
        item.setVideoHeight(this.composition.getProfile().getHeight());
        item.setVideoCodecs(1);
        item.setAudioCodecs(1);
        item.setContainerFileType(1);
        // Milliseconds become seconds, for example 12500 becomes 12.5.
        item.setPlaybackDuration((double)this.exportDuration / 1000.0D);
        item.setPlayCount(1);
        return item;
    }

    /**
     * Builds an item for a cached story file from its duration, width and height metadata. If
     * reading or parsing fails, the cache entry is deleted and null is returned, so the group gets
     * encoded again. The retriever is released in every case.
     */
    private MediaItem createMediaItemFromSaved(RealTimesGroup group) {
        String signature = group.getSignature();
        File storyFile = AssetCacheManager.getInstance().getExistingFile(signature);
        MediaItem item = null;
        if(storyFile != null) {
            LocalDevice storageDevice = this.getStorageDevice();
            String gpid = group.getGPIDForSavedRealTimes();

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(storyFile.getAbsolutePath());
                long playDuration = Long.parseLong(retriever.extractMetadata(9));
                int videoW = Integer.parseInt(retriever.extractMetadata(18));
                int videoH = Integer.parseInt(retriever.extractMetadata(19));
                URL storyUrl = URL.fromFile(storyFile);
                MediaItem savedItem = new MediaItem();
                savedItem.setDeviceID(storageDevice.getIdentifier());
                savedItem.setLibraryInsertionDate(new Date());
                savedItem.setAssetUrl(storyUrl);
                savedItem.setReleaseDate(this.getCreationDate(group));
                savedItem.setTitle(this.customTitle == null?group.getTitle():this.customTitle);
                savedItem.setLocationName(group.getLocationName());
                savedItem.setFileName(storyUrl.getFileName());
                File privateMediaDir = StorageLocator.getInstance().getPrivateMediaDir();
                // Also sets the exporter's thumbnailFile field. The path is not checked for an
                // existing image.
                this.thumbnailFile = new File(privateMediaDir, PathUtils.withExtension(savedItem.getFileName().replace('.', '_'), "jpg"));
                if(this.thumbnailFile != null) {
                    savedItem.setArtworkUrl(URL.fromFile(this.thumbnailFile));
                }

                savedItem.setLocalFileOrigin(256);
                savedItem.setLocalFileLocation(129);
                savedItem.setMediaType(16384);
                savedItem.setAssetSource("realtimes_android");
                savedItem.setFileSize(storyFile.length());
                savedItem.setGlobalPersistentID(gpid);
                savedItem.setVideoWidth(videoW);
                savedItem.setVideoHeight(videoH);
                savedItem.setVideoCodecs(1);
                savedItem.setAudioCodecs(1);
                savedItem.setContainerFileType(1);
                savedItem.setPlaybackDuration((double)playDuration / 1000.0D);
                item = savedItem;
            } catch (Exception e) {
                AssetCacheManager.getInstance().deleteAssetByName(signature);
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return item;
    }

    /**
     * Returns the release date minus 1000 ms plus the count of videos already created plus one.
     * Counts 0 and 1 give 999 and 998 ms before release, so each further video from a group is 1
     * ms later and stays within one second before the release date.
     */
    private Date getCreationDate(RealTimesGroup group) {
        Date releaseDate = group.getReleaseDate();
        Date creationDate = new Date(releaseDate.getTime() - 1000L + (long)(group.getNumberOfCreatedVideos() + 1));
        return creationDate;
    }

    @Override
    public void handleNotification(String id, Object sender, Object info) {
        if(id.equals("app.suspending")) {
            this.finishCurrentExport(true);
            if(this.progressController != null) {
                this.progressController.dismiss(0);
            } else {
                this.notifySuccess();
            }
        }

    }

    /**
     * The items include reused videos. Exported is true only when the report comes through
     * notifySuccess.
     */
    public interface ExportCompletionHandler {
        void onExportComplete(RealTimesExporter exporter, List<MediaItem> items, List<RealTimesGroup> failedGroups, Throwable error, boolean exported);
    }

    /**
     * Per-group progress weights. The three proportions are resolve, encode and transitions, and
     * they sum to 1 whenever the duration is positive.
     */
    private class ExportSegment {
        long duration;
        double scale;
        double[] proportions;

        private ExportSegment() {
            this.proportions = new double[3];
        }
    }
}
