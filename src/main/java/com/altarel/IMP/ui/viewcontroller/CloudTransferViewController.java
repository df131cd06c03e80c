/*
 * Shows a modal upload dialog for a media entity being shared, and closes it when the transfers
 * finish or fail. present stores the entity, turns the share type into a target flag, lets the
 * subclass fill items through prepareItems, and only then shows the modal, so entity and items are
 * ready before onCreateContentView reads them. Building the content view wires a
 * TransferStateObserver to the progress bar, shows artwork, locks handsets to portrait, builds the
 * transfers and picks a message through the subclass's show*Message hooks. Observer events remove
 * finished items from items and add their library copies to completedItems, dismissing with reason
 * 1 once items is empty. The back button, the back key and failed transfers dismiss with reason 0,
 * which cancels the transfers once.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.transfermanager.transfer.CloudUploadTranscodeTransfer;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.share.ShareDispatcher;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.IMP.ui.view.SoftKeyboardListener;
import com.altarel.RealTimesSDK.R;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

public abstract class CloudTransferViewController extends ViewController
        implements View.OnClickListener, SoftKeyboardListener{

    /*
     * The type of message to display based on the media being shared.
     */
    private enum QuickShareMessageType{
        PHOTO_MESSAGING,
        DYNAMIC_GROUP_MESSAGING,
        QUICKSHARE_ON,
        QUICKSHARE_OFF,
        DEFAULT_MESSAGING
    }

    /**
     * Created in onCreateContentView and tied to entity and the progress view; its state-change
     * handling drives completion and abort.
     */
    protected TransferStateObserver transferObserver;

    protected MediaEntity entity;
    /**
     * Pending items, filled by the subclass in prepareItems and shrunk by onItemTransferred; an
     * empty list means every item is done.
     */
    protected List<MediaItem> items;
    protected List<MediaItem> completedItems;

    /**
     * Flag from ShareDispatcher.flagForType; getShareTargetName maps it to a localized name.
     */
    private int shareTarget;

    protected View contentView;
    protected MediaTransferProgressView progressView;
    protected ImageButton backButton;
    protected ImageView mediaImage;
    protected TextView titleView;
    protected TextView messageTitleView;
    protected TextView message1View;
    protected TextView message2View;

    /**
     * Orientation saved on handsets before portrait is forced, restored in viewDidDisappear.
     */
    protected int requestedOrientation;
    /**
     * Set when the soft keyboard reports a back press, so the following back key-up does not also
     * dismiss the dialog.
     */
    protected boolean backPressed;
    protected List<Transfer> transfers;

    /**
     * Makes willDismiss cancel the transfers only on the first reason-0 dismissal.
     */
    boolean dismissStarted = false;

    /**
     * The lists are created before prepareItems so the subclass can add to them, and showModal
     * runs last so content creation sees the prepared state.
     */
    public void present(MediaEntity entity, String shareType, ActionManager.ActionCompletionCallback callback,
            PresentationCompletionHandler handler) {
        this.entity = entity;
        this.shareTarget = ShareDispatcher.flagForType(shareType);

        items = new ArrayList<MediaItem>();
        completedItems = new ArrayList<MediaItem>();

        prepareItems();

        showModal(handler);
    }

    public List<MediaItem> getCompletedItems() {
        return completedItems;
    }

    public List<MediaItem> getItems() {
        return items;
    }

    public abstract Transfer createTransfer(MediaEntity mediaEntity);

    public void createTransfers() {
        // Rebuilds only when the counts differ. Example: a group of 3 items whose list holds 1
        // transfer is rebuilt with one transfer per item. Items for which createTransfer returns
        // null are skipped, so the counts stay unequal and the next call rebuilds again.
        if (transfers.size() != items.size()) {

            transfers = new ArrayList<Transfer>();

            for (MediaItem item : items) {
                Transfer transfer = createTransfer(item);
                if (transfer != null) {
                    transfers.add(transfer);
                }
            }
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        contentView = inflater.inflate(R.layout.upload_dialog, container, false);
        // Keeps the screen awake while uploading; onPause and onResume switch this off and back
        // on.
        contentView.setKeepScreenOn(true);

        titleView = (TextView) contentView.findViewById(R.id.title);
        titleView.setText(R.string.uploading_video_dialog_title);

        backButton = (ImageButton) contentView.findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        mediaImage = (ImageView) contentView.findViewById(R.id.sd_media_image);

        progressView = (MediaTransferProgressView) contentView.findViewById(R.id.playerTransferBar);
        progressView.setTransferDisplayOptions(1);
        // Hidden at first; the observer receives it as its display.
        progressView.setVisibility(View.GONE);

        transferObserver = new TransferStateObserver();
        // Needs entity, so present must run before the content view is created.
        transferObserver.setMediaEntity(entity);
        transferObserver.setDisplay(progressView);

        // show the artwork, create the transfers and bind the messages
        setupContent();

        return contentView;
    }

    /*
     * Determines the messages to display based on the message type.
     */
    private void bindMessages() {

        // find the message views
        messageTitleView = (TextView) contentView.findViewById(R.id.message_title);
        message1View = (TextView) contentView.findViewById(R.id.message_1);
        message2View = (TextView) contentView.findViewById(R.id.message_2);

        // get the message type
        QuickShareMessageType type = getMessageType();

        // set the appropriate message
        switch (type) {
            case PHOTO_MESSAGING:
                showPhotoMessage();
                break;

            case DYNAMIC_GROUP_MESSAGING:
                showDynamicGroupMessage();
                break;

            case QUICKSHARE_ON:
                showQuickShareOnMessage();
                break;

            case QUICKSHARE_OFF:
                showQuickShareOffMessage();
                break;

            // Any unmatched type falls back to the default message.
            case DEFAULT_MESSAGING:
            default:
                showDefaultMessage();
                break;
        }
    }

    protected abstract void showDynamicGroupMessage();
    protected abstract void showPhotoMessage();
    protected abstract void showQuickShareOnMessage();
    protected abstract void showQuickShareOffMessage();
    protected abstract void showDefaultMessage();

    /*
     * Returns the localized name of the target that the given entity is being shared to.
     */
    protected String getShareTargetName() {
        // get the given channel name
        String targetName = "";
        Resources res = getResources();

        // Each case matches one exact flag value; a value outside these, or a combination such as
        // 3 (1 | 2), leaves the empty string.
        switch (shareTarget) {
            case 2:
                targetName = res.getString(R.string.quickshare_target_facebook);
                break;

            case 4:
                targetName = res.getString(R.string.quickshare_target_twitter);
                break;

            case 256:
                targetName = res.getString(R.string.quickshare_target_pinterest);
                break;

            case 128:
                targetName = res.getString(R.string.quickshare_target_whatsapp);
                break;

            case 64:
                targetName = res.getString(R.string.quickshare_target_kakao_talk);
                break;

            case 32:
                targetName = res.getString(R.string.quickshare_target_line);
                break;

            case 16:
                targetName = res.getString(R.string.quickshare_target_sms);
                break;

            case 512:
                targetName = res.getString(R.string.quickshare_target_sms_direct);
                break;

            case 1024:
                targetName = res.getString(R.string.quickshare_target_sms_instagram);
                break;

            case 1:
                targetName = res.getString(R.string.quickshare_target_contacts);
                break;

            case 8:
                targetName = res.getString(R.string.quickshare_target_link);
                break;
            default:
        }

        return targetName;
    }

    /*
     * Returns the message type to display based on the target media.
     */
    private QuickShareMessageType getMessageType() {
        // Checks in priority order: single photo, then dynamic group, then the first transfer's
        // flags and quick-share conditions; whatever matches nothing keeps the default.
        QuickShareMessageType type = QuickShareMessageType.DEFAULT_MESSAGING;

        // check if the target is a single photo
        if (entity.isPhoto()) {
            type = QuickShareMessageType.PHOTO_MESSAGING;

        } else if (entity.isDynamicGroup()) {
            // check if the target is a dynamic group
            type = QuickShareMessageType.DYNAMIC_GROUP_MESSAGING;

        } else {

            // check the flags of the first transfer
            if ((transfers != null) && !transfers.isEmpty()){
                Transfer nextTransfer = transfers.get(0);
                int flags = nextTransfer.getFlags();

                // With neither 0x100 nor 0x20 set on the first transfer, the default message is
                // used at once. With no transfers this check is skipped.
                if (((flags & 0x100) == 0) &&
                        ((flags & 0x20) == 0)) {
                    // neither flag set: use the default messages
                    return QuickShareMessageType.DEFAULT_MESSAGING;
                }
            }

            // check if quick share is enabled, the item is from the android camera, and the bandwidth is sufficient
            if (isQuickShareEnabled() && isAndroidCameraItem() && isBandwidthSufficient()) {
                // Both quick-share messages need a camera item and enough bandwidth; only the
                // config switch picks on or off. Example: flags 0x20, quick share disabled, camera
                // item, profile above STANDARD gives QUICKSHARE_OFF.
                type = QuickShareMessageType.QUICKSHARE_ON;
            } else if (!isQuickShareEnabled() && isAndroidCameraItem() && isBandwidthSufficient()) {
                type = QuickShareMessageType.QUICKSHARE_OFF;
            }
        }

        return type;
    }

    /*
     * Preview of final image upload
     */
    private void setupContent() {

        // get the artwork URL to display
        URL artworkURL = null;

        // A single item uses its own artwork; a group asks for one URL and takes the first. An
        // empty list leaves null, which is passed to setImageURL as is.
        if (entity instanceof MediaItem) {
            MediaItem mi = (MediaItem) entity;
            artworkURL = mi.getArtworkUrl();
        } else if (entity instanceof MediaItemGroup) {
            MediaItemGroup group = (MediaItemGroup) entity;
            List<URL> artworkUrls = group.getArtworkURLs(1);
            if (artworkUrls.size() > 0) {
                artworkURL = artworkUrls.get(0);
            }
        }

        mediaImage.setPlaceholderBackgroundColor(0xffdddddd);
        mediaImage.setImageURL(artworkURL);

        // lock orientation to portrait on handsets
        if (!isTablet()) {
            // Saved before forcing portrait so viewDidDisappear can restore it.
            requestedOrientation = getActivity().getRequestedOrientation();
            if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // create the transfers for the entity
        createTransferList();

        // bind the UI elements for the message content
        bindMessages();
    }

    /*
     * Explicitly cancel the transfers the first time the controller is dismissed with reason 0.
     */
    @Override
    protected void willDismiss(int reason) {
        // Only reason 0 cancels; completion dismisses with reason 1 and leaves the transfers
        // alone. createTransfers runs first so a group gets one transfer per item before each is
        // cancelled with reason 1.
        if ((reason == 0) && !dismissStarted) {
            dismissStarted = true;

            createTransfers();

            if ((transfers != null) && !transfers.isEmpty()) {
                for (Transfer transfer : transfers) {
                    transfer.cancelWithReason(1);
                }
            }
        }
    }

    /*
     * Once the view has disappeared, revert back to the previous orientation on handsets.
     */
    @Override
    protected void viewDidDisappear() {

        if (!isTablet()) {
            // A saved value of portrait means nothing was changed, so nothing is restored.
            if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                getActivity().setRequestedOrientation(requestedOrientation);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        setKeepScreenOn(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        setKeepScreenOn(true);
    }

    @Override
    public void onClick(View view) {
        if (backButton == view) {
            // Reason 0 leads willDismiss to cancel the transfers.
            dismiss(0);
        }
    }

    // set up MediaItem transfers
    private void createTransferList() {

        transfers = new ArrayList<Transfer>();

        // A group gets one transfer per prepared item; any other entity gets a single transfer for
        // itself. Null results from the subclass are dropped.
        if (entity instanceof MediaItemGroup) {
            for (MediaItem item : items) {
                Transfer transfer = createTransfer(item);
                if (transfer != null) {
                    transfers.add(transfer);
                }
            }
        } else {
            Transfer transfer = createTransfer(entity);
            if (transfer != null) {
                transfers.add(transfer);
            }
        }
    }

    //handle the entity
    protected abstract void prepareItems();

    private boolean isQuickShareEnabled() {
        boolean quickshare_enabled = AppConfig.getBoolean("quickshare_enabled", true);
        return quickshare_enabled;
    }

    private boolean isAndroidCameraItem() {
        boolean isAndroidCameraItem = false;
        // Only a single MediaItem can count as a camera item; groups always give false.
        if (entity instanceof MediaItem) {
            MediaItem mediaItem = (MediaItem) entity;
            isAndroidCameraItem = "android_camera".equals(mediaItem.getAssetSource());
        }
        return isAndroidCameraItem;
    }

    private boolean isBandwidthSufficient() {
        boolean isBandwidthSufficient = true;
        int transcodeProfile = CloudUploadTranscodeTransfer.getTranscodingProfile();
        // Sufficient only when the transcoding profile ranks strictly above STANDARD; STANDARD
        // itself and anything below fail.
        if (transcodeProfile <= HelixVideoTranscoder.Profile.STANDARD.ordinal()) {
            isBandwidthSufficient = false;
        }
        return isBandwidthSufficient;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The back key-down is consumed so that only the key-up acts.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Dismisses on back key-up unless the soft keyboard just handled back. In that case, or
        // for any other key-up, the flag is cleared instead.
        if (keyCode == KeyEvent.KEYCODE_BACK && !backPressed) {
            dismiss(0);
            handled = true;
        } else {
            backPressed = false;
        }
        return handled;
    }

    @Override
    public boolean onSoftKeyboardBackPressed(Object event) {
        backPressed = true;
        // Returns false so normal keyboard handling still continues.
        return false;
    }

    private void onItemTransferred(final MediaItem item, final MediaItem libItem) {
        // Run through AppContext.runOnActivity, so items, completedItems and dismiss are touched
        // there rather than on the notifying thread.
        AppContext.getInstance().runOnActivity(new Runnable() {

            @Override
            public void run() {
                if (items == null) {
                    dismiss(1);
                } else {
                    // Example: with 2 pending items, the first completion leaves 1 and keeps the
                    // dialog open; the second empties the list and dismisses with reason 1. An
                    // item not in the list leaves the size unchanged.
                    items.remove(item);
                    if (libItem != null) {
                        completedItems.add(libItem);
                    }
                    // finish the dialog once every item is transferred
                    if (items.size() == 0) {
                        dismiss(1);
                    }
                }
            }

        });

    }

    public class TransferStateObserver extends MediaTransferObserver {

        @Override
        public void handleNotification(String event, Object objectBefore, Object objectAfter) {

            // Only state changes are examined; every event still reaches super at the end.
            if (event.equals("transfer.state.change")) {
                Transfer transfer = (Transfer) objectAfter;
                MediaItem eventItem = transfer.getMediaItem();
                MediaItem libItem = transfer.getLibraryItem();

                boolean isMatchingItem = false;
                // A single entity matches by reference; a group matches any item it contains.
                if (eventItem == entity) {
                    isMatchingItem = true;
                }
                else if (entity instanceof MediaItemGroup) {
                    MediaItemGroup group = (MediaItemGroup)entity;
                    isMatchingItem = group.containsMediaItem(eventItem);
                }

                int sourceDeviceType = transfer.getSourceDeviceType();
                // Type 8 needs its own equality test because 8 & 0x8003 is 0; any other type
                // matches if it shares a bit with 0x8003.
                boolean isMatchingDevice = (sourceDeviceType == 8)
                        || (sourceDeviceType & 0x8003) != 0;

                if (isMatchingItem && isMatchingDevice) {
                    int state = transfer.getState();
                    switch (state) {
                        // State 4 counts the item as transferred; states 5 and 6 dismiss with
                        // reason 0, which cancels every transfer through willDismiss.
                        case 4:
                            onItemTransferred(eventItem, libItem);
                            break;
                        case 5:
                        case 6:
                            // abort all
                            dismiss(0);
                            break;

                    }
                }
            }

            super.handleNotification(event, objectBefore, objectAfter);
        }

    }

    private void setKeepScreenOn(final boolean keepOn) {

        // Posted to the UI thread; the null check covers calls made before the content view
        // exists.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                TagLogger.debug("RP-RealTimes", "UploadViewController Keep Screen On -> " + keepOn);
                if (contentView != null) {
                    contentView.setKeepScreenOn(keepOn);
                }
            }
        });
    }
}
