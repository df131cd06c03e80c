/*
 * Routes user actions on library entities through one activity-bound singleton: sharing,
 * unsharing, marking as shared, transferring between devices, saving stories, and starting
 * playback or casting. Public entry points first narrow a Selection with the filter predicates.
 * They then hand the work to the device, transfer, library and exporter singletons, and report
 * back through ActionCompletionCallback with lists of completed, not-on-device and failed entities
 * plus exceptions. Sharing runs as a chain: shareSelection checks login, prepareShare sorts the
 * entities, dispatchShare exports groups that lack a video, shareWithLimitCheck checks storage,
 * and shareWithCloud starts the share. initialize must run before getInstance, which several
 * methods here call internally.
 */
package com.altarel.IMP.ui.action;

import android.app.Activity;
import android.os.AsyncTask;

import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.activity.gallery.MediaPresentationInfo;
import com.altarel.IMP.activity.video.VideoQuality;
import com.altarel.IMP.analytics.AnalyticsTracker;
import com.altarel.IMP.chromecast.CastOfferTracker;
import com.altarel.IMP.chromecast.ChromeController;
import com.altarel.IMP.chromecast.UncastableItemException;
import com.altarel.IMP.chromecast.presentation.RegularChromeErrorPresenter;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.configuration.VerizonConfiguration;
import com.altarel.IMP.configuration.VerizonStandaloneConfiguration;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.PlayerInvocationManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.DynamicGroup;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaEntity2;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaSaveListener;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.purchase.PurchaseFlow2;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.server.stream.MediaServlet;
import com.altarel.IMP.server.thumbnail.ThumbnailHandler;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.AccountManager2;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;
import com.altarel.IMP.ui.viewcontroller.NameSharedGroupDialog;
import com.altarel.IMP.ui.viewcontroller.RealTimesExporter;
import com.altarel.IMP.ui.viewcontroller.SharingUtils;
import com.altarel.IMP.ui.viewcontroller.UnlimitedUpgradeViewController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseViewController;
import com.altarel.IMP.ui.viewcontroller.purchase.UpgradePromptPresenter;
import com.altarel.IMP.ui.viewcontroller.sharing.ShareController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.AppEnvironment;
import com.altarel.util.NetworkMonitor2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds only a weak reference to the activity, so every mActivityRef.get() call below may yield
 * null once the activity has been collected; that value is passed straight to exporters, share
 * controllers and prompts.
 */
public class ActionManager
{
    // singleton related
    private static ActionManager sInstance = null;

    // weak reference to the activity
    private final WeakReference<Activity> mActivityRef;

    public interface ActionCompletionCallback
    {
        /**
         * Receives the outcome of a batch action. actionType tells callers which action finished:
         * this class passes 0 for share, 1 for unshare, 4 for transfer and 8 for mark-as-shared.
         * The three entity lists and the exception list are filled by the individual methods, and
         * some of them may be empty.
         */
        void actionManagerDidCompleteAction(ActionManager sender, int actionType, String info, List<MediaEntity> completed, List<MediaEntity> notOnDevice, List<MediaEntity> error, List<Exception> exceptions);
    }

    public interface GroupSaveCallback
    {
        /**
         * savedGroup is the group that was actually persisted; depending on configuration it can
         * be the same object as sourceGroup. ex is null on success.
         */
        void onSaveFinished(RealTimesGroup sourceGroup, RealTimesGroup savedGroup, Exception ex);
    }

    /**
     * Replaces any earlier instance on every call, so state tied to the previous activity is
     * dropped and getInstance returns the new object from then on.
     */
    public static synchronized void initialize(Activity activity)
    {
        sInstance = new ActionManager(activity);
    }

    /**
     * Returns null until initialize has been called.
     */
    public static synchronized ActionManager getInstance()
    {
        return sInstance;
    }

    private ActionManager(Activity activity)
    {
        mActivityRef = new WeakReference<Activity>(activity);
    }

    /**
     * Decides whether an entity may enter the share flow; filterSupported uses it to build the set
     * that prepareShare works on.
     */
    public boolean isSupportedEntity(MediaEntity entity)
    {
        boolean isSupported;

        Device device = entity.getDevice();
        // External entities on a device of type 8 are accepted without looking at the device-type
        // mask.
        boolean externalCloudStory = device != null && device.getType() == 8 && entity.isExternal();
        if (externalCloudStory)
        {
            isSupported = true;
        }
        else
        {
            int flags = entity.getDeviceTypeMask();
            // Any overlap with the mask bits qualifies. For example, a mask of 0x0001 gives 0x0001
            // & 0x800b = 1, so the entity is supported; a mask of 0x0004 gives 0, so it is not.
            isSupported = (flags & 0x800b) != 0;
            // Preview groups are rejected even when their mask would qualify.
            if (entity.isRealTimesGroup() && entity.isPreview())
            {
                isSupported = false;
            }
        }

        return isSupported;
    }

    public boolean isOnDevice(MediaEntity entity)
    {
        Device device = entity.getDevice();

        // A null device means the entity is never counted as on a device, so unshareSelection
        // reports it as not on device.
        return device != null && device.supportsEntity(entity);
    }

    /**
     * Only MediaItems can be sent. Any other entity type gives false, which keeps it out of
     * filterForDevice and so out of the cast in transferToDevice.
     */
    public boolean canSendToDevice(MediaEntity srcEntity, Device targetDevice)
    {
        boolean isTransferable = false;
        if (srcEntity instanceof MediaItem)
        {
            MediaItem mediaItem = (MediaItem) srcEntity;
            // The active-transfer check runs first and short-circuits, so the device is not asked
            // about capability when a matching transfer already exists.
            isTransferable = !hasActiveTransferTo(srcEntity, targetDevice) &&
                    targetDevice.canTransfer(mediaItem);
        }
        return isTransferable;
    }

    /**
     * Applies only to virtual items that have both a local copy and a cast-device copy; every
     * other entity returns false.
     */
    public boolean isQualityLimited(MediaEntity mediaEntity, VideoQuality targetQuality)
    {
        boolean limited = false;

        if (mediaEntity instanceof MediaItem)
        {
            MediaItem mediaItem = (MediaItem) mediaEntity;

            if (mediaItem instanceof VirtualMediaItem)
            {
                VirtualMediaItem vi = (VirtualMediaItem)mediaItem;
                if (vi.filterLocalDevice() != null && vi.filterCastDevice() != null)
                {
                    // The effective quality is the lower of the requested quality and the local
                    // copy's quality, so asking for more than the local file holds cannot raise
                    // it.
                    VideoQuality quality = VideoQuality.chooseLowerQuality(targetQuality, VideoQuality.fromMediaItem(vi.filterLocalDevice()));
                    // Limited means the effective quality is known and ranks above the cast copy's
                    // quality.
                    if (quality != VideoQuality.UNKNOWN && quality.compareTo(VideoQuality.fromMediaItem(vi.filterCastDevice())) > 0)
                    {
                        limited = true;
                    }
                }
            }
        }

        return limited;
    }

    
    /**
     * Scans every transfer the transfer manager holds for this item and stops at the first one
     * whose source device id matches the target's identifier.
     */
    public boolean hasActiveTransferTo(MediaEntity absEntity, Device targetDevice)
    {
        boolean isTransferring = false;
        if (absEntity instanceof MediaItem)
        {
            MediaItem mediaItem = (MediaItem) absEntity;
            // A non-MediaItem never reaches this lookup and always yields false.
            List<Transfer> transfers = TransferManager.getInstance().findTransfers(mediaItem);
            String targetId = targetDevice.getIdentifier();
            for (Transfer transfer : transfers)
            {
                String srcId = transfer.getSourceDeviceId();
                if (srcId.equals(targetId))
                {
                    isTransferring = true;
                    break;
                }
            }
        }

        return isTransferring;
    }

    /**
     * Reflects only the sync transfer state held by the transfer manager.
     */
    public boolean hasActiveTransfers()
    {
        return TransferManager.getInstance().hasActiveSyncTransfer();
    }

    public void cancelTransfers()
    {
        TransferManager.getInstance().stopSyncTransfer();
    }

    /**
     * Builds the set of items transferToDevice will act on. Non-MediaItem entities are dropped,
     * and because the result is a set, repeated entities collapse to one.
     */
    public Set<MediaEntity> filterForDevice(Selection entities, Device device)
    {
        Set<MediaEntity> filtered = new HashSet<MediaEntity>();

        for (MediaEntity entity : entities.getEntities())
        {
            if (entity instanceof MediaItem)
            {
                MediaItem mediaItem = (MediaItem) entity;

                // The local copy is looked up so the quality check below can use the local file's
                // own quality as the target.
                MediaItem localItem = mediaItem.filterLocalDevice();
                // An item qualifies either when it can be sent outright, or when it has a local
                // copy whose quality is higher than its cast copy's. This lets an item that is
                // already present be sent again in better quality.
                if (canSendToDevice((MediaEntity) mediaItem, device) ||
                        (localItem != null && isQualityLimited(entity, VideoQuality.fromMediaItem(localItem))))
                {
                    filtered.add(entity);
                }
            }
        }

        return filtered;
    }

    /**
     * Keeps the entities whose own device supports them; unshareSelection treats every entity
     * outside this set as not on device.
     */
    public Set<MediaEntity> filterOnDevice(Selection selection)
    {
        Set<MediaEntity> filtered = new HashSet<MediaEntity>();

        for (MediaEntity entity : selection.getEntities())
        {
            if (isOnDevice(entity))
            {
                filtered.add(entity);
            }
        }

        return filtered;
    }

    /**
     * Keeps the entities that isCloudAvailable accepts; shareSelectionToCloud reports every other
     * entity as not on device.
     */
    public Set<MediaEntity> filterDeviceItems(Selection selection)
    {
        Set<MediaEntity> filtered = new HashSet<MediaEntity>();

        for (MediaEntity entity : selection.getEntities())
        {
            if (isCloudAvailable(entity))
            {
                filtered.add(entity);
            }
        }

        return filtered;
    }

    /**
     * Returns a new Selection and leaves the input Selection unchanged.
     */
    public Selection filterSupported(Selection entities)
    {
        Selection filtered = new Selection();

        for (MediaEntity entity : entities.getEntities())
        {
            if (isSupportedEntity(entity))
            {
                filtered.add(entity);
            }
        }

        return filtered;
    }

    /**
     * Exports the saved group to a video and then asks the player invocation manager to save that
     * video under the group's signature.
     */
    private void saveStory(final RealTimesGroup srcGroup, final RealTimesGroup savedGroup, final GroupSaveCallback callback)
    {
        final PlayerInvocationManager pim = PlayerInvocationManager.getInstance();
        // When the configuration allows saving exports to video, the callback is wrapped by the
        // player invocation manager before use. Otherwise the caller's callback is used as given.
        final GroupSaveCallback finalCb = ConfigManager2.getConfig().canSaveRealTimesExportsToVideo() ? pim.wrapCompletionListener(callback) : callback;

        // The activity may already be gone at this point, in which case the exporter receives
        // null.
        RealTimesExporter exporter = new RealTimesExporter(mActivityRef.get());
        exporter.setTitleResId(R.string.saving_your_story);
        exporter.exportGroup(savedGroup, true, new RealTimesExporter.ExportCompletionHandler()
        {
            @Override
            public void onExportComplete(RealTimesExporter sender, List<MediaItem> outputItems, List<RealTimesGroup> outputGroups, Throwable ex, boolean isCanceled)
            {
                // The callback runs only after a successful, uncancelled export; on cancel or
                // error it is never invoked, so callers waiting on it get no signal.
                if (!isCanceled && ex == null)
                {
                    // Takes the first output item as the exported video, so the export must have
                    // produced at least one item.
                    pim.saveVideo(outputItems.get(0), savedGroup.getSignature());
                    finalCb.onSaveFinished(srcGroup, savedGroup, null);
                }
            }
        });
    }

    /**
     * Prepares a group as a saved story and then takes one of two routes, chosen by configuration:
     * export it to a video through saveStory, or store the group record in the library on a
     * background thread.
     */
    public void saveAsStory(final RealTimesGroup srcGroup, String titleStr, final GroupSaveCallback callback)
    {
        // The two partner configuration classes work on the source group itself, so the changes
        // below affect srcGroup. Every other configuration works on a copy and leaves the source
        // untouched.
        boolean forPartnerSdk = (ConfigManager2.getConfig() instanceof VerizonConfiguration) || (ConfigManager2.getConfig() instanceof VerizonStandaloneConfiguration);
        // When the source group is reused, savedGroup and srcGroup are the same object in the
        // callback.
        final RealTimesGroup savedGroup = forPartnerSdk ? srcGroup : new RealTimesGroup(srcGroup);
        // Read before the fields are reset, because the pid generated later is derived from this
        // name.
        String origSignature = srcGroup.getOriginalGroupTypeName();

        // Setup for save
        savedGroup.setGroupType(8);
        // Clearing the object id to 0 marks the group as a new record rather than an update of the
        // source's record.
        savedGroup.setSubGroupType(64);
        savedGroup.setObjectID(0L);
        // A null or empty title keeps the copied title and the theme's presentation title.
        if (titleStr != null && !titleStr.isEmpty())
        {
            savedGroup.setTitle(titleStr);
            savedGroup.getTheme().setPresentationTitle(titleStr);
        }
        // Requires at least one device matching flag 1. An empty list throws
        // IndexOutOfBoundsException, and a first device that is not a LocalDevice throws
        // ClassCastException.
        List<Device> ldl = DeviceManager.getInstance().getDevicesWithFlags(1);
        LocalDevice ld = (LocalDevice) ldl.get(0);
        savedGroup.setDeviceID(ld.getIdentifier());
        savedGroup.setReleaseDate(srcGroup.getReleaseDate());
        savedGroup.setLibraryInsertionDate(new Date());
        savedGroup.setLastModificationDate(null);
        savedGroup.setLastPlayedDate(null);
        // Recomputed from the theme so the stored count matches the scenes the theme holds.
        savedGroup.setSceneCount(savedGroup.getTheme().countScenes());

        // The export route skips pid generation and prepareForSave, and its callback fires only on
        // success.
        if (ConfigManager2.getConfig().canSaveRealTimesExportsToVideo())
        {
            saveStory(srcGroup, savedGroup, callback);
        }
        else
        {
            // Both calls run on the calling thread, before the background task starts.
            savedGroup.autoGeneratePidForSaved(origSignature);
            savedGroup.prepareForSave();

            // Library reconciliation runs off the main thread. The outcome, including any
            // exception, comes back through onPostExecute, which Android runs on the main thread.
            new AsyncTask<Void, Void, Exception>()
            {
                @Override
                protected Exception doInBackground(Void... voids)
                {
                    Exception exc = null;
                    try
                    {
                        // The list returned by getItems is cleared and refilled in place, so the
                        // saved group ends up holding the rebuilt list.
                        List<MediaItem> modItems = savedGroup.getItems();
                        List<MediaItem> tmpItems = new ArrayList<MediaItem>(modItems);
                        modItems.clear();

                        // Convert virtual items to raw items for save
                        for (MediaItem item : tmpItems)
                        {
                            // Each virtual item is swapped for a concrete copy so the saved story
                            // refers to real files, and the local copy wins over the cast copy.
                            if (item.isVirtual())
                            {
                                VirtualMediaItem vi = (VirtualMediaItem) item;
                                MediaItem localItem = vi.filterLocalDevice();
                                if (localItem != null)
                                {
                                    modItems.add(localItem);
                                }
                                else
                                {
                                    // When there is no local copy, the cast copy is added even if
                                    // it is null.
                                    modItems.add(vi.filterCastDevice());
                                }
                            }
                            else
                            {
                                modItems.add(item);
                            }
                        }

                        List<RealTimesGroup> groups = new ArrayList<RealTimesGroup>();
                        groups.add(savedGroup);
                        // The group is passed as a one-element list; the numeric arguments are
                        // passed through as given.
                        MediaLibrary.getInstance().reconcileChangesForRealTimesGroups(groups, null, 8, 64, 4, null);
                        AnalyticsTracker.getInstance().trackEvent("first_save_story", true);
                    }
                    catch (Exception e)
                    {
                        // Every failure in the save, including the analytics call, is caught here
                        // and handed to the callback rather than thrown.
                        exc = e;
                        e.printStackTrace();
                    }

                    return exc;
                }

                @Override
                protected void onPostExecute(Exception ex)
                {
                    onSaveComplete(ex);
                }

                // A null callback turns the whole save into a fire-and-forget operation.
                protected void onSaveComplete(Exception ex)
                {
                    if (callback != null)
                    {
                        callback.onSaveFinished(srcGroup, savedGroup, ex);
                    }
                }
            }.execute();
        }
    }

    /**
     * Convenience overload that wraps one entity in a Selection.
     */
    public void transferToDevice(MediaEntity entity, Device device, final ActionCompletionCallback callback)
    {
        transferToDevice(new Selection(entity), device, callback);
    }

    /**
     * Queues transfers of the selected items to a device. It reports back at once, without waiting
     * for any transfer to finish.
     */
    public void transferToDevice(Selection entities, Device device, final ActionCompletionCallback callback)
    {
        // The filter drops every entity that is not a MediaItem, so the cast in the loop below
        // always holds.
        Set<MediaEntity> filtered = filterForDevice(entities, device);
        List<MediaEntity> pendingEntities = new ArrayList<MediaEntity>();
        pendingEntities.addAll(filtered);

        List<MediaEntity> completed = new ArrayList<MediaEntity>();
        List<MediaEntity> notOnDevice = new ArrayList<MediaEntity>();
        List<MediaEntity> failed = new ArrayList<MediaEntity>();
        List<Exception> exceptions = new ArrayList<Exception>();

        // Tracking is registered before any transfer is created, so the notifier already knows the
        // set when the first transfer starts.
        TransferNotifier.getInstance().track(filtered, device.getIdentifier());
        // The transfer manager is suspended while transfers are created and resumed afterwards, so
        // processing begins with the whole batch in place.
        TransferManager.getInstance().suspend();
        for (MediaEntity mediaEntity : filtered)
        {
            try
            {
                // A failure for one item is recorded and the loop goes on to the next item.
                device.createTransfer((MediaItem) mediaEntity);
            }
            catch (Exception e)
            {
                exceptions.add(e);
            }
        }
        // Reached even when every creation failed, because the exceptions are caught inside the
        // loop.
        TransferManager.getInstance().resume();

        // The completed, notOnDevice and failed lists are passed as built in this method and stay
        // empty; only exceptions carries failures. info holds the target device's identifier.
        if (callback != null)
        {
            callback.actionManagerDidCompleteAction(this, 4, device.getIdentifier(), completed, notOnDevice, failed, exceptions);
        }
    }
    
    /**
     * Compares device references, so only transfers whose source is this exact Device object are
     * cancelled.
     */
    public void cancelTransfersForDevice(MediaItem entity, Device device)
    {
        List<Transfer> transfers = TransferManager.getInstance().findTransfers(entity);

        for (Transfer tx : transfers)
        {
            if (tx.getSourceDevice() == device)
            {
                tx.cancel();
            }
        }
    }

    public void shareEntity(MediaEntity entity, ActionCompletionCallback callback)
    {
        shareSelection(new Selection(entity), callback);
    }
    
    /**
     * Starts a share only when a cloud user is logged in. Otherwise it shows the configuration's
     * prompt with an empty completion handler, so that path neither shares nor calls the callback.
     */
    public void shareSelection(final Selection selection, final ActionCompletionCallback callback)
    {
        // The deferred share first requests account info; only a logged-in account continues to
        // the reshare check.
        final Runnable doShare = new Runnable()
        {
            public void run()
            {
                AccountManager2.requestAccountInfo(R.string.complete_your_profile_message_sharing, false, false, new AccountManager2.AccountInfoCallback()
                {
                    @Override
                    public void onAccountInfo(boolean isLoggedIn, String user, String token, String userID)
                    {
                        if (isLoggedIn)
                        {
                            // The reshare check may be asynchronous. prepareShare runs only when
                            // it reports isOkToSave, and on refusal the callback is not invoked.
                            SharingUtils.checkReshareAllowed(mActivityRef.get(), selection.getEntities(), new SharingUtils.ReshareCheckCallback()
                            {
                                @Override
                                public void onReshareCheckComplete(Collection<MediaEntity> result, boolean isOkToSave)
                                {
                                    if (isOkToSave)
                                    {
                                        prepareShare(selection, callback);
                                    }
                                }
                            });
                        }
                        else
                        {
                            // A logged-out answer completes the action at once with action type 0
                            // and all lists empty.
                            if (callback != null)
                            {
                                callback.actionManagerDidCompleteAction(getInstance(), 0, null, new ArrayList<MediaEntity>(), new ArrayList<MediaEntity>(), new ArrayList<MediaEntity>(), new ArrayList<Exception>());
                            }
                        }
                    }
                });
            }
        };

        if (DeviceHelper.isCloudUserLoggedIn())
        {
            doShare.run();
        }
        else
        {
            ConfigManager2.getConfig().showPrompt(mActivityRef.get(), new ViewController.PresentationCompletionHandler()
            {
                @Override
                public void viewControllerDidFinishPresentation(ViewController sender, int reason)
                {
                }
            });
        }
    }
    
    /**
     * Sorts the selected entities into what can be shared directly, groups that need a new video,
     * premium groups needing confirmation, and over-limit entities. It then hands them to
     * dispatchShare.
     */
    private void prepareShare(Selection selection, final ActionCompletionCallback callback)
    {
        // Without a network connection only an alert is shown, and the callback is never called.
        if (NetworkMonitor2.getInstance().isConnected())
        {
            final Set<MediaEntity> mediaToShare = new HashSet<MediaEntity>();
            final List<MediaEntity> error = new ArrayList<MediaEntity>();
            final List<RealTimesGroup> rtGroupsToPublish = new ArrayList<RealTimesGroup>();
            final List<RealTimesGroup> premiumToPublish = new ArrayList<RealTimesGroup>();
            final List<RealTimesGroup> newRtGroupsToCreate = new ArrayList<RealTimesGroup>();

            // process the entity list by breaking them down into resources that require preprocessing and those that can be shared as is
            Selection filteredEntities = filterSupported(selection);
            // Example: a photo P and a premium group G with no saved video give mediaToShare {P},
            // newRtGroupsToCreate [G], premiumToPublish [G] and rtGroupsToPublish [G].
            for (MediaEntity entity : filteredEntities.getEntities())
            {
                double maxDuration = entity.getShareDurationLimit();
                // Any nonzero share duration limit sends the entity to the error list.
                // dispatchShare then reports it and stops the whole share.
                if (maxDuration != 0.0)
                {
                    error.add(entity);
                }
                else
                {
                    // Every supported group is recorded for creation, whether or not it already
                    // has a video.
                    if (entity.isRealTimesGroup())
                    {
                        RealTimesGroup rstGroup = (RealTimesGroup) entity;
                        newRtGroupsToCreate.add(rstGroup);

                        if (rstGroup.getPremiumFlag())
                        {
                            premiumToPublish.add(rstGroup);
                        }

                        // if group doesn't have a video, then account for it as requiring processing
                        // otherwise pick the most recent instance of the video in the users library
                        MediaItem mi = rstGroup.getMostRecentlySavedRealTimesVideo(32779);
                        // An existing video is shared as it is, which avoids exporting the group
                        // again.
                        if (mi != null)
                        {
                            mediaToShare.add(mi);
                        }
                        else
                        {
                            rtGroupsToPublish.add(rstGroup);
                        }
                    }
                    else
                    {
                        mediaToShare.add(entity);
                    }
                }
            }

            // needsPurchase is true whenever some group needs export or is premium.
            boolean needsPurchase = !premiumToPublish.isEmpty() || !rtGroupsToPublish.isEmpty();
            // With nothing needing work and nothing to share, this branch completes at once and
            // reports only the over-limit entities as errors.
            if (!needsPurchase && mediaToShare.isEmpty())
            {
                if (callback != null)
                {
                    callback.actionManagerDidCompleteAction(this, 0, null, new ArrayList<MediaEntity>(), new ArrayList<MediaEntity>(), error, new ArrayList<Exception>());
                }
            }
            else
            {
                // Confirmation is asked only when a premium group is present; needsPurchase is
                // already implied by that condition.
                if (needsPurchase && !premiumToPublish.isEmpty())
                {
                    // A copy of the filtered selection is taken for the confirmation callback,
                    // which runs later.
                    final Selection finalSelection = new Selection(filteredEntities);

                    ConfigManager2.getConfig().showShareConfirmation(new ViewController.PresentationCompletionHandler() {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController viewController,
                                int actionCompleted) {
                            // Any result other than 1 ends the flow without calling the callback.
                            if (actionCompleted == 1)
                            {
                                dispatchShare( finalSelection, rtGroupsToPublish, newRtGroupsToCreate, mediaToShare, error, callback);
                            }
                        }
                    });
                }
                else
                {
                    // The error list is passed in the pendingEntities position, so over-limit
                    // entities end the share there.
                    dispatchShare(filteredEntities, rtGroupsToPublish, newRtGroupsToCreate, mediaToShare, error, callback);
                }
            }
        }
        else
        {
            // Shown without a completion handler; the caller's callback is never invoked on this
            // path.
            AlertDialogController.showSingleButtonAlertRes(R.string.cloud_no_conn, R.string.generic_not_connected_error, R.string.ok, null);
        }
    }

    /**
     * Decides whether a group can be presented directly or first needs an upgrade or a purchase,
     * using the account type and the group's duration.
     */
    public void shareGroup(final RealTimesGroup group)
    {
        // Groups that are not ad hoc are presented without any duration or account checks.
        if (group.isAdHocRtGroup())
        {
            // A target duration of zero or less means none is set, so one is estimated from the
            // group's items.
            long groupDuration = group.getTheme().getTargetDuration();
            if ( groupDuration <= 0 )
            {
                Set<MediaItem> images = new HashSet<MediaItem>();
                Set<MediaItem> videos = new HashSet<MediaItem>();
                List<MediaItem> items = group.getItems();
                for ( MediaItem item: items )
                {
                    if ( item.isPhoto() )
                    {
                        images.add(item);
                    }
                    else if ( item.isVideo() )
                    {
                        videos.add(item);
                    }
                }
                // Only photos and videos feed the estimate; items of any other kind are left out.
                groupDuration = group.getTheme().estimateTotalDuration(images, videos);
            }

            User.AccountType accountType = DeviceHelper.getAccountType();
            // Unlimited accounts are never limited by duration.
            if (accountType == User.AccountType.UNLIMITED || accountType == User.AccountType.UNLIMITED_STORIES)
            {
                presentGroup(group);
            }
            else if ( accountType == User.AccountType.PREMIUM && DeviceHelper.isPaidAccount() && groupDuration > Theme.getMaxDuration() )
            {
                // A paid premium account over the maximum duration is only shown an upgrade offer.
                // The handler is empty, so the group is not presented from here.
                UnlimitedUpgradeViewController uuvc = new UnlimitedUpgradeViewController();
                uuvc.presentUpgrade(2, new ViewController.PresentationCompletionHandler()
                    {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController sender, int reason)
                        {
                        }
                    });
            }
            else if ((accountType == User.AccountType.FREE && groupDuration > Theme.getConfiguredDuration() + 1000 ) ||
                    (accountType == User.AccountType.PREMIUM &&  DeviceHelper.isFreeAccount() && groupDuration > Theme.getMaxDuration()))
            {
                // The purchase option is 3 when the duration exceeds the maximum and 2 otherwise.
                // Example: for a free account whose configured duration returns 30000, a duration
                // of 31000 passes the check (it is not above 31000), while 31001 opens the
                // purchase flow.
                int purchaseOption = groupDuration > Theme.getMaxDuration() ? 3 : 2;
                PurchaseFlow2 pv = new PurchaseFlow2(purchaseOption, new PurchaseViewController.PurchaseViewListener()
                {
                    @Override
                    public void purchaseViewDidFinish(int result)
                    {
                        // Result 0 marks the group premium, saves it as a story and presents the
                        // saved copy. Result 1 presents the original unchanged, and any other
                        // result does nothing.
                        if (result == 0)
                        {
                            group.setPremiumFlag(true);
                            ActionManager am = ActionManager.getInstance();
                            am.saveAsStory(group, group.getTitle(), new ActionManager.GroupSaveCallback()
                            {
                                @Override
                                public void onSaveFinished(final RealTimesGroup sourceGroup, RealTimesGroup savedGroup, Exception ex)
                                {
                                    if (savedGroup != null)
                                    {
                                        presentGroup(savedGroup);
                                    }
                                }
                            });
                        }
                        else if (result == 1)
                        {
                            // The group is presented as it is, without being saved.
                            presentGroup(group);
                        }
                    }
                });
                pv.present();
            }
            else
            {
                // Accounts and durations that no rule above catches fall through to direct
                // presentation.
                presentGroup(group);
            }
        }
        else
        {
            presentGroup(group);
        }
    }

    /**
     * Exports the group to a video and presents that video in auto-start mode through
     * presentEntity.
     */
    private void presentGroup(RealTimesGroup group)
    {
        RealTimesExporter exporter = new RealTimesExporter(mActivityRef.get());
        exporter.setTitleResId(R.string.rt_preparing_for_cast);
        exporter.exportGroup(group, true, new RealTimesExporter.ExportCompletionHandler()
            {
                @Override
                public void onExportComplete(RealTimesExporter sender, List<MediaItem> outputItems, List<RealTimesGroup> outputGroups, Throwable ex, boolean isCanceled)
                {
                    if (!isCanceled && ex == null)
                    {
                        MediaItem exportedVideo = outputItems.get(0);
                        
                        // The exported video's persistent id is replaced with its global
                        // persistent id before it is registered.
                        exportedVideo.setPersistentID(exportedVideo.getGlobalPersistentID());
                        // Registering the video with the streaming servlet and looking up its
                        // thumbnail mime type come before presentation; mimeTypeFor's return value
                        // is not kept.
                        MediaServlet.register(exportedVideo);
                        ThumbnailHandler.mimeTypeFor(exportedVideo);
                        presentEntity(exportedVideo, null, null, true, null, mActivityRef.get());
                    }
                }
            });
    }

    /**
     * pendingEntities here holds the over-limit entities from prepareShare. If it is non-empty,
     * they are reported as errors and nothing is shared.
     */
    private void dispatchShare(Selection filteredEntities, final List<RealTimesGroup> rtGroupsToPublish,
                               final List<RealTimesGroup> newRtGroupsToCreate, final Set<MediaEntity> mediaToShare,
                               List<MediaEntity> pendingEntities, final ActionCompletionCallback shareHandler)
    {
        if (pendingEntities.size() > 0)
        {
            if(shareHandler != null)
            {
                shareHandler.actionManagerDidCompleteAction(this, 0, null, new ArrayList<MediaEntity>(), new ArrayList<MediaEntity>(), pendingEntities, new ArrayList<Exception>());
            }
        }
        else
        {
            // A single entity is shared as it is. Several entities are first named by the user and
            // wrapped into one DynamicGroup. An empty selection does nothing and never calls the
            // handler.
            if (filteredEntities.size() == 1)
            {
                // Only a single group without a saved video needs an export before sharing.
                if (rtGroupsToPublish.size() == 1)
                {
                    RealTimesExporter exporter = new RealTimesExporter(mActivityRef.get());
                    final RealTimesGroup group = rtGroupsToPublish.get(0);
                    // The false argument differs from the true passed by presentGroup and
                    // saveStory. A cancelled or failed export ends the flow without calling the
                    // handler.
                    exporter.exportGroup(group, false, new RealTimesExporter.ExportCompletionHandler()
                        {
                            @Override
                            public void onExportComplete(RealTimesExporter sender, List<MediaItem> outputItems, List<RealTimesGroup> outputGroups, Throwable ex, boolean isCanceled)
                            {
                                if (!isCanceled && ex == null)
                                {
                                    // This adds to the caller's set; shareWithLimitCheck then
                                    // copies it.
                                    mediaToShare.add(outputItems.get(0));
                                    shareWithLimitCheck(mediaToShare, newRtGroupsToCreate, new ActionCompletionCallback()
                                    {
                                        @Override
                                        public void actionManagerDidCompleteAction(ActionManager sender, int actionType, String info, List<MediaEntity> completed, List<MediaEntity> notOnDevice, List<MediaEntity> error, List<Exception> exceptions)
                                        {
                                            // Once the share completes, the premium flag is
                                            // cleared and saved, whatever outcome is reported.
                                            if (group.getPremiumFlag())
                                            {
                                                group.setAndSavePremiumFlag(false);
                                            }
                                            if (shareHandler != null)
                                            {
                                                shareHandler.actionManagerDidCompleteAction(sender, actionType, info, completed, notOnDevice, error, exceptions);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                }
                else
                {
                    shareWithLimitCheck(mediaToShare, newRtGroupsToCreate, shareHandler);
                }
            }
            else if (filteredEntities.size() > 0)
            {
                // The presentation handler is empty. Sharing continues only from the name
                // listener, so dismissing the dialog without a name ends the flow silently.
                new NameSharedGroupDialog().presentForItems(filteredEntities.getEntities(), new ViewController.PresentationCompletionHandler()
                    {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController sender, int viewResult)
                        {
                        }
                    }, new NameSharedGroupDialog.NameEnteredListener()
                    {
                        @Override
                        public void onNameEntered(final String groupName)
                        {
                            if (rtGroupsToPublish.size() > 0)
                            {
                                RealTimesExporter exporter = new RealTimesExporter(mActivityRef.get());
                                // All groups without a saved video are exported in one call, and
                                // their videos are added to the shared set.
                                exporter.exportGroups(rtGroupsToPublish, false, new RealTimesExporter.ExportCompletionHandler()
                                {
                                    @Override
                                    public void onExportComplete(RealTimesExporter sender, List<MediaItem> outputItems, List<RealTimesGroup> outputGroups, Throwable ex, boolean isCanceled)
                                    {
                                        if (!isCanceled && ex == null)
                                        {
                                            // Every exported video joins the items already
                                            // selected, and the whole set is wrapped into one
                                            // named group.
                                            mediaToShare.addAll(outputItems);

                                            // put all in a DynamicGroup
                                            shareWithLimitCheck(wrapInDynamicGroup(mediaToShare, groupName), newRtGroupsToCreate, shareHandler);
                                        }
                                    }
                                });
                            }
                            else
                            {
                                shareWithLimitCheck(wrapInDynamicGroup(mediaToShare, groupName), newRtGroupsToCreate, shareHandler);
                            }
                        }
                    });
            }
        }
    }

    /**
     * Sums the local-only file sizes to share. When hasCloudSpaceFor returns true, an upgrade
     * prompt is shown first and the share starts only from its skip callback; otherwise the share
     * starts at once.
     */
    private void shareWithLimitCheck(Set<MediaEntity> mediaToShare, List<RealTimesGroup> newRtGroupsToCreate,
                                     final ActionCompletionCallback shareHandler)
    {
        long itemTotal = sumItemSizes(mediaToShare);
        // The set and list are copied so that changes the caller makes after this call, such as
        // adding exported items, do not reach the deferred share.
        final Set<MediaEntity> finalSet = new HashSet<MediaEntity>(mediaToShare);
        final List<RealTimesGroup> finalGroupList = new ArrayList<RealTimesGroup>(newRtGroupsToCreate);

        if (hasCloudSpaceFor(itemTotal))
        {
            // The prompt's Callback2 only handles a skip. Any other outcome of the prompt leaves
            // the share unstarted.
            UpgradePromptPresenter upgradePresenter = new UpgradePromptPresenter(2, AppContext.getInstance().getResources());

            upgradePresenter.show(itemTotal, new UpgradePromptPresenter.Callback2() {
                @Override
                public void onPromptSkipped() {
                    shareWithCloud(finalSet, finalGroupList, shareHandler);
                }
            });
        }
        else
        {
            shareWithCloud(finalSet, finalGroupList, shareHandler);
        }
    }

    private boolean hasCloudSpaceFor(long totalSize)
    {
        boolean isSpaceAvailable = false;
        // When real storage is not allowed, the result is always false.
        if (ConfigManager2.getConfig().isRealStorageAllowed())
        {
            // Free users get true without any size check.
            if (ConfigManager2.getConfig().isCurrentUserFree()) {
                isSpaceAvailable = true;
            } else {
                // The cloud device is looked up by name and cast to CloudDevice; the cast fails if
                // that device has a different type.
                CloudDevice cloudDevice = (CloudDevice) DeviceManager.getInstance().getDeviceByName("RPCLOUD");
                if (DeviceHelper.isCloudUserLoggedIn()) {
                    long cloudSpace = cloudDevice.getTotalStorage();
                    long used = cloudDevice.getUsedStorage();

                    // Holds when total storage covers used plus the new bytes and the cloud user's
                    // account is FREE. Example: total 100, used 60 and size 30 fit (100 >= 90);
                    // size 50 does not.
                    isSpaceAvailable = cloudSpace >= used + totalSize &&
                            cloudDevice.getUser().getAccountType() == User.AccountType.FREE;
                }
            }
        }

        return isSpaceAvailable;
    }

    /**
     * Counts only the bytes that would have to be uploaded. Items for which isLocalNotCast is
     * false add nothing. Example: a group holding local-only items of 10 and 20 plus a standalone
     * local-only item of 5 gives 35.
     */
    private long sumItemSizes(Set<MediaEntity> mediaToShare)
    {
        long totalSize = 0;
        for (MediaEntity entity : mediaToShare)
        {
            // A group counts through its items; the group object itself contributes no size.
            if (entity instanceof MediaItemGroup)
            {
                List<MediaItem> shareItems = ((MediaItemGroup) entity).getItems();
                for (MediaItem item : shareItems)
                {
                    if (item.isLocalNotCast())
                    {
                        totalSize += item.getFileSize();
                    }
                }
            }
            else if (entity instanceof MediaItem)
            {
                MediaItem item = (MediaItem) entity;
                if (item.isLocalNotCast())
                {
                    totalSize += item.getFileSize();
                }
            }
        }
        return totalSize;
    }

    /**
     * Starts the share through a new ShareController; the result reaches the handler from that
     * controller, not from this method.
     */
    private void shareWithCloud(Set<MediaEntity> mediaToShare, List<RealTimesGroup> newRtGroupsToCreate,
                                ActionCompletionCallback shareHandler)
    {
        ShareController.ShareCompletionListener listener = null;
        // When the configuration allows album creation, the handler is wrapped by the player
        // invocation manager.
        ActionCompletionCallback finalShareHandler = ConfigManager2.getConfig().canCreateAlbumsBySdkSpec()
                ? PlayerInvocationManager.getInstance().wrapActionListener(shareHandler) : shareHandler;
        // The completion listener set here is always null.
        new ShareController(mActivityRef.get(), newRtGroupsToCreate, finalShareHandler, mediaToShare).setCompletionListener(listener);
    }
    
    /**
     * Unshares every selected entity that is on its device. The callback fires once, with action
     * type 1, when the last pending unshare completes.
     */
    public void unshareSelection(Selection entities, final ActionCompletionCallback callback)
    {
        // Entities outside this set go straight into notOnDevice, with no cloud call made for
        // them.
        Set<MediaEntity> filtered = filterOnDevice(entities);
        final List<MediaEntity> pendingEntities = new ArrayList<MediaEntity>();
        pendingEntities.addAll(filtered);
        final List<MediaEntity> completed = new ArrayList<MediaEntity>();
        final List<MediaEntity> notOnDevice = new ArrayList<MediaEntity>();
        final List<MediaEntity> failed = new ArrayList<MediaEntity>();
        final List<Exception> exceptions = new ArrayList<Exception>();

        // If no entity is on its device, no completion ever fires, so the callback is not called.
        for (final MediaEntity entity : entities.getEntities())
        {
            if (!filtered.contains(entity))
            {
                notOnDevice.add(entity);
                continue;
            }

            // An event keyed by the entity's global persistent id plus "Unshare" is created before
            // the request.
            EventTracker.getInstance().createEvent(entity.getGlobalPersistentID() + "Unshare");
            unshareFromCloud(entity, new Device.CompletionCallback()
            {
                @Override
                public void onComplete(Device sender, Exception exception)
                {
                    // pendingEntities was filled before the loop started, so a completion that
                    // arrives synchronously cannot empty it before later entities are added.
                    pendingEntities.remove(entity);

                    // Event type 4 records success and 6 records failure; it is passed to
                    // trackUnshare after the callback.
                    int eventType = 4;
                    if (exception != null)
                    {
                        failed.add(entity);
                        exceptions.add(exception);
                        eventType = 6;
                    }
                    else
                    {
                        completed.add(entity);
                    }

                    // Every completion shares the same result lists, so the final callback sees
                    // the results of all entities.
                    if (callback != null && pendingEntities.size() == 0)
                    {
                        callback.actionManagerDidCompleteAction(sInstance, 1, null, completed, notOnDevice, failed, exceptions);
                    }

                    EventTracker.getInstance().trackUnshare(entity, eventType);
                }
            });
        }
    }

    /**
     * Convenience wrapper that marks one entity as shared through shareSelectionToCloud.
     */
    public void markAsShared(MediaEntity entity, ActionCompletionCallback callback)
    {
        Selection selection = new Selection(entity);
        shareSelectionToCloud(selection, callback);
    }

    /**
     * Marks every cloud-available entity in the selection as shared. The callback fires once, with
     * action type 8, when the last pending entity completes.
     */
    public void shareSelectionToCloud(Selection selection, final ActionCompletionCallback callback)
    {
        // Entities that isCloudAvailable rejects are reported as notOnDevice; if none pass, the
        // callback never fires.
        Set<MediaEntity> filtered = filterDeviceItems(selection);
        final List<MediaEntity> pendingEntities = new ArrayList<MediaEntity>();
        pendingEntities.addAll(filtered);
        final List<MediaEntity> completed = new ArrayList<MediaEntity>();
        final List<MediaEntity> notOnDevice = new ArrayList<MediaEntity>();
        final List<MediaEntity> failed = new ArrayList<MediaEntity>();
        final List<Exception> exceptions = new ArrayList<Exception>();

        for (final MediaEntity entity : selection.getEntities())
        {
            if (!filtered.contains(entity))
            {
                notOnDevice.add(entity);
                continue;
            }

            markEntityShared(entity, new Device.CompletionCallback()
            {
                @Override
                public void onComplete(Device sender, Exception exception)
                {
                    // pendingEntities was filled before the loop, so the callback fires only after
                    // every filtered entity has finished.
                    pendingEntities.remove(entity);

                    if (exception != null)
                    {
                        failed.add(entity);
                        exceptions.add(exception);
                    }
                    else
                    {
                        completed.add(entity);
                    }

                    if (callback != null && pendingEntities.size() == 0)
                    {
                        callback.actionManagerDidCompleteAction(sInstance, 8, null, completed, notOnDevice, failed, exceptions);
                    }
                }
            });
        }
    }

    /**
     * Starts a group in auto-start mode when the configuration requires entitlement, then records
     * partner details with the event tracker.
     */
    public void playRealTimesGroup(RealTimesGroup rtGroup, Activity activity)
    {
        boolean autoStart = ConfigManager2.getConfig().isEntitlementRequired();
        presentEntity(rtGroup, null, null, autoStart, null, activity);
        // These tracker calls run straight after presentEntity returns, without waiting for the
        // presentation to finish.
        EventTracker.getInstance().setPartner();
        EventTracker.getInstance().setPartnerSdk();
    }

    /**
     * Presents a group or an item either locally or through an active cast device; any other
     * entity type is ignored.
     */
    public void presentEntity(MediaEntity entity, List<MediaEntity> contextEntities, MediaItemGroup groupContext, boolean isInAutoStartMode, final ViewController.PresentationCompletionHandler completion, final Activity activity)
    {
        // Groups are handled only on Android 4.3 (API 18) or later; on older releases nothing
        // happens.
        if (entity instanceof RealTimesGroup)
        {
            if (AppEnvironment.isJellyBeanMr2OrLater())
            {
                // Local playback is used when casting is disabled in configuration or no cast
                // device is active.
                if (!ConfigManager2.getConfig().isChromecastEnabled() || 
                        !ChromeController.getInstance().hasActiveDevice())
                {
                    final MediaPresentationInfo pi = MediaPresentationInfo.getPresentationInfoForEntities(entity, null);
                    pi.setSocialContext(null);
                    pi.setIsAutoStartMode(isInAutoStartMode);
                    ActionManager.getInstance().startPresentation(pi, false, completion, activity);
                }
                else
                {
                    // With a cast device active, a group goes through shareGroup, which applies
                    // the account and duration checks before casting.
                    shareGroup((RealTimesGroup)entity);
                }
            }
        }
        else if (entity instanceof MediaItem)
        {
            final MediaItem mediaItem = (MediaItem) entity;
            // contextEntities and groupContext let the presentation move through neighbouring
            // items, which the group path does not pass.
            final MediaPresentationInfo pi = MediaPresentationInfo.getPresentationInfoForEntities(entity, contextEntities);
            pi.setSocialContext(null);
            pi.setGroupContext(groupContext);
            pi.setIsAutoStartMode(isInAutoStartMode);
            if (!ConfigManager2.getConfig().isChromecastEnabled() || 
                    !ChromeController.getInstance().hasActiveDevice())
            {
                ActionManager.getInstance().startPresentation(pi, false, completion, activity);
            }
            else
            {
                // Lookup of the cast item can throw UncastableItemException; handleCastError then
                // lets the user choose how to go on.
                try
                {
                    // When an offer is due, casting waits until the offer finishes.
                    if (CastOfferTracker.getInstance().shouldShowOffer())
                    {
                        // show the cast offer and wait for it to finish before casting the media item
                        CastOfferTracker.getInstance().showOffer(new CastOfferTracker.CompletionListener()
                            {
                                @Override
                                public void onFinished()
                                {
                                    // This try is needed because the outer try has already
                                    // returned by the time the offer callback runs.
                                    try
                                    {
                                        // Asks the item for its copy on a device, passing true and
                                        // -1 as given.
                                        MediaItem castItem = mediaItem.findItemOnDevice(true, -1);
                                        ChromeController.getInstance().setCastItem(castItem, false);
                                        ActionManager.getInstance().startPresentation(pi, false, completion, activity);
                                    }
                                    catch (UncastableItemException uie)
                                    {
                                        handleCastError(mediaItem, uie.getCastability(), activity);
                                    }
                                }
                            });
                    }
                    else
                    {
                        // The cast item is set before the presentation starts, so the presentation
                        // has a cast target from the beginning.
                        MediaItem castItem = mediaItem.findItemOnDevice(true, -1);
                        ChromeController.getInstance().setCastItem(castItem, false);
                        ActionManager.getInstance().startPresentation(pi, false, completion, activity);
                    }
                }
                catch (UncastableItemException uie)
                {
                    // Only failures thrown synchronously arrive here; failures inside the offer
                    // callback are handled there.
                    handleCastError(mediaItem, uie.getCastability(), activity);
                }
            }
        }
    }

    /**
     * Delegates directly to GalleryViewController without any checks.
     */
    public void startPresentation(final MediaPresentationInfo pi, final boolean performShiftMode, final ViewController.PresentationCompletionHandler completion, final Activity activity)
    {
        GalleryViewController.startPresentation(pi, performShiftMode, completion, activity);
    }

    /**
     * Shows a cast error for the item and acts on the user's choice. Repeated failures on "play
     * anyhow" show the error again.
     */
    private void handleCastError(final MediaItem mediaItem, int reason, final Activity activity)
    {
        RegularChromeErrorPresenter ecp = new RegularChromeErrorPresenter(mediaItem, reason);
        ecp.presentError(new RegularChromeErrorPresenter.Listener()
            {
                @Override
                public void presenterDidFinish(RegularChromeErrorPresenter.ResultAction action)
                {
                    switch (action)
                    {
                        // Upload happens only for a logged-in cloud user; otherwise the choice
                        // does nothing.
                        case START_UPLOAD:
                            uploadIfSignedIn(mediaItem);
                            break;
                        // Sets the cast item with true instead of false and starts a fresh
                        // presentation with no context and no completion handler.
                        case START_PLAYBACK_ANYHOW:
                            try
                            {
                                MediaItem castItem = mediaItem.findItemOnDevice(true, -1);
                                ChromeController.getInstance().setCastItem(castItem, true);
                                MediaPresentationInfo pi2 = MediaPresentationInfo.getPresentationInfoForEntities(mediaItem, null);
                                startPresentation(pi2, false, null, activity);
                            }
                            catch (UncastableItemException uie2)
                            {
                                // A failure here opens a new error presenter, so the user can keep
                                // trying or dismiss.
                                handleCastError(mediaItem, uie2.getCastability(), activity);
                            }
                            break;
                        case DISMISS:
                            break;
                        // Any other action clears the cast item; an exception from clearing it is
                        // ignored.
                        default:
                            try
                            {
                                ChromeController.getInstance().setCastItem((MediaItem)null, false);
                            }
                            catch (UncastableItemException uie2)
                            {
                            }
                            break;
                    }
                }
            });
    }

    /**
     * Without a logged-in cloud user the call does nothing.
     */
    private static void uploadIfSignedIn(MediaItem mediaItem)
    {
        if (DeviceHelper.isCloudUserLoggedIn())
        {
            transferToCloud(mediaItem);
        }
    }

    private static void transferToCloud(MediaItem mediaItem)
    {
        // Requires a device with flag 8 that is a CloudDevice; the transfer goes through
        // transferToDevice with no callback.
        CloudDevice cloudDevice = (CloudDevice)DeviceManager.getInstance().getFirstDeviceWithFlags(8);
        ActionManager.getInstance().transferToDevice(mediaItem, cloudDevice, null);
    }


    /**
     * Records a playback position on every copy of the item that has a device. Exactly one copy
     * records with the primary flag set to true.
     */
    public void setItemProgress(MediaItem item, double position)
    {
        // don't wait for the server response
        if (item.isVirtual())
        {
            // share specific position, record both local and cast position
            VirtualMediaItem virtualMediaItem = (VirtualMediaItem)item;

            int count = 0;
            // The first entry in the loaded list records with true and every later entry with
            // false.
            for (MediaItem mi : virtualMediaItem.loadOrientationFromFile())
            {
                if (mi != null && mi.getDevice() != null)
                {
                    // Entries that are null or have no device are skipped; their completion
                    // callbacks are empty.
                    mi.getDevice().recordPlayback(mi, position, (count == 0), new Device.CompletionCallback()
                        {
                            @Override
                            public void onComplete(Device sender, Exception result)
                            {
                            }
                        });
                }
                // count moves from 0 to 1 after the first entry, even when that entry was skipped.
                // Example: for [null, a, b], both a and b record with false.
                count = (count == 0 ? 1 : count);
            }
        }
        else
        {
            // A plain item records on its own device with true; its sibling copies then record
            // with false.
            if (item != null && item.getDevice() != null)
            {
                item.getDevice().recordPlayback(item, position, true, new Device.CompletionCallback()
                    {
                        @Override
                        public void onComplete(Device sender, Exception result)
                        {
                        }
                    });
            }

            // Siblings come from the item's virtual item when it has one.
            VirtualMediaItem virtualMediaItem = item.getVirtualItem();
            if (virtualMediaItem != null)
            {
                for (MediaItem mi : virtualMediaItem.loadOrientationFromFile())
                {
                    // The item itself is skipped by reference, so its position is not recorded a
                    // second time.
                    if (item == mi)
                    {
                        continue;
                    }

                    mi.getDevice().recordPlayback(mi, position, false, new Device.CompletionCallback()
                        {
                            @Override
                            public void onComplete(Device sender, Exception result)
                            {
                            }
                        });
                }
            }
        }
         
    }

    /**
     * Finds the cloud-side device for an entity and asks it whether the entity can be transferred.
     * Without such a device the answer is false.
     */
    public boolean isCloudAvailable(MediaEntity entity)
    {
        Device device = null;

        // A virtual item uses its cast copy's device. A null cast copy leaves device null, and the
        // result is then false.
        if (entity.isVirtual())
        {
            MediaItem cloudItem = ((VirtualMediaItem) entity).filterCastDevice();
            if (cloudItem != null)
            {
                device = cloudItem.getDevice();
            }
        }
        else if (entity.getDeviceTypeMask() == 8)
        {
            // The mask must equal 8 exactly. Example: a mask of 9 (8 | 1) fails this test, so the
            // answer is false.
            device = entity.getDevice();
        }

        return device != null ? device.canTransferEntity(entity) : false;
    }

    /**
     * Unshares through the first device with flag 8; that device must exist.
     */
    private void unshareFromCloud(MediaEntity entity, Device.CompletionCallback completion)
    {
        Device cloudDevice = DeviceManager.getInstance().getFirstDeviceWithFlags(8);

        cloudDevice.unshareEntity(entity, completion);
    }

    /**
     * Refreshes the entity on the cloud device, then sets bit 1 on the conversation event of its
     * shared copy and saves that event to the library.
     */
    private void markEntityShared(MediaEntity markEntity, final Device.CompletionCallback completion)
    {
        CloudDevice cloudDevice = (CloudDevice)DeviceManager.getInstance().getFirstDeviceWithFlags(8);
        // A virtual item is marked through the copy that filterShared returns; the refresh below
        // still runs on the original entity.
        final MediaEntity sharedEntity = markEntity.isVirtual() ? ((VirtualMediaItem) markEntity).filterShared() : markEntity;

        // The refresh must finish before the flag is changed, and a refresh error skips the flag
        // change entirely.
        cloudDevice.refreshEntity(markEntity, new Device.CompletionCallback()
            {
                @Override
                public void onComplete(final Device sender, Exception exception)
                {
                    // A refresh error is passed on without a null check on completion, unlike the
                    // save path below.
                    if (exception != null)
                    {
                        completion.onComplete(sender, exception);
                    }
                    else
                    {
                        final ShareEvent conversationEvent = sharedEntity.getConversationEvent();
                        // Bit 1 is OR-ed into the existing flags, so the other bits are kept.
                        // Example: flags 4 become 5, and flags 5 stay 5.
                        final int flags = conversationEvent.getEventFlags() | 1;

                        // beginChanges brackets the edit until the save finishes, where endChanges
                        // is called.
                        conversationEvent.beginChanges();
                        conversationEvent.setEventFlags(flags);

                        MediaLibrary ml = MediaLibrary.getInstance();
                        ArrayList<MediaEntity2> changed = new ArrayList<MediaEntity2>(1);
                        changed.add(conversationEvent);
                        // A single-element list is saved, so only the conversation event is
                        // written.
                        ml.saveEntities(changed, new MediaSaveListener()
                            {
                                @Override
                                public void mediaLibraryDidSave(MediaLibrary library, Exception exception)
                                {
                                    // endChanges runs whether or not the save succeeded, so the
                                    // bracket is always closed.
                                    conversationEvent.endChanges();
                                    if (exception != null)
                                    {
                                        if (completion != null)
                                        {
                                            completion.onComplete(sender, exception);
                                        }
                                    }
                                    else
                                    {
                                        if (completion != null)
                                        {
                                            completion.onComplete(sender, null);
                                        }
                                    }
                                }
                            });
                    }
                }
            });
    }

    /**
     * Wraps every entity into one named DynamicGroup and returns a set holding only that group.
     */
    private Set<MediaEntity> wrapInDynamicGroup(Set<MediaEntity> set, String groupName)
    {
        Set<MediaEntity> groupedItems = new HashSet<MediaEntity>(1);

        DynamicGroup group = new DynamicGroup();
        for (MediaEntity item : set)
        {
            // Group entities are added as groups; every other entity is cast to MediaItem, so an
            // entity of any other type throws ClassCastException.
            if (item instanceof MediaItemGroup)
            {
                group.addMediaItemGroup((MediaItemGroup) item);
            }
            else
            {
                group.addMediaItem((MediaItem)item);
            }
        }
        // The title is set after all members are added; the returned set always has exactly one
        // element.
        group.setTitle(groupName);
        groupedItems.add(group);

        return groupedItems;
    }
}
