/*
 * Shares a photo, a video or a RealTimes group to Instagram. Items whose device mask has any of
 * bits 0x8003 set go straight to shareByType; other items are first copied to the root file device
 * while a download view controller is shown, and the finished copy is then shared by type.
 * shareByType hands photos and short videos to an InstagramSharer. Longer videos are transcoded
 * into a fixed cache file on a background thread behind a progress dialog. RealTimes groups are
 * exported as a short story video that is copied into the same cache file. The progress dialog's
 * dismissal returns through viewControllerDidFinishPresentation, which either cancels the
 * transcode or shares the cached file. sharedEntity carries the item between these asynchronous
 * steps.
 */
package com.altarel.IMP.ui.action.share;

import android.app.Activity;
import android.view.View;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.AssetCacheManager;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.TranscodeTask;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.share.publicshare.InstagramSharer;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.ChromeCastDownloadViewController;
import com.altarel.IMP.ui.viewcontroller.ProgressDialogController;
import com.altarel.IMP.ui.viewcontroller.RealTimesExporter;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.transcoder.TranscodeManager;
import com.altarel.util.StorageLocator;
import com.altarel.util.TagLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * InstagramShareAction handles sharing to the Instagram (public) service.
 */
public class InstagramShareAction extends ShareService implements TranscodeTask.ProgressListener2,
        ViewController.PresentationCompletionHandler {

    /**
     * When this list is non-empty, a video is shared as a RealTimes group; only its first group is
     * used.
     */
    private List<RealTimesGroup> realTimesGroups;
    /**
     * Set by shareByType and reused when the exported RealTimes file is shared.
     */
    private InstagramSharer.InstagramSharedContentType sharedContentType;
    /**
     * Time of the last progress-dialog update, used to hold updates to at most one per 100 ms.
     */
    private long lastProgressTime;
    private ChromeCastDownloadViewController instagramController;
    private ProgressDialogController progressDialog;
    /**
     * The entity being shared, kept across the asynchronous download, transcode and export steps;
     * cleared when the transcode is cancelled.
     */
    private MediaEntity sharedEntity;
    /**
     * Start of the transcode time range, in milliseconds; being static, it is shared by all
     * instances.
     */
    private static long transcodeStartTime = 0;

    public InstagramShareAction(Activity activity, String title, String description, int flags,
            ActionManager.ActionCompletionCallback callback, Set<MediaEntity> items) {
        // Instagram gets only the flag-based cloud services as participants.
        super(activity, ShareDispatcher.buildCloudServices(flags), title, description,
                "Instagram", items, callback);
    }

    @Override
    protected void shareLocal(MediaEntity item, HashMap<String, Object> params,
            final Device.CompletionCallback callback) {
        // Remembered so that the cached-file share after transcoding can refer to the entity.
        sharedEntity = item;
        shareByType(item);
    }

    @Override
    protected void shareRemote(MediaEntity item, HashMap<String, Object> params, Device.CompletionCallback callback) {
        // Remote items follow the cloud path, which downloads them unless their device mask marks
        // them for a direct share.
        shareCloud(item, params, callback);
    }

    @Override
    protected void shareCloud(MediaEntity item, HashMap<String, Object> params, final Device.CompletionCallback callback) {
        // If any of bits 0x8003 is set in the device-type mask, the item is shared directly as
        // local; otherwise it must be downloaded first.
        if ((item.getDeviceTypeMask() & 0x8003) != 0 ) {
            shareLocal(item, params, callback);
        } else {
            // The item is cast to MediaItem; the filtered entity becomes sharedEntity and is what
            // the download controller presents.
            sharedEntity = ((MediaItem)item).filterCastDevice();

            final LocalDevice localDevice = DeviceManager.getInstance().getRootFileDevice();

            instagramController = new  ChromeCastDownloadViewController();
            // Result 0 cancels the local transfer of the first listed item; result 1 shares the
            // first completed download by type; any other result is ignored.
            instagramController.present(sharedEntity, "INSTAGRAM_LINK", null, new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController viewController,
                                                                int result) {
                    ChromeCastDownloadViewController castVC = ((ChromeCastDownloadViewController)viewController);
                    switch (result) {
                        case 0:
                            shareSelectedItem(castVC, localDevice);
                            break;
                        case 1:
                            MediaEntity entityToShare = getSelectedEntity(castVC);
                            shareByType(entityToShare);
                            break;
                    }
                }
            });

            // Starts copying the original item to the root file device with no completion
            // callback; the controller above handles the result.
            ActionManager.getInstance().transferToDevice(item, localDevice, null);
        }
    }

    @Override
    public String getServiceName() {
        return "Instagram";
    }

    @Override
    public void onProgress(TranscodeTask task, float progress) {
        // Progress is scaled by 100 for a dialog whose maximum is 100, so 0.42 shows as 42.
        long currentTime = System.currentTimeMillis();
        // Updates less than 100 ms after the last one are dropped; for example, calls at 0, 50 and
        // 120 ms update only at 0 and 120.
        boolean shouldUpdate = ((currentTime - lastProgressTime) >= 100);
        if (shouldUpdate) {
            lastProgressTime = currentTime;
            if (progressDialog != null) {
                progressDialog.setProgress((int) (progress * 100));
            }
        }
    }

    @Override
    public void viewControllerDidFinishPresentation(final ViewController viewController, int result) {
        // Clears the keep-screen-on flag set when the progress dialog appeared; it is posted to
        // the activity so the view is touched on the UI thread.
        AppContext.getInstance().runOnActivity(new Runnable() {
            @Override
            public void run() {
                if (viewController != null) {
                    viewController.getView().setKeepScreenOn(false);
                }
            }
        });
        // Result 0, which dismissProgress sends after a failed transcode, cancels the current
        // transcode and clears sharedEntity; result 1, sent after a successful transcode, shares
        // the cached file with cleanup on.
        switch (result) {
            case 0:
                TranscodeManager.getInstance().cancelCurrent();
                sharedEntity = null;
                break;
            case 1:
                // retrieve saved file
                File file = new File(StorageLocator.getInstance().getPublicMediaDir(),
                                     "instagram_cached_video.mp4");
                // If the cached file is missing, nothing is shared.
                if (file.exists()) {
                    shareFile(sharedEntity, file, InstagramSharer.InstagramSharedContentType.VIDEO, true);
                }
                break;
        }

    }

    /**
     * Sets the RealTimes groups; when any are set, videos are shared as a RealTimes group.
     * 
     * @param groups
     *            The RealTimes groups, may be null.
     */
    public void setRealTimesGroups(List<RealTimesGroup> groups) {
        this.realTimesGroups = groups;
    }

    private void shareByType(MediaEntity item) {
        // determineContentType throws InvalidParameterException for an entity that is neither a
        // photo nor a video.
        sharedContentType = determineContentType(item);
        switch (sharedContentType) {
            case IMAGE:
                shareImage(item);
                break;
            case VIDEO:
                shareVideo(item);
                break;
            case RTGROUP:
                shareRealTimesGroup(item);
                break;
        }
    }

    private void shareImage(MediaEntity entity) {
            InstagramSharer sharer = new InstagramSharer(entity, trackingId, sharedContentType, listener);
            sharer.share();
    }

    private void shareVideo(final MediaEntity item) {
        MediaItem mvideo = (MediaItem)item;
        // Videos whose playback duration is over 15.0 go through transcoding first; others are
        // passed to the sharer as they are.
        if (mvideo.getPlaybackDuration() > 15.0) {
            showTranscodeProgress(item);
        }
        else {
            InstagramSharer sharer = new InstagramSharer(item, trackingId, sharedContentType, listener);
            sharer.share();
        }
    }

    private void shareRealTimesGroup(MediaEntity entity) {
        // Only the first RealTimes group is shared
        MediaItem mvideo = (MediaItem)entity;
        mvideo.getPlaybackDuration();
        // Uses the first group; determineContentType picks RTGROUP only when realTimesGroups is
        // non-empty.
        createRealTimesVideo(realTimesGroups.get(0));
    }

    private void shareSelectedItem(ChromeCastDownloadViewController castVC, LocalDevice localDevice){
        // Handles result 0 by cancelling the transfer of the first listed item to the local
        // device.
        List<MediaItem> items = castVC.getItems();
        if (items != null && items.size() > 0) {
            MediaItem  item = items.get(0);
            ActionManager.getInstance().cancelTransfersForDevice(item, localDevice);
        }
    }

    private MediaEntity getSelectedEntity(ChromeCastDownloadViewController castVC){
        // Returns the first completed download, or null when none has completed.
        List<MediaItem> items = castVC.getCompletedItems();
        if (items != null && items.size() > 0) {
            return items.get(0);
        }
        return null;
    }

    /**
     * Runs on the thread started by startTranscodeThread and blocks until the transcode ends.
     */
    private void transcodeAndCache(MediaEntity item) {
        MediaItem mvideo = (MediaItem)item;
        // Writes to the same cache file name that viewControllerDidFinishPresentation reads back
        // on result 1.
        File targetFile = new File(StorageLocator.getInstance().getPublicMediaDir(),
                "instagram_cached_video.mp4");
        File file = mvideo.getAssetUrl().getFile();
        HelixVideoTranscoder.TimeRange timeRange = new HelixVideoTranscoder.TimeRange(transcodeStartTime, 14000L);
        TranscodeTask task = new TranscodeTask(file, targetFile, createProfile(), timeRange, mvideo, this);
        Exception res = null;
        try {
            // Being interrupted while waiting counts as a failure, just like an error reported by
            // the task.
            task.waitForCompletion();
            TagLogger.debug("RP-Instagram", "Transcode complete: " + file.getAbsolutePath() + " " + timeRange.toString());
            res = task.getError();
        } catch (InterruptedException e) {
            res = e;
        }
        try {
            TagLogger.debug("RP-Instagram", "Transcoding done: " + file.getAbsolutePath() + ", to: " + targetFile.getAbsolutePath() + " error: " + res);
            // On failure, the partial cache file is deleted, the dialog is dismissed with result 0
            // and an alert is shown.
            if (res != null) {
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                dismissProgress();
                showTranscodeError();
                TagLogger.error("RP-Instagram", "Transcoding finished with error: " + res);
            }
            else {
                // Dismissing with result 1 on the UI thread triggers the cached-file share in
                // viewControllerDidFinishPresentation.
                AppContext.getInstance().runOnActivity(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss(1);
                        }
                    }
                });
                TagLogger.error("RP-Instagram", "Transcoding succeded");
            }
        }
        catch (Throwable th) {
            TagLogger.error("RP-Instagram", "Error while saving transcoded Instagram video to cache: ", th);
        }
    }

    private HelixVideoTranscoder.Profile createProfile() {
        // Picks the transcoder profile whose ordinal is the app's save-quality setting.
        HelixVideoTranscoder.Profile profile = HelixVideoTranscoder.Profile.fromOrdinal(AssetCacheManager.getSaveQuality());
        return profile;
    }

    private void showTranscodeProgress(final MediaEntity entity) {
        AppContext.getInstance().getActivity().getResources();
        progressDialog = new ProgressDialogController();
        progressDialog.setTitle(entity.getAugmentedTitle());
        progressDialog.setProgressTextResId(R.string.instagram_transcoding_video_progress_dialog_title);
        progressDialog.setMaxProgress(100);
        // The action runs once the dialog is shown: it keeps the screen on and starts the
        // transcode off the UI thread; this object receives the dismissal result.
        progressDialog.presentWithAction(new Runnable() {
            @Override
            public void run() {
                View vw = progressDialog.getView();
                if (vw != null) {
                    vw.setKeepScreenOn(true);
                }
                startTranscodeThread(entity);
            }
        }, this);
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss(0);
        }
    }

    private void startTranscodeThread(final MediaEntity entity) {
        // The transcode blocks while it waits, so it gets its own thread.
        Thread transcodeThread = new Thread(new Runnable() {
            public void run() {
                transcodeAndCache(entity);
            }
        });
        transcodeThread.start();
    }


    private void createRealTimesVideo(final RealTimesGroup group) {
        // Exports a new group built from the original group's items and properties.
        RealTimesGroup tmpGroup = new RealTimesGroup(group.getItems(), group.getAllProperties());
        final Theme theme = tmpGroup.getTheme();
        // Story settings: scenes trimmed to equal length, a 2000 ms preroll, no postroll, scenes
        // of at least 1000 ms, a 15000 ms target and cut transitions.
        theme.setTrimStoryToEqualScenesLength(true);
        theme.setIncludePreroll(true);
        theme.setIncludePostroll(false);
        theme.setPrerollDuration(2000L);
        theme.setMinSceneDuration(1000L);
        theme.setTargetDuration(15000L);
        theme.setTransitionType(RealTimesTransition.CUT);
        theme.setTitleAlignedToHeight(true);

        RealTimesExporter realTimesExporter = new RealTimesExporter(activityRef.get());
        realTimesExporter.setShowProgressUi(true);
        realTimesExporter.exportGroup(tmpGroup, true, new RealTimesExporter.ExportCompletionHandler() {
            @Override
            public void onExportComplete(RealTimesExporter exporter, List<MediaItem> sourceItems, List<RealTimesGroup> groups,
                                         Throwable error, boolean cancelled) {
                // Title alignment is reset whatever the export outcome.
                theme.setTitleAlignedToHeight(false);
                if (cancelled || error != null) {
                    // export cancelled or failed
                    resendToDevice();
                } else {
                    // The first source item is treated as the exported video; it is copied into
                    // the cache and shared with cleanup on.
                    MediaItem tempRT = sourceItems.get(0);
                    try {
                        File file = copyToCache(tempRT.getAssetUrl().getFile());
                        InstagramShareAction.this.shareFile(sharedEntity, file, sharedContentType, true);
                    }
                    catch (IOException e) {
                        // If the copy fails, the exported file is deleted and an alert is shown.
                        File file = tempRT.getAssetUrl().getFile();
                        if (file != null)
                            file.delete();
                        showPreparingError();
                    }
                }
            }
        });
    }
    /**
     * Copies in 4096-byte chunks, overwriting the shared cache file; the finally blocks close both
     * streams even when an error occurs.
     */
    private File copyToCache(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            File targetFile = new File(StorageLocator.getInstance().getPublicMediaDir(), "instagram_cached_video.mp4");
            OutputStream os = new FileOutputStream(targetFile);
            try {
                int bytesRead = 0;
                byte[] buffer = new byte[4096];
                while ((bytesRead = is.read(buffer)) > 0) {
                    os.write(buffer, 0, bytesRead);
                }
            } finally {
                os.close();
            }
            return targetFile;
        } finally {
            is.close();
        }
    }

    private void shareFile(MediaEntity item, File file, InstagramSharer.InstagramSharedContentType type, boolean shouldRemove) {
        // Shares a prepared file; shouldRemove is passed to setCleanup, and RTGROUP shares also
        // carry the first group.
        InstagramSharer sharer = new InstagramSharer(item, trackingId, type, listener);
        sharer.setFile(file);
        sharer.setCleanup(shouldRemove);
        if (type == InstagramSharer.InstagramSharedContentType.RTGROUP) {
            sharer.setGroup(realTimesGroups.get(0));
        }
        sharer.shareFile();
    }

    /**
     * Determines the type of content being shared.
     * 
     * @param item
     *            The item to share.
     */
    private InstagramSharer.InstagramSharedContentType determineContentType(MediaEntity item) {
        InstagramSharer.InstagramSharedContentType result;

        // Photos are checked first; a video becomes RTGROUP only when groups are set and
        // non-empty, so a video with an empty group list is shared as VIDEO.
        if (item.isPhoto()) {
            result = InstagramSharer.InstagramSharedContentType.IMAGE;
        } else if (item.isVideo() && realTimesGroups != null && realTimesGroups.size() > 0) {
            result = InstagramSharer.InstagramSharedContentType.RTGROUP;
        } else if (item.isVideo()) {
            result = InstagramSharer.InstagramSharedContentType.VIDEO;
        } else {
            throw new InvalidParameterException("Wrong entity type for Instagram sharing");
        }

        return result;
    }

    private void showPreparingError() {
        AlertDialogController.showSingleButtonAlertRes(R.string.preparing_realtimes,
                R.string.preparing_realtimes_fail, R.string.ok, null);
    }

    private void showTranscodeError(){
        AlertDialogController.showSingleButtonAlertRes(R.string.instagram_transcoding_video_fail_titlle,
                R.string.instagram_transcoding_video_fail_message, R.string.ok, null);
    }

    private void resendToDevice() {
        if (sharedEntity != null) {
            MediaItem item = (MediaItem) sharedEntity;
            // The item is removed only when it is a RealTimes video whose local file location has
            // bit 0x80 set; its device removes it with empty params and no callback.
            if (item.isRealTimesVideo()
                    && (item.getLocalFileLocation() & 0x80) != 0) {
                Device d = item.getDevice();
                if (d != null) {
                    d.removeItem(item, new HashMap<String, Object>(), null);
                }
            }
        }
    }

}
