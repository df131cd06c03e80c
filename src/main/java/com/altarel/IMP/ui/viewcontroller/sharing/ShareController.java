/*
 * Drives sharing of a fixed, non-empty set of media entities. setCompletionListener is the entry
 * point: it stores the listener and shows either a share picker built from DEFAULT_TYPES or a
 * ShareDialog built from the configured share order. A chosen type comes back through
 * menuControllerDidComplete or onShareOptionClicked and is routed by performShareType. Email, copy
 * link and the two ShareDialog2 targets act on the whole set, while the other types share only the
 * first entity, after it is re-queried and, if needed, uploaded to the cloud device. finishShare
 * ends each flow, reporting a cancel to actionCallback as a no-op completion and posting the
 * result to the completion listener.
 */
package com.altarel.IMP.ui.viewcontroller.sharing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryListener;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.sms.SmsSender;
import com.altarel.IMP.transfermanager.transfer.CloudUploadTranscodeTransfer;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.share.ShareDispatcher;
import com.altarel.IMP.ui.menu.MenuController;
import com.altarel.IMP.ui.menu.MenuItem;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.NetworkMonitor2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// share types: 0 email, 1 sms, 2 facebook, 3 twitter, 4 copy link, 5 line, 6 kakao, 7 whatsapp,
// 8 pinterest, 10 instagram
public class ShareController implements MenuController.CompletionListener, ShareOptionsPanel.ShareOptionClickHandler
{
    public static final int[] SHARE_ORDER = {2, 3, 5, 8, 10, 1, 6, 7, 4};

    /**
     * Receives the outcome of each finishShare call through a Handler post, not synchronously.
     */
    public interface ShareCompletionListener
    {
        void onShareFinished(boolean cancelled);
    }

    /**
     * Held weakly so this controller does not keep the activity alive; get() may return null once
     * it is gone, and that value is passed straight on to ShareDispatcher and SmsSender.
     */
    private final WeakReference<Activity> activityRef;
    /**
     * The constructor guarantees this is non-null and non-empty, which shareFirstItem relies on
     * when it calls iterator().next().
     */
    private Set<MediaEntity> mediaItems;
    /**
     * Grows with each addParticipants call and is never cleared, so repeated calls keep earlier
     * entries, duplicates included; shareDirectly passes this same list to ShareDispatcher.
     */
    private List<ShareParticipant> participants;
    /**
     * May be null; only shareDirectly reads it, and only for Instagram (type 10).
     */
    private List<RealTimesGroup> groups;
    /**
     * Set only on the ShareDialog path so onShareOptionClicked can dismiss the dialog with result
     * 1 before acting; finishShare clears it.
     */
    private ShareDialog activePanel;
    private ShareCompletionListener completionListener;
    private ActionManager.ActionCompletionCallback actionCallback;


    /**
     * Order of options in the share picker: email first, copy link last; type 9 has no entry here.
     */
    final int[] DEFAULT_TYPES = {0, 1, 2, 3, 5, 6, 7, 8, 10, 4};

    /**
     * items must hold at least one entity because shareFirstItem takes iterator().next(), which
     * throws on an empty set; the set is kept by reference.
     */
    public ShareController(Activity activity, List<RealTimesGroup> groups,
            ActionManager.ActionCompletionCallback callback, Set<MediaEntity> items)
    {
        if (items == null || items.size() == 0)
        {
            throw new IllegalArgumentException("ShareController: itemsToShare - null or empty");
        }

        activityRef = new WeakReference<Activity>(activity);
        mediaItems = items;
        actionCallback = callback;
        this.participants = new ArrayList<ShareParticipant>();
        this.groups = groups;
    }

    /**
     * With a network connection this stores the listener and presents the share menu; without one
     * it only shows an alert, so the listener is never stored and never called.
     */
    public void setCompletionListener(ShareCompletionListener listener)
    {
        if (!NetworkMonitor2.getInstance().isConnected())
        {
            AlertDialogController.showSingleButtonAlertRes(R.string.cloud_no_conn,
                    R.string.generic_not_connected_error, R.string.ok, null);
            return;
        }

        this.completionListener = listener;
        presentShareMenu();
    }

    /**
     * Adds the recipients, then shares the first entity as SMS (type 1, mask 16).
     */
    public void addParticipantsAndShareSms(List<ShareParticipant> participants)
    {
        if (participants != null)
        {
            this.participants.addAll(participants);
        }

        shareFirstItem(1);
    }

    /**
     * Adds the recipients, then shares the first entity as type 9, whose mask is 512; type 9 has
     * no option in either option list.
     */
    public void addParticipantsAndShare(List<ShareParticipant> participants)
    {
        if (participants != null)
        {
            this.participants.addAll(participants);
        }

        shareFirstItem(9);
    }

    /**
     * A null item means the menu closed without a pick; a non-null pick is performed before
     * finishShare reports it as not cancelled.
     */
    @Override
    public void menuControllerDidComplete(MenuController ctrl, MenuItem item, int cancelReason)
    {
        boolean cancelled = item == null;
        if (!cancelled)
        {
            performShareType(item.getItemId());
        }

        finishShare(cancelled);
    }

    /**
     * Types 1 and 5 to 10 share only the first entity, 2 and 3 open ShareDialog2 with targets 2
     * and 4 when a cloud user is logged in, 4 copies a link for the whole set, and 0 opens the
     * email ShareDialog; any other value does nothing.
     */
    private void performShareType(int targetType)
    {
        switch (targetType)
        {
            case 1:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                shareFirstItem(targetType);
                break;

            case 2:
                runIfConnected(facebookShareAction);
                break;

            case 4:
                shareViaDefaultAction();
                break;

            case 3:
                runIfConnected(linkShareAction);
                break;

            case 0:
                shareByEmail();
                break;
        }
    }

    /**
     * Copy link (type 4) dispatches the whole set. With no cloud user logged in, the configuration
     * runs the share (runIfPresent), and it is dispatched 200 ms later.
     */
    private void shareViaDefaultAction()
    {
        // Logged in, the live set is dispatched at once; otherwise the set and callback are copied
        // first, so the deferred Runnable uses what they held at this call.
        if (DeviceHelper.isCloudUserLoggedIn())
        {
            dispatchShare(mediaItems, actionCallback, false);
        }
        else
        {
            final Set<MediaEntity> mediaItems = new HashSet<MediaEntity>(this.mediaItems);
            final ActionManager.ActionCompletionCallback callback = actionCallback;
            Runnable shareAction = new Runnable()
            {
                @Override
                public void run()
                {
                    dispatchShare(mediaItems, callback, true);
                }
            };
            ConfigManager2.getConfig().runIfPresent(shareAction);
        }
    }

    /**
     * 8 is the copy-link mask, the same value toTargetMask(4) returns; an empty participant list
     * is sent rather than the participants field.
     */
    private void dispatchShare(final Set<MediaEntity> mediaItems, final ActionManager.ActionCompletionCallback callback,
            boolean delay)
    {
        if (!delay)
        {
            new ShareDispatcher(activityRef.get(), 8, null, callback, mediaItems)
                    .share(new ArrayList<ShareParticipant>(), null);
        }
        else
        {
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one; the dispatch re-enters this method with delay false there 200 ms
            // later.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    dispatchShare(mediaItems, callback, false);
                }
            }, 200L);
        }
    }

    // shares the first of the items to the given target
    private void shareFirstItem(final int targetType)
    {
        // Only this one entity is shared; which entity comes first depends on the set's iteration
        // order.
        final MediaEntity entity = this.mediaItems.iterator().next();
        if (DeviceHelper.isCloudUserLoggedIn())
        {
            shareEntity(targetType, entity, actionCallback);
        }
        else
        {
            final ActionManager.ActionCompletionCallback callback = actionCallback;
            Runnable shareAction = new Runnable()
            {
                @Override
                public void run()
                {
                    shareEntity(targetType, entity, callback);
                }
            };
            ConfigManager2.getConfig().runIfPresent(shareAction);
        }
    }

    private void shareEntity(final int targetType, final MediaEntity entity,
            final ActionManager.ActionCompletionCallback callback)
    {
        // Groups skip the lookup; a single item is reloaded from the library by its global
        // persistent ID with filtering on, so routeShare sees the library's record and its device
        // mask.
        if (entity instanceof MediaItemGroup)
        {
            routeShare(targetType, entity, callback);
        }
        else
        {
            MediaQuery query = MediaQuery.forPersistentId(entity.getGlobalPersistentID());
            query.setFiltered(true);
            MediaLibrary.getInstance().executeQuery(query, new MediaQueryListener<MediaEntity>()
            {
                @Override
                public void mediaLibraryDidFinishQuery(MediaLibrary library, MediaQuery query,
                        List<MediaEntity> results, Exception error)
                {
                    // An empty result routes the entity as given; a match is cast to MediaItem, so
                    // a first result of another type would throw ClassCastException.
                    if (results.size() > 0)
                    {
                        MediaItem item = (MediaItem) results.get(0);
                        routeShare(targetType, item, callback);
                    }
                    else
                    {
                        routeShare(targetType, entity, callback);
                    }
                }
            });
        }

    }

    private void routeShare(int targetType, MediaEntity entity, ActionManager.ActionCompletionCallback callback)
    {
        // For example, mask 0x208 has bit 8 set and shares directly, while mask 0x1 with
        // canTranscode() false prompts for upload; when canTranscode() returns true, every entity
        // shares directly.
        int deviceMask = entity.getDeviceTypeMask();

        // items on neither device type 8 (the cloud device) nor 0x200 need an upload first
        if ((deviceMask & 8) == 0 && (deviceMask & 0x200) == 0 && !CloudUploadTranscodeTransfer.canTranscode())
        {
            promptUploadThenShare(targetType, entity, callback);
        }
        else
        {
            shareDirectly(targetType, entity, callback);
        }
    }

    /**
     * The alert wording differs for a group and a single item; result code 1 starts a transfer of
     * the entity to the first device with flag 8 using the caller's callback, and no share is
     * dispatched here. Any other result leaves the callback uncalled.
     */
    private void promptUploadThenShare(final int targetType, final MediaEntity entity,
            final ActionManager.ActionCompletionCallback callback)
    {
        int messageId = entity instanceof MediaItemGroup ? R.string.sharing_upload_required_multiple_items
                : R.string.sharing_upload_required;

        AlertDialogController.showListAlertRes(R.string.upload_required_title, messageId, R.string.upload,
                R.string.cancel, null, new ViewController.PresentationCompletionHandler()
                {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController vc, int resultCode)
                    {
                        if (resultCode == 1)
                        {
                            // Do upload.
                            CloudDevice device = (CloudDevice) DeviceManager.getInstance()
                                    .getFirstDeviceWithFlags(8);
                            ActionManager.getInstance().transferToDevice(entity, device, callback);
                        }
                    }
                });
    }

    private void shareDirectly(int targetType, MediaEntity entity, ActionManager.ActionCompletionCallback callback)
    {
        // A one-element set, so ShareDispatcher sends just this entity, which may be the
        // re-queried MediaItem rather than the caller's original.
        Set<MediaEntity> items = new HashSet<MediaEntity>();
        items.add(entity);

        ShareDispatcher shareDispatcher = new ShareDispatcher(activityRef.get(), toTargetMask(targetType),
                null, callback, items);
        if (targetType == 10)
        {
            shareDispatcher.setGroups(groups);
        }

        shareDispatcher.share(participants, null);
    }

    // each share type maps to its own flag bit
    private int toTargetMask(int shareTargetType)
    {
        // Types 5 to 10 map to 1 << type (5 gives 32, 10 gives 1024), but the first five do not: 0
        // gives 1, 2 gives 2, 3 gives 4, 4 gives 8 and 1 gives 16. Any other value throws
        // UnsupportedOperationException.
        switch (shareTargetType)
        {
            case 0:
                return 1;
            case 1:
                return 16;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 8;
            case 5:
                return 32;
            case 6:
                return 64;
            case 7:
                return 128;
            case 8:
                return 256;
            case 9:
                return 512;
            case 10:
                return 1024;
        }

        throw new UnsupportedOperationException();
    }

    /**
     * Email uses ShareDialog with type 0 and the whole set, with no login check, unlike types 2
     * and 3.
     */
    private void shareByEmail()
    {
        ShareDialog dialog = new ShareDialog();
        dialog.showShareDialogForType(mediaItems, 0, actionCallback, null);
    }

    /**
     * Checks cloud login, not network state; when no cloud user is logged in, the runnable is
     * dropped without any message.
     */
    private void runIfConnected(Runnable runnable)
    {
        if (DeviceHelper.isCloudUserLoggedIn())
        {
            runnable.run();
        }
    }

    private void finishShare(boolean cancelled)
    {
        // Consider a cancel to be a completion of a "no-op" action.
        if (cancelled && this.actionCallback != null)
        {
            // The cancel path reports through actionCallback synchronously, before the completion
            // listener's posted call runs.
            this.actionCallback.actionManagerDidCompleteAction(ActionManager.getInstance(), 0,
                    null, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>());
        }

        if (this.completionListener != null)
        {
            // Copied to a final local for the Runnable; completionListener itself is read only
            // when the post runs, after the current message finishes.
            final boolean finished = cancelled;
            new Handler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    completionListener.onShareFinished(finished);
                }
            });
        }

        if (activePanel != null)
        {
            activePanel = null;
        }
    }

    private void presentShareMenu()
    {
        // On the picker path, options come from DEFAULT_TYPES and a picker result code of 0 counts
        // as cancelled. On the dialog path, options follow the configuration's share order and
        // clicks come back through onShareOptionClicked.
        if (ConfigManager2.getConfig().isSharePickerEnabled())
        {
            List<ShareOption> options = buildShareOptions();
            SharePickerController menuController = new SharePickerController();
            menuController.present(options, new ViewController.PresentationCompletionHandler()
            {
                @Override
                public void viewControllerDidFinishPresentation(ViewController vc, int resultCode)
                {
                    finishShare(resultCode == 0);
                }
            }, this);
        }
        else
        {
            List<ShareOption> options = buildFallbackOptions();
            ShareDialog dialog = new ShareDialog();
            dialog.showShareDialog(mediaItems, options, this, 1, actionCallback, null);
            activePanel = dialog;
        }
    }

    @Override
    public void onShareOptionClicked(ShareOption option)
    {
        if (activePanel != null)
        {
            activePanel.dismiss(1);
        }

        // The tag is the share type stored as an Integer when the option was built, so an option
        // with a non-Integer tag would fail this cast.
        performShareType((Integer) option.getTag());
        // A pick is reported as not cancelled, so actionCallback receives no no-op completion.
        finishShare(false);
    }

    private List<ShareOption> buildShareOptions()
    {
        List<ShareOption> items = new ArrayList<ShareOption>();
        // Types whose target is unavailable add nothing, so the list can be shorter than
        // DEFAULT_TYPES.
        for (int ii = 0; ii < DEFAULT_TYPES.length; ++ii)
        {
            addOptionForType(items, DEFAULT_TYPES[ii]);
        }

        return items;
    }

    private List<ShareOption> buildFallbackOptions()
    {
        List<ShareOption> options = new ArrayList<ShareOption>();
        // Values with no case in addOptionForType, such as 9, are skipped, so the configured order
        // is kept minus unknown and unavailable types.
        int[] newShareOrder = ConfigManager2.getConfig().getShareOrder();
        // share order from the configuration.
        for (int i = 0; i < newShareOrder.length; i++)
        {
            addOptionForType(options, newShareOrder[i]);
        }

        return options;
    }

    /**
     * Each add method checks its own availability and tags the option with the type number, which
     * performShareType later reads back.
     */
    private void addOptionForType(List<ShareOption> items, int targetType)
    {
        switch (targetType)
        {
            case 0:
                addEmailOption(items);
                break;
            case 1:
                addSmsOption(items);
                break;
            case 2:
                addFacebookOption(items);
                break;
            case 4:
                addCopyLinkOption(items);
                break;
            case 3:
                addTwitterOption(items);
                break;
            case 5:
                addLineOption(items);
                break;
            case 8:
                addPinterestOption(items);
                break;
            case 6:
                addKakaoOption(items);
                break;
            case 7:
                addWhatsAppOption(items);
                break;
            case 10:
                addInstagramOption(items);
                break;

        }
    }

    private void addEmailOption(List<ShareOption> options)
    {
        options.add(new ShareOption(R.string.email_entry, null, R.drawable.icon_share_email,
                0));
    }

    private void addCopyLinkOption(List<ShareOption> options)
    {
        options.add(new ShareOption(R.string.copy_link_entry, null, R.drawable.icon_share_link,
                4));
    }

    private void addWhatsAppOption(List<ShareOption> items)
    {
        if (isWhatsAppAvailable())
        {
            items.add(new ShareOption(R.string.whats_app_entry, null, R.drawable.icon_share_whatsapp,
                    7));
        }
    }

    private void addKakaoOption(List<ShareOption> items)
    {
        if (isKakaoAvailable())
        {
            items.add(new ShareOption(R.string.kakao_talk_entry, null, R.drawable.icon_share_kakao,
                    6));
        }
    }

    private void addInstagramOption(List<ShareOption> items)
    {
        if (isInstagramAvailable())
        {
            items.add(new ShareOption(R.string.instagram_app_entry, null, R.drawable.icn_sharing_instagram,
                    10));
        }
    }

    private void addSmsOption(List<ShareOption> options)
    {
        // ctx comes from the weak reference and may be null.
        Activity ctx = activityRef.get();
        if (SmsSender.isSupported(SmsSender.SmsSenderType.SMS_INTENT_SENDER, ctx)
                || SmsSender.isSupported(SmsSender.SmsSenderType.SMS_MANAGER_SENDER, ctx))
        {
            options.add(new ShareOption(R.string.sms_entry, null, R.drawable.icon_share_message,
                    1));
        }
    }

    private void addPinterestOption(List<ShareOption> options)
    {
        if (isPinterestAvailable())
        {
            options.add(new ShareOption(R.string.pinterest_app_entry, null, R.drawable.icon_share_pinterest,
                    8));
        }
    }

    private void addLineOption(List<ShareOption> options)
    {
        if (ConfigManager2.getConfig().isLineInstalled())
        {
            options.add(new ShareOption(R.string.line_entry, null, R.drawable.icon_share_line,
                    5));
        }
    }

    private void addTwitterOption(List<ShareOption> options)
    {
        if (ConfigManager2.getConfig().isTwitterEnabled())
        {
            options.add(new ShareOption(R.string.twitter_entry, null, R.drawable.icon_share_twitter,
                    3));
        }
    }

    private void addFacebookOption(List<ShareOption> options)
    {
        if (isFacebookAvailable())
        {
            options.add(new ShareOption(R.string.dfn_facebook, null, R.drawable.icon_share_facebook,
                    2));
        }
    }

    private boolean isFacebookAvailable()
    {
        return false;
    }

    private boolean isPinterestAvailable()
    {
        return false;
    }

    private boolean isInstagramAvailable()
    {
        boolean canShareToInstagram = false;
        if (this.mediaItems.size() == 1)
        {
            MediaEntity item = this.mediaItems.iterator().next();
            if (item.isVideo() || item.isPhoto() || item.isRealTimesGroup())
            {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.setPackage("com.instagram.android");

                canShareToInstagram = IMPUtil.canHandleIntent(intent);
            }
        }

        return canShareToInstagram;
    }

    /**
     * Probes for an app in the KakaoTalk package that accepts a text/plain ACTION_SEND; the intent
     * is only checked, never started.
     */
    private boolean isKakaoAvailable()
    {
        Intent kakaoIntent = new Intent(Intent.ACTION_SEND);
        kakaoIntent.setType("text/plain");
        kakaoIntent.setPackage("com.kakao.talk");

        return IMPUtil.canHandleIntent(kakaoIntent);
    }

    /**
     * Same probe as isKakaoAvailable, for the WhatsApp package.
     */
    private boolean isWhatsAppAvailable()
    {
        Intent whatsAppIntent = new Intent(Intent.ACTION_SEND);
        whatsAppIntent.setType("text/plain");
        whatsAppIntent.setPackage("com.whatsapp");

        return IMPUtil.canHandleIntent(whatsAppIntent);
    }

    /**
     * The field initializer captures this controller, and mediaItems and actionCallback are read
     * when run() executes; used for type 3, which opens ShareDialog2 with target 4.
     */
    private Runnable linkShareAction = new Runnable()
    {
        @Override
        public void run()
        {
            ShareDialog2 dialog = new ShareDialog2();
            dialog.showShareDialog(mediaItems, 4, actionCallback, null);
        }
    };

    /**
     * Used for type 2; opens ShareDialog2 with the matching target 2.
     */
    private Runnable facebookShareAction = new Runnable()
    {
        @Override
        public void run()
        {
            ShareDialog2 dialog = new ShareDialog2();
            dialog.showShareDialog(mediaItems, 2, actionCallback, null);
        }
    };
}
