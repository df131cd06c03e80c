/*
 * Builds a context menu for the single selected media entity and runs the chosen action. Menu
 * building filters a private copy of the allowed action codes by entity kind, transfer state and
 * device class. Each code is dispatched through performActionWithPayload to a share, unshare,
 * cancel-transfer, save-story, edit or unsubscribe flow. Those flows use ActionManager, dialogs
 * and background tasks, and report back through this controller's callbacks. The registered
 * Listener is told when a library-changing step is about to start, when the presentation flow is
 * over, and when a story save produced a result.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.configuration.VerizonConfiguration;
import com.altarel.IMP.configuration.VerizonStandaloneConfiguration;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.DynamicGroup;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaEntity2;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.purchase.PurchaseFlow2;
import com.altarel.IMP.purchase.UnsubscribeDialog;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.ActionSet;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.action.share.ShareException;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.application.ToastNotifier;
import com.altarel.IMP.ui.menu.Menu;
import com.altarel.IMP.ui.menu.MenuItem;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseViewController;
import com.altarel.IMP.ui.viewcontroller.purchase.UpgradePromptPresenter;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.TagLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds context menus and presents related views for media entities.
 */
public class MediaActionViewController implements
        ActionManager.ActionCompletionCallback, ActionManager.GroupSaveCallback {

    /**
     * Holds at most one entity when set through the full constructor; menu building and the share,
     * unshare and save flows all read it.
     */
    private Selection selection;
    private List<Device> devices;
    /**
     * Private copy of the allowed action codes, rebuilt by configureActions so later changes to
     * the caller's set have no effect here.
     */
    private ActionSet actions;
    private ActionManager actionManager;
    /**
     * Optional; every notify helper checks it for null, so a controller with no listener still
     * runs its flows.
     */
    private Listener listener;
    /**
     * Defaults to true, so a story save shows the configured "saved" toast unless a caller turns
     * it off.
     */
    private boolean showToastOnComplete = true;

    /**
     * Listens for interactions with the MediaActionViewController
     */
    public static interface Listener {
        /**
         * Called just before a step that changes the library, with the action code about to run.
         */
        void mediaActionViewControllerWillPerformAction(MediaActionViewController controller, int action);
        /**
         * Called once a flow is over; isNewStory is false on every path this controller uses.
         */
        void mediaActionViewControllerPresentationDidComplete(MediaActionViewController controller, int action, boolean isNewStory);
        /**
         * Called after a story save succeeds, with action 37 or 38 and the saved story group as
         * payload.
         */
        void mediaActionViewControllerActionDidComplete(MediaActionViewController controller, int action, Object payload);
    }

    /**
     * Creates a stub view controller
     */
    public MediaActionViewController() {
        // Every constructor chains here, so the shared ActionManager instance is always in place
        // before actions are configured.
        actionManager = ActionManager.getInstance();
    }

    /**
     * Creates a view controller for the given group
     */
    public MediaActionViewController(MediaItemGroup groupContext) {
        this();
    }

    /**
     * Creates a view controller that acts on the given selection using a
     * subset of the default actions.
     *
     * @param parentController parent controller
     */
    public MediaActionViewController(ViewController parentController, MediaItemGroup groupContext,
                                     Selection selection, ActionSet actions) {
        this(groupContext);

        // Rejects a missing selection and one with more than one entity; an empty selection is
        // accepted and simply yields an empty menu.
        if (selection == null) {
            throw new NullPointerException();
        }
        if (selection.size() > 1) {
            throw new IllegalArgumentException();
        }
        this.selection = selection;

        // The selection must be assigned first, because a null action set is derived from the
        // selection's entities.
        configureActions(actions);
    }

    /**
     * Replaces the selection and reconfigures this view controller's action set.
     */
    public void reloadSelection(Selection s, ActionSet a) {
        // Assigned before configureActions for the same reason as in the constructor: a null
        // action set is rebuilt from this selection.
        this.selection = s;

        configureActions(a);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    /**
     * If set will show Toast Hint on some actions completed
     *
     * @param showToast show on Action completed or not
     */
    public void setShowToastOnComplete(boolean showToast) {
        showToastOnComplete = showToast;

    }

    /**
     * Adds items as appropriate to the given menu
     */
    public void buildMenu(Menu menu) {
        // Picks one helper per entity kind; photos and videos are cast to MediaItem, and an entity
        // matching none of the four checks adds no items.
        for(MediaEntity entity : selection.getEntities()) {
            if (entity.isVideo() || entity.isPhoto()) {
                MediaItem mediaItem = (MediaItem) entity;
                addItemActions(menu, mediaItem);
            } else if (entity.isEventGroup()) {
                MediaItemGroup mediaGroup = (MediaItemGroup) entity;
                addGroupActions(menu, mediaGroup);
            } else if (entity.isAlbumGroup()) {
                AlbumGroup albumGroup = (AlbumGroup) entity;
                addAlbumActions(menu, albumGroup);
            } else if (entity.isRealTimesGroup()) {
                RealTimesGroup realTimesGroup = (RealTimesGroup) entity;
                addRealTimesActions(menu, realTimesGroup);
            }
        }
    }

    /*
     * Builds a privately owned action set for this view controller.
     * This is needed because it's possible to externally modify the
     * actions passed in to the view controller
     */
    private void configureActions(ActionSet anActions) {
        // With no set supplied, the set is the union of the default actions of each selected
        // entity; otherwise the given set is copied so its owner can still change it.
        if(anActions == null) {
            actions = new ActionSet();
            for(MediaEntity anEntity : selection.getEntities()) {
                actions.addAll(ActionSet.ofEntity(anEntity));
            }
        }
        else {
            actions = new ActionSet(anActions);
        }

        // On a TV device, cancel-transfer (13), share (1) and unshare (2) are removed after the
        // set is built, so they stay out of the menu even if the caller listed them.
        if(DeviceClassifier.getInstance().isTv()) {
            actions.remove(13);
            actions.remove(1);
            actions.remove(2);
        }
    }

    /*
     * Adds the actions available for a single media item to the menu
     */
    private void addItemActions(Menu menu, MediaItem entity) {
        // Looks up the transfers that involve this item; each one can add its own cancel entry
        // further down.
        List<Transfer> transfers = TransferManager.getInstance().findTransfers(entity);
        Resources res = AppContext.getInstance().getResources();

        if (actions.contains(1) && actionManager.isSupportedEntity(entity)) {
            menu.addItemFromResource(R.string.action_share, 1);
        }
        if (actions.contains(2) && actionManager.isOnDevice(entity)) {
            menu.addItemFromResource(R.string.action_unshare, 2);
        }
        // Adds one cancel entry per transfer whose title can be resolved; the Transfer travels as
        // the menu item's data and returns as the payload for cancelTransfer.
        if (actions.contains(13)) {
            for (Transfer t : transfers) {
                String title = null;
                int tp = t.getPriority();
                // Priority 1 always reads as a download. Otherwise device type 512 gives a "cancel
                // send" title naming the source device, type 8 gives a cloud-upload title unless
                // flag bit 0x10 is set, and any other type leaves the title null, so no entry is
                // added.
                if (tp == 1) {
                    title = res.getString(R.string.action_cancel_download);
                } else {
                    String deviceName = t.getSourceDeviceName();
                    switch(t.getSourceDeviceType()) {
                        case 512: {
                            title = String.format(res.getString(R.string.action_cancel_send), deviceName);
                        }
                        break;
                        case 8: {
                            if ((t.getFlags() & 0x10) == 0) {
                                title = res.getString(R.string.action_cancel_upload_cloud);
                            }
                        }
                        break;
                    }
                }
                if (title != null) {
                    MenuItem item = menu.addItem(title, 13, t);
                    item.setEllipsize(AccountManager2.getTruncateMode());
                }
            }
        }

        // Only the action set decides whether photo editing appears here; no check is made on the
        // item itself.
        if(actions.contains(36)) {
            menu.addItemFromResource(R.string.dovc_action_edit_photo, 36);
        }
    }

    private void addAlbumActions(Menu menu, AlbumGroup group) {
        if(actions.contains(1) && actionManager.isSupportedEntity(group)) {
            menu.addItemFromResource(R.string.action_share, 1);
        }

        if(actions.contains(2) && actionManager.isOnDevice(group)) {
            menu.addItemFromResource(R.string.action_unshare, 2);
        }
    }

    private void addGroupActions(Menu menu, MediaItemGroup group) {
        if(actions.contains(1) && actionManager.isSupportedEntity(group)) {
            menu.addItemFromResource(R.string.action_share, 1);
        }

        if(actions.contains(2) && actionManager.isOnDevice(group)) {
            menu.addItemFromResource(R.string.action_unshare, 2);
        }
    }

    private void addRealTimesActions(Menu menu, RealTimesGroup group) {
        // Story groups are checked as plain MediaEntity for share support, the same test the other
        // helpers apply to albums and event groups.
        if(actions.contains(1) && actionManager.isSupportedEntity((MediaEntity) group)) {
            menu.addItemFromResource(R.string.action_share, 1);
        }
        if(actions.contains(37)) {
            // Group type 2 switches the label to "save story to album"; any other type uses the
            // plain "save story" label.
            menu.addItemFromResource(group.getGroupType() == 2 ?
                    R.string.action_save_story_to_album : R.string.action_save_story, 37);
        }
        if(actions.contains(38)) {
            // Ad-hoc and suggested stories are labelled "save story" because they have no saved
            // name yet; otherwise the prompt reads "save story as".
            menu.addItemFromResource(group.isAdHocRtGroup() || group.isSuggestedRealTimesGroup() ?
                    R.string.action_save_story : R.string.action_save_story_as, 38);
        }
        if(actions.contains(40)) {
            menu.addItemFromResource(R.string.action_unsubscribe, 40);
        }
    }

    public void performMenuItem(MenuItem mi) {
        // A null menu item leaves key 0 and a null payload; 0 matches no case below, so the
        // listener just gets a completion for action 0.
        int key = 0;
        Object payload = null;

        if(mi != null) {
            key = mi.getItemId();
            payload = mi.getData();
        }

        // The payload is the object stored on the menu item, for example the Transfer attached by
        // addItemActions.
        performActionWithPayload(key, payload);
    }

    /**
     * Performs the given action on this view controller's current selection
     * @param action action code to perform
     */
    public void performAction(int action) {
        performActionWithPayload(action, null);
    }

    /**
     * Performs the given action on this view controller's current selection with a payload
     * @param action action code to perform
     * @param payload a per-action payload
     */
    public void performActionWithPayload(int action, Object payload) {
        boolean presentationComplete = true;
        // Every handled code sets presentationComplete to false, so its handler has to report
        // completion itself, directly or from a callback. Any code not listed here is reported
        // complete at once.
        switch (action) {
            case 1:
                shareCurrentSelection();
                presentationComplete = false;
                break;
            case 2:
                unshareSelection();
                presentationComplete = false;
                break;
            case 38:
                promptSaveStoryAs();
                presentationComplete = false;
                break;
            case 36:
                editPhoto();
                presentationComplete = false;
                break;
            case 13:
                cancelTransfer((Transfer) payload);
                presentationComplete = false;
                break;
            case 37:
                saveStory((List<MediaItem>)payload);
                presentationComplete = false;
                break;
            case 40:
                showPurchaseView();
                presentationComplete = false;
                break;
        }

        // Only codes that fell through the switch reach this notification.
        if (presentationComplete) {
            notifyActionComplete(action);
        }
    }

    private boolean validateThemes(List<RealTimesGroup> stories) {
        // A null list passes. Otherwise the first story whose theme has no scene selection list
        // shows an alert and returns false, so at most one alert appears.
        if (stories != null) {
            for (RealTimesGroup story: stories) {
                if (!story.getTheme().hasSceneSelectionList()) {
                    showIncompleteStoryAlert();
                    return false;
                }
            }
        }

        return true;
    }

    private void showIncompleteStoryAlert() {
        AlertDialogController.showSingleButtonAlertRes(R.string.realtimes_inadequate_connection_title,
                R.string.realtimes_incomplete_story_save, R.string.ok,
                new ViewController.PresentationCompletionHandler() {
                    public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                    }
                });
    }

    /*
     * Prompt for a story name and then save a story
     */
    private void promptSaveStoryAs() {
        notifyActionWillPerform(38);
        // Assumes the single selected entity is a story group.
        final RealTimesGroup story = (RealTimesGroup) selection.first();
        // When the configuration marks the story as non-free for a free user, a confirmation is
        // shown first, and only result 1 continues to the name prompt.
        if (ConfigManager2.getConfig().isNonFreeGroupForFreeUser(story)) {
            ConfigManager2.getConfig().showSaveConfirmation(new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                    if (result == 1) {
                        AppConfig config = ConfigManager2.getConfig();
                        // Partner configurations save the selected story as it is. All others save
                        // a copy reset to free, so the selected story object is left unchanged.
                        boolean isPartnerConfig = config instanceof VerizonConfiguration ||
                                config instanceof VerizonStandaloneConfiguration;

                        RealTimesGroup storyToSave;
                        if (!isPartnerConfig) {
                            storyToSave = new RealTimesGroup(story);
                        } else {
                            storyToSave = story;
                        }
                        if (!isPartnerConfig) {
                            storyToSave.resetToFree();
                        }
                        promptStoryTitleAndSave(storyToSave);
                    }
                }
            });
        } else {
            promptStoryTitleAndSave(story);
        }
    }

    private void promptStoryTitleAndSave(final RealTimesGroup story) {
        final SaveAsStoryDialog dialog = new SaveAsStoryDialog();
        // The name field is pre-filled with the story's current title, and result 1 means the user
        // confirmed a name.
        dialog.setInitialName(story.getTitle());
        dialog.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                if (result == 1) {
                    final String name = dialog.getEnteredName();
                    new AsyncTask<Void, Void, MediaEntity2>() {

                        @Override
                        protected MediaEntity2 doInBackground(Void... params) {
                            MediaEntity2 entity = null;

                            // The duplicate lookup runs on a background thread and is skipped when
                            // all the story's items are external. In that case entity stays null
                            // and the save goes ahead with no replace prompt.
                            if (!IMPUtil.areAllExternal(story.getItems())) {
                                MediaQuery query = MediaQuery.forTitleAndReleaseDate(name, story.getReleaseDate());
                                List<MediaEntity2> result = MediaLibrary.getInstance().executeBlockingQuery(query);

                                // Any entry with the same title and release date counts as a
                                // clash; only the first result is passed on.
                                if (!result.isEmpty()) {
                                    entity = result.get(0);
                                }
                            }

                            return entity;
                        }

                        @Override
                        protected void onPostExecute(MediaEntity2 media) {
                            // With a clash, the save runs only if the user picks Replace (result
                            // 1); Cancel ends the flow without a completion notification.
                            if (media != null) {
                                AlertDialogController.showListAlertRes(R.string.rt_realtimes_story_title,
                                        R.string.replace_existing_story, R.string.replace,
                                        R.string.cancel, null,
                                        new ViewController.PresentationCompletionHandler() {
                                            @Override
                                            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                                                if (result == 1) {
                                                    // The anonymous callback forwards to this
                                                    // controller's onSaveFinished, so both branches end
                                                    // in onStoryActionCompleted.
                                                    ActionManager.getInstance().saveAsStory(story, name, new ActionManager.GroupSaveCallback() {
                                                        @Override
                                                        public void onSaveFinished(RealTimesGroup parent, RealTimesGroup child, Exception ex) {
                                                            MediaActionViewController.this.onSaveFinished(parent, child, ex);
                                                        }
                                                    });
                                                }
                                            }
                                        });
                            } else {
                                // With no clash, the save starts right away and this controller is
                                // the completion callback.
                                ActionManager.getInstance().saveAsStory(story, name, MediaActionViewController.this);
                            }

                        }
                    }.execute();
                }
            }
        });
    }

    /*
     * Notifies the listener that a real action is about to begin.
     * This method should be called immediately before actually
     * performing an action that will make changes to the library
     */
    private void notifyActionWillPerform(int action) {
        // Does nothing when no listener is registered.
        if(listener != null) {
            listener.mediaActionViewControllerWillPerformAction(this, action);
        }
    }

    /**
     * Notifies the listener that the flow of this view controller is complete.
     * A view controller should notify when:
     * - No action was performed, but a caller should be notified anyway
     * - An action has been performed synchronously
     * - An asynchronous presentation has completed
     */
    private void notifyActionComplete(int action) {
        notifyPresentationComplete(action, false);
    }

    /**
     * Notifies the listener that the flow of this view controller is complete
     * @param didCreateNewStory if particular action was "create new story"
     */
    private void notifyPresentationComplete(int action, boolean didCreateNewStory) {
        if(listener != null) {
            listener.mediaActionViewControllerPresentationDidComplete(this, action, didCreateNewStory);
        }
    }


    /**
     * Prompts before sharing the current selection and proceeds if the user chooses to
     */
    public void shareCurrentSelection() {
        // Shares a copy, so a later reloadSelection cannot change what is being shared while the
        // upgrade prompt is open.
        final Selection selection = new Selection(this.selection);

        long pendingBytes = getPendingBytes(selection);
        // When hasCloudSpaceFor returns false the share starts immediately. When it returns true,
        // the upgrade prompt is shown with the pending byte count, and the share starts only if
        // the user skips the prompt.
        if (!hasCloudSpaceFor(pendingBytes)) {
            startShare(selection);
        } else {
            (new UpgradePromptPresenter(2, getResources())).show(pendingBytes, new UpgradePromptPresenter.Callback2() {
                @Override
                public void onPromptSkipped() {
                    startShare(selection);
                }
            });
        }
    }

    private boolean hasCloudSpaceFor(long pendingBytes) {
        // Returns true only in two cases: real storage is allowed and the current user is free, or
        // real storage is allowed, the cloud user is logged in, the pending bytes fit, and the
        // cloud account type is FREE. Every other path returns false.
        boolean USER_HAS_SPACE = true;
        boolean USER_DOES_NOT_HAVE_SPACE = false;
        boolean shouldPrompt = USER_DOES_NOT_HAVE_SPACE;

        // When real storage is not allowed, the result is false whatever the size or account.
        if (!ConfigManager2.getConfig().isRealStorageAllowed()) {
            shouldPrompt = USER_DOES_NOT_HAVE_SPACE;
        } else if (ConfigManager2.getConfig().isCurrentUserFree()) {
            shouldPrompt = USER_HAS_SPACE;
        } else {
            // The cloud device is looked up before the login check, and the cast assumes the named
            // device is a CloudDevice.
            CloudDevice cloudDevice = (CloudDevice)DeviceManager.getInstance().getDeviceByName("RPCLOUD");
            if (!AccountManager2.isCloudUserLoggedIn()) {
                shouldPrompt = USER_DOES_NOT_HAVE_SPACE;
            } else if (cloudDevice.getTotalStorage() < (cloudDevice.getUsedStorage() + pendingBytes)) {
                shouldPrompt = USER_DOES_NOT_HAVE_SPACE;
            } else if (cloudDevice.getUser().getAccountType() == User.AccountType.FREE) {
                shouldPrompt = USER_HAS_SPACE;
            }
        }
        return shouldPrompt;
    }

    /**
     * Starts the Share activity with current user selection
     * @param share Selection to be shared
     */
    public void startShare(final Selection share) {
        // Incomplete story themes stop the share before the listener is told anything or
        // ActionManager is called.
        if (validateThemes(share.getRealTimesGroups())) {
            notifyActionWillPerform(1);
            actionManager.shareSelection(share, this);
        }
    }

    /**
     * Displays a confirmation alert before unsharing the current selection.  waiting for a response
     */
    public void unshareSelection() {
        // Captures the entities now, so the confirmation acts on what was selected when the alert
        // opened.
        final Selection selectionToUnshare = new Selection(selection.getEntities());
        int selectionSize = selectionToUnshare.size();

        // One entity picks the singular summary; any other count, including zero, picks the plural
        // one.
        String summary = getResources().getString((selectionSize == 1) ?
                R.string.unshare_an_item : R.string.unshare_items);

        AlertDialogController.showListAlertMixed(R.string.stop_sharing, summary, R.string.action_unshare,
                R.string.cancel, null, new ViewController.PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                        // Result 1 is the Unshare button; any other result closes the alert with
                        // no completion notification.
                        if (result == 1) {
                            notifyActionWillPerform(2);
                            actionManager.unshareSelection(selectionToUnshare, MediaActionViewController.this);
                        }
                    }
                });
    }

    /**
     * Cancels the given transfer
     * @param transfer transfer to cancel
     */
    public void cancelTransfer(Transfer transfer) {
        notifyActionWillPerform(13);

        // Cancellation runs synchronously with reason code 1, so completion can be reported
        // straight after.
        transfer.cancelWithReason(1);

        // Reports completion under the menu action code 13, with no ActionManager callback
        // involved.
        notifyActionComplete(13);
    }

    /**
     * Begins the photo edit flow for the selection
     */
    private void editPhoto() {
        notifyActionWillPerform(36);
    }

    @Override
    public void onSaveFinished(RealTimesGroup realTimesGroup, RealTimesGroup childGroup, Exception ex) {
        onStoryActionCompleted(realTimesGroup, childGroup, ex);
    }

    @Override
    public void actionManagerDidCompleteAction(ActionManager sender, int action, String destination,
                                               List<MediaEntity> successful, List<MediaEntity> cancelled,
                                               List<MediaEntity> failed, List<Exception> exceptions) {
        // These codes come from ActionManager, not from the menu: 0 reports share results, 8 only
        // logs its exceptions, 4 checks for storage shortfall, and 14 announces published items.
        if (action == 0) {
            showShareResult(destination, successful, cancelled, failed, exceptions);
        } else if (action == 8) {
            if (exceptions != null && exceptions.size() != 0) {
                for (Exception ex : exceptions) {
                    TagLogger.error("RP-Share", ex.getMessage(), ex);
                }
            }
        } else if (action == 4) {
            if (exceptions != null && exceptions.size() != 0) {
                // Adds up the required space from every NotEnoughStorageException and ignores
                // other exceptions. Example: shortfalls of 100 and 250 bytes give 350, and the
                // storage error is shown once for that total.
                long requiredSpace = 0;
                for (Exception ex : exceptions) {
                    if (ex instanceof NotEnoughStorageException) {
                        requiredSpace += ((NotEnoughStorageException)ex).getRequiredSpace();
                    }
                }
                if (requiredSpace > 0) {
                    showStorageFullError(destination, requiredSpace);
                }
            }
        } else if(action == 14) {
            showPublishedNotifications(successful, cancelled, failed, exceptions);
        }

        // Every ActionManager callback ends here, reported under ActionManager's own code rather
        // than the menu code that started it.
        notifyActionComplete(action);
    }

    /**
     * Display publish confirmation toasts for the given entities.
     */
    private void showPublishedNotifications(List<MediaEntity> successful, List<MediaEntity> cancelled, List<MediaEntity> failed, List<Exception> exceptions) {

        Resources r = getResources();
        // One toast per successfully published entity; cancelled and failed entries get no
        // message.
        for (MediaEntity entity : successful) {
            String message = String.format(r.getString(R.string.actionmanager_rt_published), entity.getTitle());
            ToastNotifier.getInstance().showToast(message);
        }
    }

    /**
     * Display result of share request.
     */
    private void showShareResult(String deviceName, List<MediaEntity> successful, List<MediaEntity> cancelled, List<MediaEntity> failed, List<Exception> exceptions) {

        Resources res = getResources();

        // check for failures
        if (failed.size() > 0) {
            // Failed items are counted by distinct persistent ID, and videoName keeps the title of
            // the last failed item seen. Failed groups only raise albumCount.
            String videoName = null;
            Set<Object> videos = new HashSet<Object>();
            int albumCount = 0;

            for (MediaEntity m : failed) {

                if (m instanceof MediaItem) {
                    videos.add(m.getPersistentID());
                    videoName = ((MediaItem) m).getAugmentedTitle();
                }
                if (m instanceof MediaItemGroup) {
                    albumCount++;
                }
            }

            int title = R.string.actionmanager_errortitle_share;
            String errorString = "";

            // A single failed item shared to a non-link destination reads the first exception's
            // reason. Codes 2, 4 and 3 pick fixed messages, 1 switches to the storage error, and
            // any other code names the exception's target.
            if (videos.size() == 1 && deviceName != "SHARE_LINK" && deviceName != "SMS_SHARE_LINK") {
                Exception ex = exceptions.get(0);
                if (ex instanceof ShareException) {
                    ShareException se = (ShareException) ex;
                    if (se.getReason() == 2) {
                        errorString = res.getString(R.string.actionmanager_error_duplicate);
                    } else if (se.getReason() == 4) {
                        errorString = res.getString(R.string.actionmanager_error_message_too_long);
                    } else if (se.getReason() == 1) {
                        // For reason 1 the exception message is parsed as the remaining byte
                        // count. The storage error replaces the generic alert, hence the early
                        // return.
                        long accountBytesRemaining = Long.valueOf(se.getMessage()).longValue();
                        showStorageFullError("RPCLOUD", accountBytesRemaining);
                        return;
                    } else if (se.getReason() == 3) {
                        errorString = res.getString(R.string.actionmanager_error_share_prohibited);
                    } else {
                        errorString = String.format(res.getString(R.string.actionmanager_error_videoshared), videoName, se.getTarget());
                    }
                } else {
                    errorString = String.format(res.getString(R.string.actionmanager_error_videoshared), videoName, deviceName);
                }

            } else if (videos.size() == 1 && (deviceName == "SHARE_LINK" || deviceName == "SMS_SHARE_LINK")) {
                // For link destinations only reason 1 gets special handling; every other failure
                // uses the obtain-link message with the item's title.
                if(exceptions.size() > 0 && exceptions.get(0) instanceof ShareException) {
                    ShareException se = (ShareException)exceptions.get(0);
                    if(se.getReason() == 1) {
                        long accountBytesRemaining = Long.valueOf(se.getMessage()).longValue();
                        showStorageFullError("RPCLOUD", accountBytesRemaining);
                        return;
                    }
                }
                errorString = String.format(res.getString(R.string.actionmanager_error_video_obtain_link), videoName);
            } else if (albumCount > 0) {
                // Failed groups produce text only for the Twitter destination. For any other
                // destination errorString stays empty and the alert below shows no message.
                if (deviceName == "Twitter")
                {
                    if(exceptions.size() > 0 && exceptions.get(0) instanceof ShareException) {
                        errorString = res.getString(R.string.actionmanager_error_duplicate_album);
                    }
                    else {
                    errorString = String.format(res.getString(R.string.actionmanager_error_videosshared), videos.size(), deviceName);
                    }
                }
            } else {
                // Covers several failed items, or failures with no group; the message holds the
                // distinct item count and the destination name.
                errorString = String.format(res.getString(R.string.actionmanager_error_videosshared), videos.size(), deviceName);
            }

            // only alert while notifications are not suspended
            if (!ToastNotifier.getInstance().isSuspended()) {
                // Skipped while the toast notifier is suspended, so failures raised during that
                // time show no alert at all.
                AlertDialogController.showSingleButtonAlertMixed(title, errorString, R.string.dialog_button_ok, null);
            }

        } else { // Successfully shared.
            // Reset the premium flag for shared RealTimes groups.
            if (selection != null) {
                // On success, the premium flag is cleared and saved on story groups in the
                // controller's current selection, not on the copy that was shared.
                for (RealTimesGroup group : selection.getRealTimesGroups()) {
                    if (group.getPremiumFlag()) {
                        group.setAndSavePremiumFlag(false);
                    }
                }
            }
            // Success text is shown only if at least one entity succeeded, again counted by
            // distinct persistent ID.
            Set<Object> videos = new HashSet<Object>();
            for (MediaEntity entity : successful) {
                videos.add(entity.getPersistentID());
            }

            if (videos.size() > 0) {

                String devName = null;
                // A plain link destination says the link was copied. The other listed link
                // destinations set no text, so no toast appears, and every remaining destination
                // gets a message based on the entity type.
                if (deviceName == "SHARE_LINK") {

                    devName = getResources().getString(R.string.link_copied_to_clipboard);
                } else if (deviceName == "SMS_SHARE_LINK" || deviceName == "LINE_SHARE_LINK"
                                || deviceName == "KAKAO_SHARE_LINK" || deviceName == "WHATS_APP_LINK"
                                || deviceName == "PINTEREST_LINK"
                                || deviceName == "INSTAGRAM_LINK") {
                    devName = null;
                } else {
                    devName = shareMessageFor(successful);
                }
                if (!TextUtils.isEmpty(devName)) {
                    final String text = devName;

                    // The toast is posted on the activity's thread and then delayed 100 ms; the
                    // Handler is created inside the runnable, so it binds to the looper of the
                    // thread running it.
                    AppContext.getInstance().runOnActivity(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ToastNotifier.getInstance().showMessage(text);
                                }
                            }, 100);

                        }
                    });
                }
            }
        }
    }

    /**
     * Get notification message for successfully shared entities.
     */
    private String shareMessageFor(List<MediaEntity> entities) {
        Resources r = getResources();

        // A null or empty list returns an empty string, which the caller treats as "show nothing".
        if (entities == null || entities.isEmpty()) {
            return "";
        }

        // Only the first entity decides the message, even when several were shared.
        MediaEntity entity = entities.get(0);

        if (entity.isPhoto()) {
            return r.getString(R.string.sharing_item_shared);
        } else if (entity.isVideo()) {
            // A video whose local file origin has bit 0x100 set is announced as a shared story;
            // other videos and all photos use the single-item text.
            return (((MediaItem)entity).getLocalFileOrigin() & 0x100) != 0
                    ? r.getString(R.string.sharing_story_shared)
                    : r.getString(R.string.sharing_item_shared);
        } else if (entity instanceof DynamicGroup) {
            return r.getString(R.string.sharing_items_shared);
        } else if (entity.isAlbumGroup()) {
            return r.getString(R.string.sharing_album_shared);
        }

        return "";
    }

    private void showStorageFullError(String deviceName, long accountBytesRemaining) {
        Resources res = getResources();
        String message;
        int deviceTitle;
        Device device = DeviceManager.getInstance().getDeviceByName(deviceName);
        // Device type 8 is the cloud branch. On a phone or tablet it opens a purchase or upgrade
        // flow instead of an alert and returns; on a TV it falls through to the plain alert.
        if (device.getType() == 8) {
            deviceTitle = R.string.actionmanager_coud_storage_full_title;
            message = String.format(res.getString(R.string.actionmanager_more_cloud_space_needed_text),
                    AccountManager2.formatSize(accountBytesRemaining));
            // Free accounts get the purchase flow and all others the upsell; both completion
            // handlers are empty, so nothing further happens when they close.
            if (!DeviceClassifier.getInstance().isTv()) {
                if (AccountManager2.getAccountType() == User.AccountType.FREE) {
                    (new PurchaseFlow2(1, new PurchaseViewController.PurchaseViewListener() {
                        @Override
                        public void purchaseViewDidFinish(int result) {

                        }
                    })).present();
                } else {
                    (new UpsellLauncher()).presentUpgrade(1,
                            new ViewController.PresentationCompletionHandler() {
                                public void viewControllerDidFinishPresentation(
                                        ViewController vc, int code) {
                                }
                            });
                }
                return;
            }
        } else {
            // Any non-cloud device gets the "remote device full" alert with the formatted byte
            // count.
            deviceTitle = R.string.actionmanager_remote_device_full_title;
            message = String.format(res.getString(R.string.actionmanager_remote_device_full_text),
                    AccountManager2.formatSize(accountBytesRemaining));
        }
        AlertDialogController.showSingleButtonAlertMixed(deviceTitle, message, R.string.dialog_button_ok, null);
    }

    private void onStoryActionCompleted(RealTimesGroup newStory, RealTimesGroup selectionGroup, Exception e) {
        // Only a save with no exception is acted on; a failed save produces neither a toast nor a
        // listener call.
        if (e == null) {
            if (showToastOnComplete) {
                ToastNotifier.getInstance().showToast(ConfigManager2.getConfig().getStorySavedMessage());
            }
            if (listener != null) {
                // Reports action 38 even when the save came from another path, and passes the
                // child group given by ActionManager as the payload.
                listener.mediaActionViewControllerActionDidComplete(this, 38, selectionGroup);
            }
        }
    }

    private long getPendingBytes(Selection selection) {
        // Sums the file sizes of items that are local and not cast, whether selected directly or
        // inside a group. Example: a group holding local items of 3 MB and 5 MB plus one remote
        // item yields 8 MB.
        long result = 0;
        for(MediaEntity entity : selection.getEntities()) {
            if (entity instanceof MediaItemGroup) {
                for (MediaItem mediaItem : ((MediaItemGroup) entity).getItems()) {
                    // Items that fail isLocalNotCast add nothing, so a selection with no such
                    // items yields 0.
                    if (mediaItem.isLocalNotCast()) {
                        result += mediaItem.getFileSize();
                    }
                }
            } else if (entity instanceof MediaItem) {
                MediaItem item = (MediaItem) entity;
                if (item.isLocalNotCast()) {
                    result += item.getFileSize();
                }
            }
        }
        return result;
    }

    /*
     * Convenience method to fetch a reference to the resources exposed by the
     * application context
     */
    private Resources getResources() {
        return AppContext.getInstance().getResources();
    }

    public void saveStory(final List<MediaItem> items) {
        notifyActionWillPerform(37);
        // Scene count and save preparation run on the calling thread before the background task
        // reads the story.
        final RealTimesGroup story = (RealTimesGroup) selection.first();
        story.setSceneCount(story.getTheme().countScenes());
        story.prepareForSave();
        new AsyncTask<Void, Void, Void>() {
            private boolean saveFailed;

            @Override
            protected Void doInBackground(Void... params) {
                List<RealTimesGroup> stories = new ArrayList<RealTimesGroup>();
                stories.add(story);
                try {
                    List<MediaItem> i = story.getItems();
                    // The story's own item list is cleared and refilled in place, so it is
                    // iterated through a copy. Iterating the live list while changing it would
                    // throw a ConcurrentModificationException.
                    List<MediaItem> tmp = new ArrayList<MediaItem>(i);
                    i.clear();
                    for (MediaItem item : tmp) {
                        // Each virtual item is replaced by its local-device version, or by its
                        // cast-device version when there is no local one; other items are kept as
                        // they are.
                        if (item.isVirtual()) {
                            VirtualMediaItem virtual = (VirtualMediaItem) item;
                            MediaItem real = virtual.filterLocalDevice();
                            if (real != null) {
                                i.add(real);
                            } else {
                                MediaItem external = virtual.filterCastDevice();
                                i.add(external);
                            }
                        } else {
                            i.add(item);
                        }
                    }
                    // The story is passed in a one-element list; an AbortedException from this
                    // call marks the save as failed for onPostExecute.
                    MediaLibrary.getInstance().reconcileChangesForRealTimesGroups(stories,
                            null, 8, 64, 4, null);
                } catch (AbortedException e) {
                    TagLogger.error("RP-RealTimes", "RealTimes save failed.", e);
                    saveFailed = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // A failed save ends here, so the listener and the toast are reached only on
                // success.
                if (saveFailed) {
                    return;
                }
                if (listener != null) {
                    listener.mediaActionViewControllerActionDidComplete(MediaActionViewController.this, 37, story);
                }
                if (showToastOnComplete) {
                    ToastNotifier.getInstance().showToast(ConfigManager2.getConfig().getStorySavedMessage());
                }
            }
        }.execute();
        // Completion is reported as soon as the task is queued, before the save finishes. The
        // listener's action-did-complete call comes later from onPostExecute.
        notifyActionComplete(37);
    }

    /**
     * Action 40 opens the unsubscribe dialog modally without a completion handler, so this flow
     * sends no completion notification.
     */
    private void showPurchaseView() {
        (new UnsubscribeDialog()).showModal(null);
    }
}
